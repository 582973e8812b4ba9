package com.calnelin.checker;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.io.File;

public class DownloadEngineReceiver extends ResultReceiver {
	
	private ReceiverListener listener;

	public DownloadEngineReceiver(Handler handler, ReceiverListener listener) {
		super(handler);
		this.listener = listener;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		
		int id = resultData.getInt("id");
		String title, video_id;
		boolean isNetwork;
		int progress;
		
		switch(resultCode) {
		case 8200:
			listener.OnStreamFinished(id);
			break;
		case 8201:
			title = resultData.getString("title");
			isNetwork = resultData.getBoolean("isNetwork");
			listener.OnStreamStarted(id, title, isNetwork);
			break;
		case 8202:
			progress = resultData.getInt("progress");
			listener.OnBufferUpdate(id, progress);
			break;
		case 8203:
			progress = resultData.getInt("progress");
			listener.OnPlayProgressUpdate(id, progress);
			break;
		case 8270:
			video_id = resultData.getString("video_id");
			listener.OnStreamFinished(video_id);
			break;
		case 8271:
			video_id = resultData.getString("video_id");
			title = resultData.getString("title");
			isNetwork = resultData.getBoolean("isNetwork");
			listener.OnStreamStarted(video_id, title, isNetwork);
			break;
		case 8273:
			video_id = resultData.getString("video_id");
			progress = resultData.getInt("progress");
			listener.OnPlayProgressUpdate(video_id, progress);
			break;
		case 8274:
			video_id = resultData.getString("video_id");
			title = resultData.getString("title");
			listener.onMissingDownloadedFile(video_id, title);
			break;
		case 8322:
			listener.OnFailedWillRetry(id);
			break;
		case 8333:
			boolean nospace = false;
			if(resultData.containsKey("nospace"))
				nospace = resultData.getBoolean("nospace");
			listener.OnFailed(id, nospace);
			break;
		case 8344:
			if(resultData.containsKey("progress")) {
				File f = null;
				progress = resultData.getInt("progress");
				if(progress == 100 && resultData.containsKey("file")) {
					f = (File) resultData.getSerializable("file");
				}
				
				listener.OnUpdateDownloadProgress(id, progress, f);
			}
			break;
		case 8366:
			listener.OnDownloadStarted(id);
			break;
		default:
			break;
		}
	}
	
	interface ReceiverListener {
		public void OnBufferUpdate(int id, int position);
		public void OnDownloadStarted(int id);
		public void OnFailed(int id, boolean isNoSpaceError);
		public void OnFailedWillRetry(int id);
		public void OnPlayProgressUpdate(int id, int position);
		public void OnPlayProgressUpdate(String video_id, int position);
		public void OnStreamFinished(int id);
		public void OnStreamFinished(String video_id);
		public void OnStreamStarted(int id, String title, boolean isNetwork);
		public void OnStreamStarted(String video_id, String title, boolean isNetwork);
		public void OnUpdateDownloadProgress(int id, int position, File f);
		public void onMissingDownloadedFile(String id, String title);
	}

}
