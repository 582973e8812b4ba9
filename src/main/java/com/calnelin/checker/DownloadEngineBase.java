package com.calnelin.checker;

import android.content.Context;
import android.os.AsyncTask;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class DownloadEngineBase extends AsyncTask<Void, Integer, String> {
	Track t;
	Context c;
	boolean isStreamRequest;
	DownloadEngineListener listener;
	
	protected abstract int getEngineId();
	
	public final static String ERR_MAX = "ERR_MAX";
	public final static String ERR_RESP = "ERR_RESP";
	public final static String ERR_NET = "ERR_NET";
	public final static String ERR_UNK = "ERR_UNK";
	
	/** Polls of a conversion, one a second, before an engine gives up on it. */
	static final int MAX_POLLS = 60;
	
	public DownloadEngineBase(Track t, Context c, boolean isStreamRequest, DownloadEngineListener listener) {
		this.t = t;
		this.c = c;
		this.isStreamRequest = isStreamRequest;
		this.listener = listener;
	}
	
	protected String backgroundProcess() {
		return null;
	}
	
	protected void onPreExecute() {
		listener.OnStarted(t, isStreamRequest);
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... params) {
		return backgroundProcess();
	}
	
	protected void onPostExecute(String result) {
		try {
			new URL(result);
			listener.OnComplete(t, isStreamRequest, result);
		} catch (MalformedURLException e) {
			listener.OnError(t, isStreamRequest, getEngineId(), (result == null || result.length() == 0) ? ERR_UNK : result);
		}
		
		super.onPostExecute(result);
	}
}
