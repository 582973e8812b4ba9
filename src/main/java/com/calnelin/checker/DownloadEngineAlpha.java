package com.calnelin.checker;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadEngineAlpha extends DownloadEngineBase {
	static final int ENGINE_ID = 0;
	
	public DownloadEngineAlpha(Track t, Context c, boolean isStreamRequest, DownloadEngineListener listener) {
		super(t, c, isStreamRequest, listener);
	}
	
	@Override
	protected int getEngineId() {
		return ENGINE_ID;
	}
	
	@Override
	protected String backgroundProcess() {
		String result = null;
		
		try {
			String response = new HttpGetter().GetResponse("http://www.youtube-mp3.org/a/pushItem/?item=" + t.youtubeURL + "&el=na&bf=false&r=" + System.currentTimeMillis() / 1000, 40000, 40000);
			if(response == null || !response.equals(t.videoId)) {
				Log.e("Invalid response..", (response != null && response.length() > 0) ? response : "null or empty");
				return ERR_RESP;
			}
			
			response = new HttpGetter().GetResponse("http://www.youtube-mp3.org/a/itemInfo/?video_id=" + t.videoId + "&ac=www&t=grp&r=" + System.currentTimeMillis(), 40000, 40000);
			JSONObject json = new JSONObject(response.substring(7, response.length() - 1));
			String status = json.getString("status");
			int polls = 0;
			while(!status.equals("serving")) {
				if(++polls > MAX_POLLS) {
					return ERR_RESP;
				}
				Thread.sleep(1000);
				
				try {
					response = new HttpGetter().GetResponse("http://www.youtube-mp3.org/a/itemInfo/?video_id=" + t.videoId + "&ac=www&t=grp&r=" + System.currentTimeMillis(), 40000, 40000);
					json = new JSONObject(response.substring(7, response.length() - 1));
					status = json.getString("status");
				} catch (Exception e) {
					e.printStackTrace();
					
					return ERR_RESP;
				}
			}
			
			String curtime = String.valueOf(System.currentTimeMillis());
			result = "http://www.youtube-mp3.org/get?ab=128&video_id=" + t.videoId.replace(":", "%3A") + "&h=" + json.getString("h") + "&r=" + curtime + "." + adler32(t.videoId + curtime);

		} catch (HttpGetter.MaxRetriesException e) {
			e.printStackTrace();
			result = ERR_MAX;
		} catch (JSONException e) {
			e.printStackTrace();
			result = ERR_RESP;
		} catch (InterruptedException e) {
			e.printStackTrace();
			result = ERR_NET;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	// Adler-32 style checksum over the string's code points
	private int adler32(String str) {
		int MOD_ADLER = 65521;
	    int a = 1, b = 0;

	    for (int i =0; i < str.length(); i++) {
	    	int j = Character.codePointAt(str, i);
	        a = (a + j) % MOD_ADLER;
	        b = (b + a) % MOD_ADLER;
	    }
	    
	    return (b << 16) | a;
	}
}
