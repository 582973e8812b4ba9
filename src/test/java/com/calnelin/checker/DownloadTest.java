/*
 * Runs downloads end to end from a search result row: search, tap the row's download button, then
 * repeatedly run the services the app starts until the row reads Downloaded. or the track shows an
 * error. Sizes are checked against Host's 2000 bytes per second rule, and the file, its database
 * record, the media scan and the row's later behaviour are compared. Other cases cover converters
 * that refuse a video, conversions that stall and records whose file has vanished.
 */
package com.calnelin.checker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** Download from a result row to a file, a record and the row's "Downloaded.". */
@RunWith(HostRunner.class)
public class DownloadTest {

	/**
	 * Passing a null convert view makes the adapter build a fresh row, so the status shown is read
	 * from the track's current state.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Searches for one video, taps its download button and lets the device run the download. */
	static Track download(MainActivity a, String query) throws Exception {
		Host.search(a, query);
		ListView list = (ListView) a.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		row(list, 0).findViewById(R.id.download_button).performClick();
		// Services are run inside the loop because a finished step can start further services,
		// which run only when taken from the queue again.
		Host.waitFor(() -> {
			Host.runStartedServices();
			return SearchTest.status(list, 0).equals("Downloaded.") || ((Track) list.getAdapter().getItem(0)).isError();
		});
		return (Track) list.getAdapter().getItem(0);
	}

	@Test
	public void downloadWritesFileAndRecord() throws Exception {
		MainActivity a = Host.openMain();
		Track t = download(a, "tarkan love");
		File f = new File(MainActivity.getDefaultDirectory(a), "Tarkan - Love Song (Official Video).mp3");
		assertTrue(f.exists());
		// A 06:12 video is 372 seconds, and at 2000 bytes a second the file is 372 × 2000 = 744000
		// bytes.
		assertEquals(372 * 2000, f.length());
		assertEquals(f, t.file);
		assertEquals(f.getAbsolutePath(), DatabaseHelper.getInstance(a).getPath(t.videoId));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(f.getAbsolutePath()));

		row((ListView) a.findViewById(R.id.list), 0).findViewById(R.id.download_button).performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("file://" + f.getAbsolutePath(), open.getDataString());
	}

	@Test
	public void refusedByFirstConverterDownloadsThroughNext() throws Exception {
		MainActivity a = Host.openMain();
		Track t = download(a, "ajda pekkan dream");
		assertEquals(764 * 2000, t.file.length());
	}

	@Test
	public void refusedByTwoConvertersDownloadsThroughConversion() throws Exception {
		MainActivity a = Host.openMain();
		Track t = download(a, "adele heart");
		assertEquals(1473 * 2000, t.file.length());
		// The conversion progress ends at 75, which is 100 × 3 / 4.
		assertEquals(100 * 3 / 4, t.convertProgress);
	}

	@Test
	public void refusedByAllShowsLastEngineError() throws Exception {
		MainActivity a = Host.openMain();
		Track t = download(a, "manu chao night");
		// When every engine refuses, the row shows the last engine's message and no file is kept.
		assertEquals("Video is too long, sorry. Try another :(", t.status);
		assertNull(t.file);
	}

	@Test
	public void stalledConversionsGiveUp() throws Exception {
		MainActivity a = Host.openMain();
		Host.search(a, "chill radio");
		ListView list = (ListView) a.findViewById(R.id.list);
		row(list, 0).findViewById(R.id.download_button).performClick();
		Track t = (Track) list.getAdapter().getItem(0);
		// The deadline allows 2 × MAX_POLLS seconds of polling plus 30 s of margin before the wait
		// fails.
		Host.waitFor(2 * DownloadEngineBase.MAX_POLLS * 1000 + 30000, t::isError);
		assertEquals("Please try another song, sorry :(", t.status);
	}

	@Test
	public void recordWithoutFileIsDroppedAndOffersNewDownload() throws Exception {
		MainActivity a = Host.openMain();
		// A record whose path does not exist still marks the row as already downloaded until it is
		// tapped.
		DatabaseHelper.getInstance(a).addDownload("PtYgjmUhBel", "/nowhere/gone.mp3", "Tarkan - Love Song (Official Video)", "Music Hits");
		Host.search(a, "tarkan love");
		ListView list = (ListView) a.findViewById(R.id.list);
		assertEquals("Already Downloaded.", SearchTest.status(list, 0));
		row(list, 0).findViewById(R.id.download_button).performClick();
		Host.idle(10);
		// The tap drops the stale record before the offer to download again is accepted.
		assertFalse(DatabaseHelper.getInstance(a).isDownloaded("PtYgjmUhBel"));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> {
			Host.runStartedServices();
			return SearchTest.status(list, 0).equals("Downloaded.");
		});
		assertTrue(DatabaseHelper.getInstance(a).isDownloaded("PtYgjmUhBel"));
	}
}
