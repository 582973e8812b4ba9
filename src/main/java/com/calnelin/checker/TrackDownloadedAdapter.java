/*
 * Lists downloaded tracks from the database as rows with a delete button, colouring each row by
 * its missing, playing or new flags. Construction starts a background load that reads the stored
 * tracks, flags any whose file no longer exists and records whether any are missing. On the UI
 * thread, setData then replaces the adapter contents and tells the DownloadedAdapterListener that
 * loading is done. Deleting asks for confirmation, then removes the file, the database row and the
 * list item, and reports the video id to the listener.
 */
package com.calnelin.checker;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TrackDownloadedAdapter extends ArrayAdapter<TrackFile> {

	private static final int COLOR_PLAYING = Color.parseColor("#2c626f");
	private static final int COLOR_NEW = Color.parseColor("#2c723f");
	private static final int COLOR_MISSING = Color.parseColor("#6c323f");
	
	private LayoutInflater mInflater;
	/**
	 * Reads the position stored on the button in getView at tap time. The file, database row and
	 * adapter entry are removed only after the user picks Yes, and a file that no longer exists is
	 * skipped.
	 */
	private View.OnClickListener deleteListener = new View.OnClickListener() {
		public void onClick(View v) {
			final int position = (Integer) v.getTag();
			final TrackFile t = getItem(position);
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("Are you sure to delete following file?\n\n" + t.title).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
					final File file = new File(t.path);
					if (file.exists()) {
						file.delete();
					}
					
					DatabaseHelper.getInstance(context).delete(t.videoId);
			    	remove(t);
			    	notifyDataSetChanged();
			        listener.onDelete(t.videoId);
			    }
			}).setNegativeButton("No", null).show();
		}
	};
	private Context context;
	private DownloadedAdapterListener listener;
	/**
	 * Written by the background load and read through hasMissingFiles; it stays false until a load
	 * finds a missing file.
	 */
	private boolean hasMissingFiles;
	
	public TrackDownloadedAdapter(Context context, DownloadedAdapterListener listener) {
		super(context, 0);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.listener = listener;
		// The load starts here, and its callbacks use context and listener, which are already
		// assigned above.
		startMyTask(new GetFilesTask());
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void startMyTask(GetFilesTask asyncTask) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
	    else
	        asyncTask.execute(new Void[]{null});
	}
	
	public boolean hasMissingFiles() {
		return hasMissingFiles;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.downloaded_row, null);
			holder.title = (TextView) convertView.findViewById(R.id.title_downloaded);
			holder.delete = (ImageButton) convertView.findViewById(R.id.delete);
			holder.root = (LinearLayout) convertView.findViewById(R.id.downloaded_root);
			// One shared listener is attached once per inflated row; the tag set on each bind
			// tells it which item was tapped.
			holder.delete.setOnClickListener(deleteListener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final TrackFile f = getItem(position);
		holder.title.setText(f.title);
		holder.delete.setTag(position);
		// The first matching flag sets the colour: missing, then playing, then new, otherwise
		// transparent.
		if (f.isMissing) {
			holder.root.setBackgroundColor(COLOR_MISSING);
		} else if (f.isPlaying) {
			holder.root.setBackgroundColor(COLOR_PLAYING);
		} else if (f.isNew) {
			holder.root.setBackgroundColor(COLOR_NEW);
		} else {
			holder.root.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;
	}
	
	/**
	 * Linear scan that returns the first file with this video id, or null.
	 */
	public TrackFile getItemByVideoId(String videoId) {
		for (int i=0 ; i<getCount() ; i++) {
			final TrackFile f = getItem(i);
			if (f.videoId.equals(videoId)) {
				return f;
			}
		}
		return null;
	}

	public void removeItemByVideoId(String videoId) {
		for (int i=0 ; i<getCount() ; i++) {
			final TrackFile f = getItem(i);
			if (f.videoId.equals(videoId)) {
				remove(f);
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setData(List<TrackFile> data) {
	    clear();
	    if (data != null) {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
	            addAll(data);
	        } else {
	            for (TrackFile item : data) {
	                add(item);
	            }
	        }
	    }
	    listener.onDownloadedTracksLoaded();
	}
	
	public static class ViewHolder {
		public LinearLayout root;
	    public TextView title;
	    public ImageButton delete;
	}
	
	interface DownloadedAdapterListener {
		public void onDownloadedTracksLoaded();
		public void onDelete(String videoId);
	}
	
	private class GetFilesTask extends AsyncTask<Void, Void, ArrayList<TrackFile>> {

		@Override
		protected ArrayList<TrackFile> doInBackground(Void... params) {
			// Reset at the start of each load so that a true value from an earlier run does not
			// carry over.
			hasMissingFiles = false;
			ArrayList<TrackFile> tracks = DatabaseHelper.getInstance(context).getDownloadedTracks();
			for (TrackFile f : tracks) {
				try {
					final File file = new File(f.path);
					// A database entry whose path no longer exists stays in the list but is
					// flagged, and getView shows it with the missing colour.
					if (!file.exists()) {
						f.isMissing = true;
						hasMissingFiles = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return tracks;
		}
		
		/**
		 * Runs on the UI thread, where it is allowed to change the adapter contents.
		 */
		protected void onPostExecute(ArrayList<TrackFile> result) {
			setData(result);
			super.onPostExecute(result);
		}
	}
}
