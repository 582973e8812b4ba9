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
		case PlayerService.UPDATE_PLAY_STATE_FINISHED:
			listener.OnStreamFinished(id);
			break;
		case PlayerService.UPDATE_PLAY_STATE_STARTED:
			title = resultData.getString("title");
			isNetwork = resultData.getBoolean("isNetwork");
			listener.OnStreamStarted(id, title, isNetwork);
			break;
		case PlayerService.UPDATE_PLAY_BUFFER:
			progress = resultData.getInt("progress");
			listener.OnBufferUpdate(id, progress);
			break;
		case PlayerService.UPDATE_PLAY_PROGRESS:
			progress = resultData.getInt("progress");
			listener.OnPlayProgressUpdate(id, progress);
			break;
		case PlayerService.UPDATE_PLAY_STATE_FINISHED_DOWNLOADED:
			video_id = resultData.getString("video_id");
			listener.OnStreamFinished(video_id);
			break;
		case PlayerService.UPDATE_PLAY_STATE_STARTED_DOWNLOADED:
			video_id = resultData.getString("video_id");
			title = resultData.getString("title");
			isNetwork = resultData.getBoolean("isNetwork");
			listener.OnStreamStarted(video_id, title, isNetwork);
			break;
		case PlayerService.UPDATE_PLAY_PROGRESS_DOWNLOADED:
			video_id = resultData.getString("video_id");
			progress = resultData.getInt("progress");
			listener.OnPlayProgressUpdate(video_id, progress);
			break;
		case PlayerService.MISSING_FILE_DOWNLOADED:
			video_id = resultData.getString("video_id");
			title = resultData.getString("title");
			listener.onMissingDownloadedFile(video_id, title);
			break;
		case DownloadService.FAILED_WILL_RETRY:
			listener.OnFailedWillRetry(id);
			break;
		case DownloadService.FAILED:
			boolean nospace = false;
			if(resultData.containsKey("nospace"))
				nospace = resultData.getBoolean("nospace");
			listener.OnFailed(id, nospace);
			break;
		case DownloadService.UPDATE_PROGRESS:
			if(resultData.containsKey("progress")) {
				File f = null;
				progress = resultData.getInt("progress");
				if(progress == 100 && resultData.containsKey("file")) {
					f = (File) resultData.getSerializable("file");
				}
				
				listener.OnUpdateDownloadProgress(id, progress, f);
			}
			break;
		case DownloadService.STARTED:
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
