package com.calnelin.checker;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DownloadEngineBeta extends DownloadEngineBase {
	private static final int ENGINE_ID = 2;
	
	public DownloadEngineBeta(Track t, Context c, boolean isStreamRequest, DownloadEngineListener listener) {
		super(t, c, isStreamRequest, listener);
	}
	
	@Override
	protected int getEngineId() {
		return ENGINE_ID;
	}
	
	protected void onProgressUpdate(Integer... values) {
		listener.onConvertingProgressChanges(t, isStreamRequest, values[0]);
		super.onProgressUpdate(values);
	}
	
	@Override
	protected String backgroundProcess() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("id", t.videoId));
        nameValuePairs.add(new BasicNameValuePair("quality", "320"));

        try {
        	String response = new HttpGetter().Post("http://www.youtubemp3pro.com/api/request.php", 40000, 40000, nameValuePairs);
			
			JSONObject json = new JSONObject(response);
			String status = json.getString("status");
			if(status.equals("ok")) {
				String ready = json.getString("ready");
				String type = json.getString("type");
				if(ready.equals("1")) {
					return getDownloadLink(json.getString("downloadUrl"));
				} else {
					int polls = 0;
					while(!ready.equals("1")) {
						if(++polls > MAX_POLLS) {
							return ERR_RESP;
						}
						Thread.sleep(1000);
						
						response = new HttpGetter().Post("http://www.youtubemp3pro.com/api/get_progress.php", 10000, 10000, nameValuePairs);
						JSONObject progressJson = new JSONObject(response);
						ready = String.valueOf(progressJson.getInt("ready"));
						
						if(ready.equals("1")) {
							return getDownloadLink(json.getString("downloadUrl"));
						} else if(type.toLowerCase(Locale.ENGLISH).equals("downloading")) {
							int progress = progressJson.getInt("progress");
							publishProgress(progress);
						} else if(type.toLowerCase(Locale.ENGLISH).equals("convert")) {
							int progress = progressJson.getInt("progress");
							publishProgress(progress);
						}
					}
				}
			} else if(status.equals("error")) {
				return json.has("message") ? json.getString("message") : ERR_RESP;
			}
			
		} catch (HttpGetter.MaxRetriesException e) {
			e.printStackTrace();
			return ERR_MAX;
		} catch (JSONException e) {
			e.printStackTrace();
			return ERR_RESP;
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        return null;
	}
	
	private String getDownloadLink(String URL) {
		try {
			String response = new HttpGetter().GetResponse(URL, 10000, 10000);
			Document doc = Jsoup.parse(response);
			Elements outerHtml = doc.select("a");
			for (Element e : outerHtml) {
			    String link = e.attr("href");
			    if (link.contains("download.php")) {
			    	return link;
			    }
			}
		} catch (HttpGetter.MaxRetriesException ex) {
			return ERR_MAX;
		}
		
		return null;
	}
}
