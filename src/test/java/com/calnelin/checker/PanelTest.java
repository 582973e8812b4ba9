/*
 * Checks the track popup opened from a search result and the panel listing downloaded files.
 * downloaded writes a zero-filled file and its database record, as an earlier download would, and
 * openPanel opens the panel and waits for its loading text to go away. Playback cases bind
 * PlayerService before opening the panel and then run started services until a row reports
 * playing.
 */
package com.calnelin.checker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The track popup and the downloaded panel. */
@RunWith(HostRunner.class)
public class PanelTest {

	/** A downloaded file of a catalogue video and its record, as an earlier download leaves them. */
	static File downloaded(MainActivity a, String videoId, String title) throws Exception {
		File f = new File(MainActivity.getDefaultDirectory(a), title + ".mp3");
		try (FileOutputStream out = new FileOutputStream(f)) {
			// 64000 bytes is 32 s of audio under Host's 2000 bytes per second rule.
			out.write(new byte[64000]);
		}
		DatabaseHelper.getInstance(a).addDownload(videoId, f.getAbsolutePath(), title, "Music Hits");
		return f;
	}

	static ListView openPanel(MainActivity a) throws Exception {
		Host.selectMenu(a, R.id.show_downloads);
		ListView l = (ListView) a.findViewById(R.id.list_downloaded);
		// The panel fills in the background, so rows can be read only after the loading text is
		// gone.
		Host.waitFor(() -> a.findViewById(R.id.loadingText).getVisibility() == View.GONE);
		return l;
	}

	@Test
	public void trackPopupShowsThumbnailAndDeletesWithTwoTaps() throws Exception {
		MainActivity a = Host.openMain();
		File f = downloaded(a, "PtYgjmUhBel", "Tarkan - Love Song (Official Video)");
		Host.search(a, "tarkan love");
		ListView list = (ListView) a.findViewById(R.id.list);
		// A duration of -1 means it has not arrived yet, so the popup is opened only once the
		// 06:12 label is known.
		Host.waitFor(() -> ((Track) list.getAdapter().getItem(0)).duration != -1);
		list.performItemClick(null, 0, 0);
		Host.idle(10);
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tarkan - Love Song (Official Video)", ((TextView) popup.findViewById(R.id.title)).getText().toString());
		assertEquals("06:12", ((TextView) popup.findViewById(R.id.duration)).getText().toString());
		ImageView image = (ImageView) popup.findViewById(R.id.image);
		Host.waitFor(() -> image.getDrawable() != null);

		TextView delete = (TextView) popup.findViewById(R.id.delete);
		// The first tap only changes the label to Sure? and keeps the file; the second deletes the
		// file and record and hides the button.
		delete.performClick();
		assertEquals("Sure?", delete.getText().toString());
		assertTrue(f.exists());
		delete.performClick();
		assertFalse(f.exists());
		assertEquals(View.GONE, delete.getVisibility());
		assertFalse(DatabaseHelper.getInstance(a).isDownloaded("PtYgjmUhBel"));
		// After deletion the row's status goes back from downloaded to duration and channel.
		assertEquals("06:12 - Music Hits", SearchTest.status(list, 0));
	}

	@Test
	public void panelListsFilesMarksMissingAndPlaysOnTap() throws Exception {
		MainActivity a = Host.openMain();
		File f = downloaded(a, "PtYgjmUhBel", "Tarkan - Love Song (Official Video)");
		// A second record whose path does not exist, to be listed as missing.
		DatabaseHelper.getInstance(a).addDownload("1iEl2hpChYg", "/nowhere/gone.mp3", "Sezen Aksu - Rain Song (Live)", "SezenAksuVEVO");
		// Binding first lets the panel connect to PlayerService when it opens.
		Host.bindPlayer();
		ListView l = openPanel(a);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("This is where you see the downloaded tracks"));
		assertEquals(MainActivity.getDefaultDirectory(a), ((TextView) a.findViewById(R.id.pathInfo)).getText().toString());
		assertEquals(2, l.getAdapter().getCount());
		// The missing record comes first in the list, before the existing file, and its row gets a
		// background colour of its own.
		TrackFile missing = (TrackFile) l.getAdapter().getItem(0);
		assertTrue(missing.isMissing);
		View missingRow = l.getAdapter().getView(0, null, l);
		assertEquals(0xff6c323f, ((ColorDrawable) missingRow.findViewById(R.id.downloaded_root).getBackground()).getColor());

