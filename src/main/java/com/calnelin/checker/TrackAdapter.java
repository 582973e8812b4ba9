/*
 * Backs a list of Track rows. It keeps its own list of tracks and binds each one to a main_row
 * view, turning the track's state checks into a row colour, status text, button icons and
 * ProgressWheel spin or progress. The download and play buttons carry the track id as their tag.
 * When tapped, they look the track up and pass it to the AdapterListener. Callers change state
 * through the setters, which edit the matching Track in place and call notifyDataSetChanged so
 * that getView redraws from the new fields.
 */
package com.calnelin.checker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;

@SuppressLint("SimpleDateFormat")
public class TrackAdapter extends BaseAdapter {
	
	/**
	 * Text colours for the status line come first, then the light row backgrounds; all are parsed
	 * once when the class loads.
	 */
	private static final int orange = Color.parseColor("#ff6600");
	private static final int gray = Color.parseColor("#909090");
	private static final int green = Color.parseColor("#50a050");
	private static final int red = Color.parseColor("#ff0000");
	private static final int greenLight = Color.parseColor("#f0fff0");
	private static final int blueLight = Color.parseColor("#f0f7ff");
	private static final int grayLight = Color.parseColor("#f0f0f0");
	private static final int redLight = Color.parseColor("#fff0f0");

