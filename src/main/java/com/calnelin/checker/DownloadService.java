/*
 * Downloads an audio track from a URL passed in an intent into the app's default directory, and
 * reports progress both as a status-bar notification and through a ResultReceiver taken from the
 * same intent. onHandleIntent streams the connection into a uniquely named .mp3 file, asks the
 * media scanner to index it, records it with DatabaseHelper, and turns the notification into a
 * tap-to-play entry. Any failure goes to onFailed, which deletes the partial file and then either
 * re-queues the same intent or posts a tap-to-retry notification. The track, notification manager
 * and builder are fields that onHandleIntent sets before onFailed reads them.
 */
package com.calnelin.checker;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends IntentService {
	/**
	 * Result codes sent to the receiver: STARTED carries id; UPDATE_PROGRESS carries progress and
	 * id, plus the File on the final 100; FAILED_WILL_RETRY carries id; FAILED carries id and a
	 * nospace flag.
	 */
	public static final int UPDATE_PROGRESS = 8344;
	public static final int FAILED_WILL_RETRY = 8322;
	public static final int FAILED = 8333;
	public static final int STARTED = 8366;
	/**
	 * onFailed increments track.retries first and retries automatically only while the new count
	 * is still below this limit.
	 */
	private static int NUM_MAX_RETRIES = 10;
	
	/**
	 * Regex character class whose matches become '_' in the file name, so a title like "AC/DC:
	 * Live?" is saved as "AC_DC_ Live_.mp3".
	 */
	private static final String ReservedChars = "[|\\?*<\":>+\\[\\]/'\\\\]";
	private Track track;
	
	NotificationManager mNotifyManager;
	NotificationCompat.Builder mBuilder;
	PendingIntent fakeIntent;
	
	public DownloadService() {
		super("DownloadService");
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onHandleIntent(Intent intent) {
		// Placeholder content intent for the progress and retry notifications, created once per
		// service instance and reused across intents.
		if (fakeIntent == null) fakeIntent = PendingIntent.getService(this, 0, new Intent(), 0);
		
		String urlToDownload = intent.getStringExtra("url");
		track = (Track) intent.getSerializableExtra("track");
		
		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentTitle(track.title)
			    .setContentText("Download starting")
			    .setContentIntent(fakeIntent)
			    .setProgress(100,0,true)
			    .setSmallIcon(R.drawable.ic_dlng);
		// Every notification for this track is posted under track.id, so each later notify,
		// including a failure, replaces this one.
		mNotifyManager.notify(track.id, mBuilder.build());
		
		ResultReceiver receiver = intent.getParcelableExtra("receiver");
        Bundle bundle = new Bundle();
        bundle.putInt("id", track.id);
		// The caller must supply a ResultReceiver under "receiver", because it is used here and in
		// onFailed without a null check.
		receiver.send(STARTED, bundle);
		
		// progressTmp starts at -1 so the first read always posts. progressBroadcastTmp starts at
		// -50 so that the first progress value, 0, passes -50 <= 0 - 5 and is broadcast.
		int progressTmp = -1;
		int progressBroadcastTmp = -50;
		
        File fileToDownload = null;
		try {
	        URL url = new URL(urlToDownload);
	        URLConnection connection = url.openConnection();
	        connection.setConnectTimeout(10000);
	        connection.setReadTimeout(20000);
	        connection.connect();
	        
	        // getContentLength returns -1 when the server sends no length.
	        int fileLength = connection.getContentLength();
	        InputStream input = new BufferedInputStream(connection.getInputStream());
	         
	        String filePath = MainActivity.getDefaultDirectory(this);
	        
	        String newFileName = track.title + ".mp3";
	        
	        
			newFileName = newFileName.replaceAll(ReservedChars, "_");
	        fileToDownload = new File(filePath+"/"+newFileName);
	        fileToDownload.getParentFile().mkdirs();
	        
	        int similar = 0;
	        // Picks the first free name by cutting the four-character ".mp3" suffix and adding a
	        // counter: if "Song.mp3" exists it tries "Song(1).mp3", then "Song(2).mp3", and so on.
	        while (fileToDownload.exists()) {
	        	similar++;
	        	fileToDownload = new File(filePath+"/"+newFileName.substring(0, newFileName.length()-4) + "("+similar+").mp3");
	        }
	        
	        if (similar > 0) {
		        newFileName = newFileName.substring(0, newFileName.length()-4) + "("+similar+").mp3";
	        }
	        
	        OutputStream output = new FileOutputStream(fileToDownload);
	        
	        long total = 0;
	        int count;
	        byte data[] = new byte[1024];
	        
	        // This only updates the builder; nothing is posted until the loop sees a new progress
	        // value.
	        mBuilder.setContentTitle(track.title)
		    .setContentText("Download in progress (0/100)")
		    .setProgress(100,0,true)
		    .setSmallIcon(R.drawable.ic_dlng);
	        
	        while ((count = input.read(data)) != -1) {
	           total += count;
	           
	           // Computed in long before the cast, so total * 100 cannot overflow int on large
	           // files. An unknown (-1) or zero length shows 0 until the final 100.
	           int progress = fileLength > 0 ? ((int)(total * 100 / fileLength)) : 0;
	           if (progressTmp != progress) {
	        	   mBuilder.setProgress(100, progress, false)
	        	   .setContentText("Download in progress (" + progress + "/100)");
	        	   
	        	   mNotifyManager.notify(track.id, mBuilder.build());
	        	   // Broadcasts are throttled to steps of at least 5 points, while the
	        	   // notification updates on every change. For example, after a broadcast at 0, a
	        	   // jump to 7 passes 0 <= 2 and is sent; the next one needs 12.
	        	   if (progressBroadcastTmp <= progress - 5) {
	        		   Bundle resultData = new Bundle();
		                resultData.putInt("progress", progress);
		                resultData.putInt("id", track.id);
		                receiver.send(UPDATE_PROGRESS, resultData);
		                progressBroadcastTmp = progress;
	        	   }
	        	   progressTmp = progress;
	           }
	           
	           output.write(data, 0, count);
	        }
	
	        output.flush();
	        output.close();
	        input.close();
	        
	        
	        // The final 100 and the File are always sent after the stream ends, even when an
	        // unknown length kept the loop at 0.
	        Bundle resultData = new Bundle();
	        resultData.putInt("progress", 100);
	        resultData.putInt("id", track.id);
	        resultData.putSerializable("file", fileToDownload);
	        receiver.send(UPDATE_PROGRESS, resultData);
	
		} catch (ProtocolException e) {
			e.printStackTrace();
			onFailed(fileToDownload, intent, e);
			return;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			onFailed(fileToDownload, intent, e);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			onFailed(fileToDownload, intent, e);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			onFailed(fileToDownload, intent, e);
			return;
		}
		
	    try {
	    	// SDK_INT above 8 means API level 9 or newer.
	    	if (Build.VERSION.SDK_INT > 8) {
	            // Android 2.3 or newer
	            Intent scanIntent  = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
	            Uri contentUri = Uri.fromFile(fileToDownload);
	            scanIntent.setData(contentUri);
	            sendBroadcast(scanIntent);
	        } else {
	            // Android 2.2 or older
	        	sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
	        }  
	    	
			// Any exception from these scan steps is only logged and does not turn the download
			// into a failure.
			new MediaScanner(getApplicationContext(), fileToDownload);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
		try {
		    if (fileToDownload != null) {
		    	DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
		    	dbHelper.addDownload(track.videoId, fileToDownload.getAbsolutePath(), track.title, track.channelTitle);
		    	
		    }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
		// An exception while building the completion notification still goes to onFailed, which
		// deletes the already complete file.
		try {
		    if (mBuilder == null || mNotifyManager == null) {
		    	mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mBuilder = new NotificationCompat.Builder(this);
				mBuilder.setContentIntent(fakeIntent);
		    }
			 
			mBuilder.setContentText("Download complete")
        	.setSmallIcon(R.drawable.ic_dld)
        	.setProgress(0,0,false);
			 
			// Tapping the finished notification opens the file as audio/mpeg, and auto-cancel
			// removes the notification on that tap.
			Intent resultIntent = new Intent(Intent.ACTION_VIEW);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			resultIntent.setDataAndType(Uri.fromFile(fileToDownload), "audio/mpeg");
			
			PendingIntent resultPendingIntent =
			        PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
			mBuilder.setContentIntent(resultPendingIntent);
			mBuilder.setAutoCancel(true);
			mNotifyManager.notify(track.id, mBuilder.build());
			
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	onFailed(fileToDownload, intent, e);
	    	return;
	    }
	}
	
	/**
	 * Runs only when track was set. It detects a full disk from an IOException message that
	 * contains "no space", compared in lower case.
	 */
	private void onFailed(File fileToDownload, Intent intent, Exception e) {
		if (track == null) return;
		track.retries++;
		
		if (fileToDownload != null) {
			deleteFile(fileToDownload);
		}
		
		boolean nospace = false;
		
		if (e != null && e instanceof IOException) {
			if (e.getMessage() != null && e.getMessage().toLowerCase().contains("no space")) {
				nospace = true;
			}
		}
		
		ResultReceiver receiver = intent.getParcelableExtra("receiver");
        Bundle resultData = new Bundle();
        
        // Retries automatically only when a network is connected, the limit is not reached and the
        // disk is not full. startService queues the same intent, which IntentService handles after
        // the current one returns.
        if (isOnline() && track.retries < NUM_MAX_RETRIES && !nospace) {
        	track.downloadStatus = Track.STATUS_FAILED_WILL_AUTO_RETRY;
        	resultData.putInt("id", track.id);
	        receiver.send(FAILED_WILL_RETRY, resultData);
	        mBuilder.setContentText("Download failed. Will retry soon, wait.")
        	.setContentIntent(fakeIntent)
        	.setProgress(0,0,false)
        	.setSmallIcon(R.drawable.ic_retry);
	        mNotifyManager.notify(track.id, mBuilder.build());
	        startService(intent);
        }
        else {
        	// Resetting retries gives a manual retry a full set of automatic attempts. The
        	// PendingIntent uses track.id as its request code, so retry intents for different
        	// tracks stay separate.
        	track.retries = 0;
        	track.downloadStatus = Track.STATUS_FAILED_NO_AUTOMATIC_RETRY;
        	resultData.putInt("id", track.id);
        	resultData.putBoolean("nospace", nospace);
	        receiver.send(FAILED, resultData);
	        mBuilder.setContentText(nospace ? "No free space on device." : "Download failed. Tap to retry.")
        	.setProgress(0,0,false)
        	.setSmallIcon(R.drawable.ic_err);
			
	        PendingIntent resultPendingIntent =
				        PendingIntent.getService(this, track.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
			mBuilder.setAutoCancel(true);
			mNotifyManager.notify(track.id, mBuilder.build());
        }
        
	}

	/**
	 * Removes the partial file if it exists and is not null.
	 */
	private void deleteFile(File f) {
		if (f != null && f.exists()) {
			f.delete();
		}
	}

	/**
	 * Returns true only when there is an active network and it reports itself as connected.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}
}
