/*
 * Fills in missing track durations in the background. It collects up to 50 video ids whose
 * duration is still -1 from the adapter, then requests their contentDetails from the YouTube Data
 * API videos endpoint. Each ISO 8601 duration is parsed into milliseconds and written onto the
 * matching Track. The task returns the number of tracks updated, or null when the response has no
 * items or the request or JSON parsing fails.
 */
package com.calnelin.checker;

import android.os.AsyncTask;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackDetailGetter extends AsyncTask<Void, Void, Integer> {
	
	TrackAdapter mAdapter;
	
	public TrackDetailGetter(final TrackAdapter adapter) {
		mAdapter = adapter;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			final HttpGetter getter = new HttpGetter();
			final String response = getter.GetResponse(String.format("https://www.googleapis.com/youtube/v3/videos?id=%s&part=contentDetails&key=YOUR_API_KEY", buildIdString()), 10000, 10000);
			int count = 0;
			try {
				JSONObject json = new JSONObject(response);
				// A response without items falls through to return null, the same result as a
				// failure.
				if (!json.isNull("items")) {
					JSONArray row = json.getJSONArray("items");
					for (int i = 0; i < row.length(); i++) {
						JSONObject json1 = (JSONObject) row.get(i);
						final String d = ((JSONObject)json1.get("contentDetails")).getString("duration");
						final String v = json1.getString("id");
						// Matches on videoId and writes the duration straight into the adapter's
						// Track; ids the adapter no longer holds are skipped and not counted.
						final Track t = mAdapter.getItemByVideoId(v);
						if (t != null) {
							t.duration = parseTime(d);
							++count;
						}
					}
					return count;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (HttpGetter.MaxRetriesException e1) {
			e1.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Joins the video ids of at most 50 tracks with duration -1, in list order. Every id except
	 * the fiftieth is followed by a comma, so three ids give "a,b,c,".
	 */
	private String buildIdString() {
		final StringBuilder s = new StringBuilder();
		int count = 0;
		for (int i = 0; i < mAdapter.getCount(); i++) {
			if (count >= 50) {
				break;
			}
			final Track t = mAdapter.getItem(i);
			if (t.duration == -1) {
				count++;
				s.append(t.videoId);
				if (count < 50) {
					s.append(",");
				}
			}
		}
		Log.e(count + " items", s.toString());
		return s.toString();
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		// Zero is a non-null result, so a response with no matching tracks still triggers a
		// refresh.
		Log.e("RESULT", result + "");
		if (result != null) {
			mAdapter.notifyDataSetChanged();
		}
		super.onPostExecute(result);
	}
	
	/**
	 * Builds the pattern only from the unit letters present. For example, "PT3M20S" uses
	 * 'PT'mm'M'ss'S' and parses to 3*60+20 = 200 seconds, returned as 200000 ms. An unparsable
	 * string returns -1, the same value that marks an unknown duration.
	 */
	private int parseTime (String duration) {
		final DateFormat df = new SimpleDateFormat("'PT'" + (duration.contains("H") ? "HH'H'" : "") + (duration.contains("M") ? "mm'M'" : "") + (duration.contains("S") ? "ss'S'" : ""));
		// Parsed in UTC, so the result is the span itself and not shifted by the device's zone.
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date d;
		try {
			d = df.parse(duration);
			final Calendar c = new GregorianCalendar();
			c.setTime(d);
			// Changing the calendar's zone keeps its instant, so getTimeInMillis is unaffected.
			c.setTimeZone(TimeZone.getDefault());
			return (int) c.getTimeInMillis();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return -1;
	}
}
