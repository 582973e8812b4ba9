package com.calnelin.checker;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

public class DownloadEngineGamma extends DownloadEngineBase {
	static final int ENGINE_ID = 1;
	
	public DownloadEngineGamma(Track t, Context c, boolean isStreamRequest, DownloadEngineListener listener) {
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
			String response = new HttpGetter().GetResponse("http://youtubeinmp3.com/fetch/?api=advanced&format=JSON&video=" + t.youtubeURL, 3000, 3000);
			if(response != null)
				result = new JSONArray(response).getJSONObject(0).getString("link");
			else {
				Log.e("Invalid response..", (response != null && response.length() > 0) ? response : "null or empty");
				return ERR_RESP;
			}
		} catch (HttpGetter.MaxRetriesException e) {
			e.printStackTrace();
			result = ERR_MAX;
		} catch (JSONException e) {
			e.printStackTrace();
			result = ERR_RESP;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
