/*
 * Drives streaming end to end: each test opens MainActivity, binds PlayerService, searches and
 * presses the first row's play button, then checks the player bar, the row's Track, the service's
 * MediaPlayer and the notification. startStream holds that shared sequence and leaves the activity
 * and list in the static fields the tests then read. Stopping is tried three ways: the bar's stop
 * button, the playing row's own play button and the notification's content intent.
 */
package com.calnelin.checker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A row's play button streams through PlayerService and the player bar. */
@RunWith(HostRunner.class)
public class StreamTest {

	static MainActivity a;
	static ListView list;

	static void startStream() throws Exception {
		a = Host.openMain();
		Host.bindPlayer();
		Host.search(a, "tarkan love");
		list = (ListView) a.findViewById(R.id.list);
		DownloadTest.row(list, 0).findViewById(R.id.play_button).performClick();
		// The title view's visibility is checked again after each Host.runStartedServices call, so
		// the wait ends on the first pass in which the bar has appeared.
		Host.waitFor(() -> {
			Host.runStartedServices();
			return a.findViewById(R.id.player_title).getVisibility() == View.VISIBLE;
		});
	}

	@Test
	public void streamShowsPlayerBarUntilStopped() throws Exception {
		startStream();
		assertEquals("Tarkan - Love Song (Official Video)", ((TextView) a.findViewById(R.id.player_title)).getText().toString());
		assertTrue(((Track) list.getAdapter().getItem(0)).isPlaying());
		assertTrue(Host.bindPlayer().get().mPlayer.isPlaying());

		a.findViewById(R.id.player_stop).performClick();
		Host.idle(10);
		assertEquals(View.GONE, a.findViewById(R.id.player_title).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.player_seek).getVisibility());
		assertFalse(((Track) list.getAdapter().getItem(0)).isPlaying());
	}

	@Test
	public void playOnPlayingTrackStops() throws Exception {
		startStream();
		DownloadTest.row(list, 0).findViewById(R.id.play_button).performClick();
		Host.idle(10);
		assertEquals(View.GONE, a.findViewById(R.id.line).getVisibility());
		// Stopping from the row leaves the service with no MediaPlayer at all, while
		// idlePlayerStopsAndReleases expects one right after create.
		assertNull(Host.bindPlayer().get().mPlayer);
	}

	@Test
	public void notificationTapStops() throws Exception {
		startStream();
		android.app.NotificationManager nm = (android.app.NotificationManager) a.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		nm.getActiveNotifications()[0].getNotification().contentIntent.send();
		Host.runStartedServices();
		Host.idle(10);
		assertEquals(View.GONE, a.findViewById(R.id.player_title).getVisibility());
		assertEquals(0, nm.getActiveNotifications().length);
	}

	@Test
	public void seekBarHeldToBufferedPart() throws Exception {
		startStream();
		Track t = (Track) list.getAdapter().getItem(0);
		a.OnBufferUpdate(t.id, 40);
		SeekBar bar = (SeekBar) a.findViewById(R.id.player_seek);
		assertEquals(40, bar.getSecondaryProgress());
		// With 40 buffered, 0.7 of the track lies past the buffered part, so progress must be held
		// at 40; 0.2 lies inside it and stays below 40.
		drag(bar, 0.7f);
		assertEquals(40, bar.getProgress());
		drag(bar, 0.2f);
		assertTrue(bar.getProgress() < 40);
	}

	@Test
	public void offlineStreamErrorLetsPlayAgain() throws Exception {
		a = Host.openMain();
		Host.bindPlayer();
		Host.search(a, "tarkan love");
		list = (ListView) a.findViewById(R.id.list);
		Track t = (Track) list.getAdapter().getItem(0);
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) a.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		replacement.ReplacementServer.stopForTest();
		try {
			DownloadTest.row(list, 0).findViewById(R.id.play_button).performClick();
			Host.waitFor(() -> t.streamStatus != Track.STATUS_STREAM_BUFFERING);
		} finally {
			// Restarted in finally because the server is one per JVM: left down, later tests and
			// other classes would find every host unreachable.
			replacement.ReplacementServer.ensureStarted();
		}
		assertEquals(Track.STATUS_DEFAULT, t.streamStatus);
		assertEquals(Track.STATUS_DEFAULT, t.downloadStatus);
		assertEquals("No internet connection!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void idlePlayerStopsAndReleases() {
		for (boolean destroy : new boolean[] {false, true}) {
			org.robolectric.android.controller.ServiceController<PlayerService> service = org.robolectric.Robolectric.buildService(PlayerService.class).create();
			android.media.MediaPlayer idle = service.get().mPlayer;
			// ASSERT makes any MediaPlayer call made in a state that does not allow it fail the
			// test, so the stop path must not misuse the player.
			shadowOf(idle).setInvalidStateBehavior(org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
			if (destroy) service.destroy(); else service.get().stopMusic();
			// END is the state that MediaPlayer.release() leaves, so both stopMusic and destroy
			// must release the player.
			assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(idle).getState());
		}
	}

	static void drag(SeekBar bar, float fraction) {
		Host.idle(50); // a frame lays the bar out
		// Maps fraction onto the track between the paddings; for example, width 300 with 16
		// padding on each side gives 16 + 0.7 × 268 = 203.6 for 0.7.
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
	}
}
