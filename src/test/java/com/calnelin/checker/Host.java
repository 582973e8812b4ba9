/*
 * Plays the device's part that Robolectric leaves to the test: clearing static state between
 * tests, making popups visible, running started services and binding PlayerService, plus helpers
 * that tap the menu and the search box. waitFor mixes looper time with real sleeps so work on
 * background threads can finish while posted results are delivered. runStartedServices drains the
 * queue of started services, runs DownloadService synchronously and gives PlayerService media info
 * sized at 16 kbit/s before starting it.
 */
package com.calnelin.checker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Test helper: the device's part that Robolectric leaves to the test, and a user's taps. */
class Host {
	/**
	 * One controller per test so every bindService call gets the same binder; openMain sets it
	 * back to null because a new application is created for each test.
	 */
	private static ServiceController<PlayerService> player;

	static MainActivity openMain() throws Exception {
		replacement.ReplacementServer.ensureStarted();
		// each test has a new application: drop what the last one left in static fields
		player = null;
		// Clears the DatabaseHelper singleton by reflection so the next getInstance builds a
		// helper on this test's application rather than the last one.
		java.lang.reflect.Field db = DatabaseHelper.class.getDeclaredField("mInstance");
		db.setAccessible(true);
		db.set(null, null);
		// Window focus is given so views that act only on a focused window behave as on a device.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
		// Robolectric leaves the window's app visibility off, so popups such as the dropdown stay hidden
		java.lang.reflect.Method appVisibility = android.view.ViewRootImpl.class.getDeclaredMethod("handleAppVisibility", boolean.class);
		appVisibility.setAccessible(true);
		appVisibility.invoke(a.getWindow().getDecorView().getViewRootImpl(), true);
		// Lets startup work posted during creation run for 300 ms of looper time before the
		// activity is returned.
		idle(300);
		return a;
	}

	static MenuItem menuItem(MainActivity a, int id) {
		Toolbar bar = (Toolbar) a.findViewById(android.support.v7.appcompat.R.id.action_bar);
		return bar.getMenu().findItem(id);
	}

	static void selectMenu(MainActivity a, int id) {
		Toolbar bar = (Toolbar) a.findViewById(android.support.v7.appcompat.R.id.action_bar);
		// Runs the item's action as a tap would, then idles so its posted work happens before the
		// caller checks anything.
		bar.getMenu().performIdentifierAction(id, 0);
		idle(100);
	}

	static ArrayAdapterSearchView openSearch(MainActivity a) {
		MenuItem item = menuItem(a, R.id.search);
		// Expanding the action view creates the search view, so it must be done before
		// getActionView returns it.
		MenuItemCompat.expandActionView(item);
		idle(100);
		return (ArrayAdapterSearchView) MenuItemCompat.getActionView(item);
	}

	static void search(MainActivity a, String query) throws Exception {
		openSearch(a).setQuery(query, true);
		// The subtitle begins with Searching while a request runs; the wait ends when it is
		// cleared or replaced by a count or a message.
		waitFor(() -> a.getSupportActionBar().getSubtitle() == null
				|| !a.getSupportActionBar().getSubtitle().toString().startsWith("Searching"));
	}

	/** Lets the main looper run for the given milliseconds of its clock. */
	static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/** Runs the main looper while background work goes on, until the condition holds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(30000, condition);
	}

	static void waitFor(long millis, Callable<Boolean> condition) throws Exception {
		// The deadline is wall-clock time, because the looper clock moves only when idle is
		// called.
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each round moves the looper 50 ms and sleeps 20 ms of real time so background
			// threads can post their results.
			idle(50);
			Thread.sleep(20);
		}
	}

	/** Runs the services that the app started, as the device would. */
	static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Takes started services until none are left, including any that a service run here starts
		// itself.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(DownloadService.class.getName())) {
				// onHandleIntent is called directly on this thread, so the download finishes
				// before the loop goes on.
				Robolectric.buildService(DownloadService.class, intent).create().get().onHandleIntent(intent);
			} else {
				decodable(intent);
				// PlayerService is started through the same controller that bindPlayer created, so
				// the started and bound service are one instance.
				bindPlayer().withIntent(intent).startCommand(0, 1);
			}
			idle(10);
		}
	}

	/** Media info for what PlayerService may play, as a device's decoder would read it (16 kbit/s). */
	private static void decodable(Intent intent) {
		Track t = (Track) intent.getSerializableExtra("track");
		TrackFile f = (TrackFile) intent.getSerializableExtra("trackfile");
		List<String> sources = new ArrayList<>();
		if (t != null) {
			sources.add(t.resolvedDownloadLink);
			sources.add(t.file == null ? null : t.file.getAbsolutePath());
			sources.add(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getPath(t.videoId));
		}
		if (f != null) sources.add(f.path);
		for (String source : sources) {
			if (source == null) continue;
			// A local path gives its file length, and File.length returns 0 for a path that does
			// not exist.
			long bytes = new File(source).length();
			if (source.startsWith("http")) {
				try {
					// For a remote source the length comes from the server's Content-Length; if
					// the connection fails the source gets no media info.
					bytes = new URL(source).openConnection().getContentLengthLong();
				} catch (IOException e) {
					continue;
				}
			}
			// At 16 kbit/s, or 2000 bytes a second, the duration in milliseconds is bytes / 2; a
			// 744000-byte file gives 372000 ms, which is 06:12.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo((int) (bytes / 2), 0));
		}
	}

	/** Creates PlayerService and hands its binder to bindService, as the device would. */
	static ServiceController<PlayerService> bindPlayer() {
		// Built lazily on first need and registered so that bindService for PlayerService returns
		// this instance's binder.
		if (player == null) {
			Application app = RuntimeEnvironment.getApplication();
			player = Robolectric.buildService(PlayerService.class).create();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
					player.get().onBind(null));
		}
		return player;
	}
}