	/**
	 * This list backs getCount, getItem and getView; it keeps insertion order and nothing here
	 * sorts it.
	 */
	private ArrayList<Track> mData = new ArrayList<Track>();
	private LayoutInflater mInflater;
	private AdapterListener listener;
	/**
	 * Reads the track id from the button tag set in getView and looks the Track up at click time,
	 * so a recycled row acts on the track it was last bound to. A click on an id that is no longer
	 * in the list does nothing.
	 */
	private View.OnClickListener downloadListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final int id = (Integer) v.getTag();
			final Track t = getItemById(id);
			if (t != null) {
				listener.download(t);
			}
		}
	};
	
	/**
	 * Uses the same id lookup as the download listener but passes the track to play instead.
	 */
	private View.OnClickListener streamListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final int id = (Integer) v.getTag();
			final Track t = getItemById(id);
			if (t != null) {
				listener.play(t);
			}
		}
	};
	
	public TrackAdapter(Context context, AdapterListener listener) {
		this.listener = listener;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Track getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift when items are cleared or re-added;
		// getItemById matches on Track.id instead.
		return position;
	}
	
	/**
	 * Unlike addItems, this does not call notifyDataSetChanged, so the list shows the new track
	 * only after a later notify.
	 */
	public void addItem(final Track track) {
		mData.add(track);
	}
	
	public void addItems(ArrayList<Track> items) {
		for (Track t : items) {
			mData.add(t);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Linear scan that returns the first track with this id, or null when none matches.
	 */
	public Track getItemById(int id) {
		for (Track t : mData) {
			if (t.id == id) {
				return t;
			}
		}
		return null;
	}
	
	/**
	 * Calls equals on each track's videoId, so every track in the list needs a non-null videoId or
	 * this throws.
	 */
	public Track getItemByVideoId(String videoId) {
		for (Track t : mData) {
			if (t.videoId.equals(videoId)) {
				return t;
			}
		}
		return null;
	}
	
	/**
	 * Updates every track that carries the id and notifies once per match. A non-null status
	 * replaces the duration and channel line that getView would otherwise build.
	 */
	public void setStatus(int id, String status) {
		for (Track t : mData) {
			if (t.id == id) {
				t.status = status;
				notifyDataSetChanged();
			}
		}
	}
	
	public void setDownloadStatus(int id, int status) {
		for (Track t : mData) {
			if (t.id == id) {
				t.downloadStatus = status;
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Sets STATUS_CONVERTING, the progress value and the status text together. For example,
	 * progress 42 gives "Converting, please wait.. (42%)".
	 */
	public void setConvertProgress(int id, int progress) {
		for (Track t : mData) {
			if (t.id == id) {
				t.downloadStatus = Track.STATUS_CONVERTING;
				t.convertProgress = progress;
				t.status = String.format("Converting, please wait.. (%d%%)", progress);
				notifyDataSetChanged();
			}
		}
	}
	
	public void setStreamStatus(int id, int status) {
		for (Track t : mData) {
			if (t.id == id) {
				t.streamStatus = status;
				notifyDataSetChanged();
			}
		}
	}
	
	public TrackAdapter getAdapter() {
		return this;
	}
	
	/**
	 * Empties the list and refreshes, which leaves the view with no rows.
	 */
	public void clear() {
		mData.clear();
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled: a view is inflated and its children cached in a ViewHolder only when
		// convertView is null. Otherwise the holder stored in the tag is reused, so each field
		// below must be set again on every bind.
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.main_row, null);
			holder.root = (RelativeLayout) convertView.findViewById(R.id.list_row_layout);
			holder.title = (TextView) convertView.findViewById(R.id.trackTitle);
			holder.status = (TextView) convertView.findViewById(R.id.trackStatus);
			holder.downloadButton = (ImageButton) convertView.findViewById(R.id.download_button);
			holder.streamButton = (ImageButton) convertView.findViewById(R.id.play_button);
			holder.downloadProgress = (ProgressWheel) convertView.findViewById(R.id.download_progress);
			holder.streamProgress = (ProgressWheel) convertView.findViewById(R.id.stream_progress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Track track = mData.get(position);
		// The first matching case sets the background: downloaded or completed is light green,
		// downloading light blue, preparing, converting or queued light gray, error light red, and
		// anything else white.
		holder.root.setBackgroundColor(track.isDownloadedBefore() || track.isCompleted() ? greenLight : track.isDownloading() ? blueLight : track.isGettingDownloadReady() || track.isConverting() || track.isQueued() ? grayLight : track.isError() ? redLight : Color.WHITE);
		holder.title.setText(track.title);
		// Both tags carry the Track id rather than the position, and the click listeners resolve
		// it through getItemById.
		holder.downloadButton.setTag(track.id);
		holder.streamButton.setTag(track.id);
		// The download wheel and the download button swap visibility on one busy test: preparing,
		// downloading, queued, or converting while no stream is being prepared.
		holder.downloadProgress.setVisibility(track.isGettingDownloadReady() || track.isDownloading() || (track.isConverting() && !track.isGettingStreamReady()) || track.isQueued() ? View.VISIBLE : View.GONE);
		holder.downloadButton.setVisibility(track.isGettingDownloadReady() || track.isDownloading() || (track.isConverting() && !track.isGettingStreamReady()) || track.isQueued() ? View.GONE : View.VISIBLE);

		// Reset a recycled wheel that is still spinning for an idle track
		if ( !(track.isGettingDownloadReady() || track.isDownloading() || (track.isConverting() && !track.isGettingStreamReady()) || track.isQueued()) && holder.downloadProgress.isSpinning() ) {
			holder.downloadProgress.stopSpinning();
			holder.downloadProgress.setProgress(0);
		}
		
		// For unfinished tracks the wheel either spins without a value or shows real progress;
		// finished tracks get the tick icon instead.
		if (!track.isCompleted() && !track.isDownloadedBefore()) {
			holder.downloadButton.setImageResource(R.drawable.ic_dl);
			if (track.isDownloading()) {
				// A spin left over from the preparing state is stopped before the download
				// percentage is drawn.
				if (holder.downloadProgress.isSpinning()) {
					holder.downloadProgress.stopSpinning();
					holder.downloadProgress.setProgress(0);
				}
				// Maps 0 to 100 percent onto the wheel's 360 degrees; for example, 42 percent
				// gives round(151.2) = 151.
				final int progress = (int) Math.round(360.0 * (track.downloadProgress / 100.0));

				holder.downloadProgress.setText(String.format("%d%%", track.downloadProgress));
				holder.downloadProgress.setProgress(progress);
			} else if (track.isGettingDownloadReady() || track.isQueued()){
				if (!holder.downloadProgress.isSpinning()) {
					holder.downloadProgress.spin();
				}
				holder.downloadProgress.setText("");
			}
		} else {
			holder.downloadButton.setImageResource(R.drawable.ic_tck);
		}
		holder.streamProgress.setVisibility(track.isGettingStreamReady() ? View.VISIBLE : View.GONE);
		holder.streamButton.setVisibility(track.isGettingStreamReady() ? View.GONE : View.VISIBLE);
		// With no status text, the line shows the duration and the channel. An unknown duration
		// (-1) shows "(...)" and a null or empty channel shows "Unknown Channel", giving for
		// example "(...) - Unknown Channel".
		holder.status.setText(track.status == null ? (track.duration != -1 ? track.getDuration() : "(...)") + " - " + (track.channelTitle != null && track.channelTitle.length() > 0 ? track.channelTitle : "Unknown Channel") : track.status);
		// Converting and both failed statuses take priority over the completed, error and default
		// colours.
		holder.status.setTextColor((track.isConverting() || 
				track.downloadStatus == Track.STATUS_FAILED_WILL_AUTO_RETRY ||
				track.downloadStatus == Track.STATUS_FAILED_NO_AUTOMATIC_RETRY) ? orange :
				track.isCompleted() || track.isDownloadedBefore() ?
						green : track.isError() ? red : gray);
		// spin is called only when the wheel is not already spinning, and stopSpinning only when
		// it is, so rebinding the same state leaves the animation alone.
		if (track.isGettingStreamReady()) {
			if (!holder.streamProgress.isSpinning()) {
				holder.streamProgress.spin();
			}
		} else {
			if (holder.streamProgress.isSpinning()) {
				holder.streamProgress.stopSpinning();
			}
		}
		// A playing track shows the stop icon; any other track shows the play icon.
		if (track.isPlaying()) {
			holder.streamButton.setImageResource(R.drawable.ic_st);
		} else {
			holder.streamButton.setImageResource(R.drawable.ic_pl);
		}
		holder.streamProgress.setVisibility(track.isGettingStreamReady() ? View.VISIBLE : View.GONE);
		holder.streamButton.setVisibility(track.isGettingStreamReady() ? View.GONE : View.VISIBLE);
		// Both listeners are shared instances, so attaching them on each bind creates no new
		// objects.
		holder.downloadButton.setOnClickListener(downloadListener);
		holder.streamButton.setOnClickListener(streamListener);
		holder.title.setClickable(false);
		holder.status.setClickable(false);
		return convertView;	
	}
	
	/**
	 * Caches a row's child views so findViewById runs only once per inflated row.
	 */
	public static class ViewHolder {
		public RelativeLayout root;
	    public TextView title;
	    public TextView status;
	    public ImageButton downloadButton;
	    public ImageButton streamButton;
	    public ProgressWheel downloadProgress;
	    public ProgressWheel streamProgress;
	}
	
	/**
	 * Implemented by the host to act on button taps; both calls receive the Track found by its id.
	 */
	public interface AdapterListener {
		public void play(Track track);
		public void download(Track track);
	}
}