		// The first tap starts in-app playback and shows the player title; a second tap on the
		// same row stops it, hides the title and keeps the file.
		l.performItemClick(null, 1, 1);
		Host.waitFor(() -> {
			Host.runStartedServices();
			return ((TrackFile) l.getAdapter().getItem(1)).isPlaying;
		});
		assertEquals("Tarkan - Love Song (Official Video)", ((TextView) a.findViewById(R.id.player_title)).getText().toString());
		l.performItemClick(null, 1, 1);
		Host.idle(10);
		assertFalse(((TrackFile) l.getAdapter().getItem(1)).isPlaying);
		assertEquals(View.GONE, a.findViewById(R.id.player_title).getVisibility());
		assertTrue(f.exists());
	}

	@Test
	public void missingFileOnPlayOffersToDropIt() throws Exception {
		MainActivity a = Host.openMain();
		DatabaseHelper.getInstance(a).addDownload("1iEl2hpChYg", "/nowhere/gone.mp3", "Sezen Aksu - Rain Song (Live)", "SezenAksuVEVO");
		Host.bindPlayer();
		ListView l = openPanel(a);
		// Playing a missing file leads to an offer to remove it; accepting empties the list and
		// deletes the record.
		l.performItemClick(null, 0, 0);
		Host.runStartedServices();
		Host.idle(10);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You've moved or deleted this file manually. Would you like to remove from this list?", shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(10);
		assertEquals(0, l.getAdapter().getCount());
		assertFalse(DatabaseHelper.getInstance(a).isDownloaded("1iEl2hpChYg"));
	}

	@Test
	public void longTapOpensExternalPlayerElsePlaysInApp() throws Exception {
		MainActivity a = Host.openMain();
		File f = downloaded(a, "PtYgjmUhBel", "Tarkan - Love Song (Official Video)");
		ListView l = openPanel(a);
		// A long tap first asks an external player to open the file as audio/mpeg.
		l.getOnItemLongClickListener().onItemLongClick(l, null, 0, 0);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("file://" + f.getAbsolutePath(), view.getDataString());
		assertEquals("audio/mpeg", view.getType());

		Host.bindPlayer();
		// With activity checking on, Robolectric fails a start that no activity can handle, so the
		// long tap falls back to in-app playback with a toast.
		shadowOf(a.getApplication()).checkActivities(true);
		l.getOnItemLongClickListener().onItemLongClick(l, null, 0, 0);
		assertEquals("Can't find any MP3 Player app, will try to play in application..", ShadowToast.getTextOfLatestToast());
		Host.waitFor(() -> {
			Host.runStartedServices();
			return ((TrackFile) l.getAdapter().getItem(0)).isPlaying;
		});
	}

	@Test
	public void trashAsksThenDeletesFileAndRecord() throws Exception {
		MainActivity a = Host.openMain();
		File f = downloaded(a, "PtYgjmUhBel", "Tarkan - Love Song (Official Video)");
		ListView l = openPanel(a);
		// The trash button of a fresh row asks for confirmation naming the title, and the file
		// stays until the positive button is pressed.
		View row = l.getAdapter().getView(0, null, l);
		row.findViewById(R.id.delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().endsWith("Tarkan - Love Song (Official Video)"));
		assertTrue(f.exists());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(10);
		assertFalse(f.exists());
		assertEquals(0, l.getAdapter().getCount());
		assertFalse(DatabaseHelper.getInstance(a).isDownloaded("PtYgjmUhBel"));
	}
}
