package com.calnelin.checker;

public interface DownloadEngineListener {
	public void OnStarted(Track t, boolean isStreamRequest);
	public void OnComplete(Track t, boolean isStreamRequest, String downloadURL);
	public void OnError(Track t, boolean isStreamRequest, int engineId, String errorMessage);
	public void onConvertingProgressChanges(Track t, boolean isStreamRequest, int progress);
}
