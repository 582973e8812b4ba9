/*
 * Checks the download rules by starting DownloadService with a ResultReceiver that records every
 * result code in order: the retry count before a final failure, the renaming of reserved
 * characters, the no-space failure message and the HTTP retry limit. Services run through
 * Host.runStartedServices, so results arrive synchronously before the asserts. The last case uses
 * a local socket that accepts and closes every connection to count how many attempts HttpGetter
 * makes per call.
 */
package com.calnelin.checker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules that downloads rest on: retries, failures, file names and the HTTP retry limit. */
@RunWith(HostRunner.class)
public class DownloadRulesTest {

	/**
	 * Shared by every receiver that downloadIntent creates and never cleared by it, so a test that
	 * counts codes must clear it first.
	 */
	static final List<Integer> codes = new ArrayList<>();

	static Intent downloadIntent(MainActivity a, Track t, String url) {
		Intent intent = new Intent(a, DownloadService.class);
		intent.putExtra("url", url);
		intent.putExtra("track", t);
		// The receiver posts to a handler on the main looper, so codes appear only after the
		// looper runs.
		intent.putExtra("receiver", new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int code, Bundle data) {
				codes.add(code);
			}
		});
		return intent;
	}

	@Test
	public void retriesUnderLimitThenFailsFinally() throws Exception {
		MainActivity a = Host.openMain();
		codes.clear();
		Track t = new Track("Missing", "Nobody", null, null, "missing0000", false);
		a.startService(downloadIntent(a, t, "http://www.youtube-mp3.org/get?video_id=missing0000"));
		Host.runStartedServices();
		Host.idle(10);
		// Ten starts with nine will-retry codes and a final FAILED means the tenth failure ends
		// the retries; the track is then marked as not retried automatically and its retry count
		// is back at 0.
		assertEquals(10, codes.stream().filter(c -> c == DownloadService.STARTED).count());
		assertEquals(9, codes.stream().filter(c -> c == DownloadService.FAILED_WILL_RETRY).count());
		assertEquals(DownloadService.FAILED, (int) codes.get(codes.size() - 1));
		assertEquals(Track.STATUS_FAILED_NO_AUTOMATIC_RETRY, t.downloadStatus);
		assertEquals(0, t.retries);
	}

	@Test
	public void reservedCharactersReplacedAndNoOverwrite() throws Exception {
		MainActivity a = Host.openMain();
		String url = "http://www.youtube-mp3.org/get?video_id=frL1spNxnyV";
		// Two identical titles with the same video: each of / : " < > ? becomes an underscore, so
		// the first file is named AC_DC_ _Back_ _in_ Black_.mp3 and the second gets (1) before the
		// extension instead of overwriting it.
		a.startService(downloadIntent(a, new Track("AC/DC: \"Back\" <in> Black?", "x", null, null, "frL1spNxnyV", false), url));
		a.startService(downloadIntent(a, new Track("AC/DC: \"Back\" <in> Black?", "x", null, null, "frL1spNxnyV", false), url));
		Host.runStartedServices();
		String dir = MainActivity.getDefaultDirectory(a);
		assertTrue(new File(dir, "AC_DC_ _Back_ _in_ Black_.mp3").exists());
		assertTrue(new File(dir, "AC_DC_ _Back_ _in_ Black_(1).mp3").exists());
	}

	@Test
	public void noSpaceFailureShowsHintAndStatus() throws Exception {
		MainActivity a = Host.openMain();
		Host.search(a, "tarkan love");
		Track t = (Track) ((ListView) a.findViewById(R.id.list)).getAdapter().getItem(0);
		Bundle data = new Bundle();
		data.putInt("id", t.id);
		data.putBoolean("nospace", true);
		// Sends the FAILED code with the nospace flag straight through the app's receiver, without
		// running a service, to check only how the main screen reacts.
		new DownloadEngineReceiver(new Handler(), a).send(DownloadService.FAILED, data);
		Host.idle(10);
		assertEquals("No free space on disk.", t.status);
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(hint).getMessage().toString().startsWith("Download failed because no space"));
	}

	@Test
	public void httpGetterGivesUpAfterRetryLimitOnEachCall() throws Exception {
		java.util.concurrent.atomic.AtomicInteger attempts = new java.util.concurrent.atomic.AtomicInteger();
		// Port 0 picks a free port; every accepted connection is closed at once and counted, so
		// each HTTP attempt fails and shows up in attempts.
		try (java.net.ServerSocket closing = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try {
					while (true) {
						java.net.Socket s = closing.accept();
						attempts.incrementAndGet();
						s.close();
					}
				} catch (java.io.IOException closed) {
				}
			}).start();
			// One getter is reused for both calls so the second call shows whether the retry count
			// carries over from the first.
			HttpGetter getter = new HttpGetter();
			int[] seen = new int[2];
			for (int call = 0; call < 2; call++) {
				try {
					getter.GetResponse("http://127.0.0.1:" + closing.getLocalPort() + "/", 1000, 1000);
					fail("no exception");
				} catch (HttpGetter.MaxRetriesException expected) {
					assertEquals("Max retry limit reached.", expected.getMessage());
				}
				// getAndSet(0) records this call's attempts and resets the counter for the next
				// call.
				seen[call] = attempts.getAndSet(0);
			}
			assertTrue(seen[0] >= 6);
			// At least 6 attempts per call, and the same number on the second call, means the
			// retry limit starts afresh for every call.
			assertEquals(seen[0], seen[1]);
		}
	}
}
