/*
 * Drives whole-app scenarios under Robolectric through Host: the startup check screen and its
 * locale rules, choosing a download folder, sharing, rating, the update check and exiting.
 * openWithVersion forces the installed version code before MainActivity opens, then waits for the
 * update check to store its time or show a dialog, so the update tests depend on that order.
 * Looper time is advanced by hand, so each assertion sits after just enough idle time for the
 * posted work it checks.
 */
package com.calnelin.checker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Launch, folder, share, rate, update check and exit. */
@RunWith(HostRunner.class)
public class AppTest {

	@Test
	public void checkScreenReportsAfterFiveSeconds() {
		CheckTubeActivity a = Robolectric.buildActivity(CheckTubeActivity.class).setup().get();
		TextView result = (TextView) a.findViewById(R.id.checkResult);
		assertTrue(result.getText().toString().startsWith("Please wait"));
		// After 4900 ms on the looper clock the wait text must still be shown; the next 100 ms
		// reaches 5000 ms, when the result replaces it.
		ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
		assertTrue(result.getText().toString().startsWith("Please wait"));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(result.getText().toString().endsWith("You can access YouTube service!"));
		// With the default English locale the check screen stays put instead of opening the main
		// screen.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "tr-rTR")
	public void listedCountryOpensMainScreen() {
		CheckTubeActivity a = Robolectric.buildActivity(CheckTubeActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void languageNotCountryChoosesMainScreen() {
		// Both locales use a listed country in one case and a listed language in the other; only
		// uk-rUA opens the next screen, so the language, not the country, decides.
		RuntimeEnvironment.setQualifiers("en-rAR");
		assertNull(shadowOf(Robolectric.buildActivity(CheckTubeActivity.class).setup().get()).getNextStartedActivity());
		RuntimeEnvironment.setQualifiers("uk-rUA");
		assertNotNull(shadowOf(Robolectric.buildActivity(CheckTubeActivity.class).setup().get()).getNextStartedActivity());
	}

	@Test
	public void chosenFolderIsUsedByNextDownload() throws Exception {
		MainActivity a = Host.openMain();
		Host.selectMenu(a, R.id.show_downloads);
		a.onBackPressed();
		Host.selectMenu(a, R.id.set_download_directory);
		// The folder chooser is the dialog of the first fragment the activity holds after the menu
		// action.
		AlertDialog chooser = (AlertDialog) ((android.support.v4.app.DialogFragment) a.getSupportFragmentManager().getFragments().get(0)).getDialog();
		File start = new File(MainActivity.getDefaultDirectory(a));
		// The neutral button then the positive one leave a new MP3Downloader folder under the
		// default directory as the chosen one, which the asserts below check in the preference
		// dir, the path label and the toast.
		chooser.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.idle(10);
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(10);
		File chosen = new File(start, "MP3Downloader");
		assertTrue(chosen.isDirectory());
		assertEquals(chosen.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(a).getString("dir", null));
		assertEquals(chosen.getAbsolutePath(), ((TextView) a.findViewById(R.id.pathInfo)).getText().toString());
		assertEquals("Download folder set.", ShadowToast.getTextOfLatestToast());

		// A download after the change must land in the chosen folder, not the default one.
		Track t = DownloadTest.download(a, "tarkan love");
		assertEquals(chosen, t.file.getParentFile());
	}

	@Test
	public void shareOpensChooserInDeviceLanguage() throws Exception {
		MainActivity a = Host.openMain();
		Host.selectMenu(a, R.id.share);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("YouTube MP3 Downloader for Android", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://app-share.example/mp3tube"));
	}

	@Test
	@Config(qualifiers = "tr-rTR")
	public void shareInTurkish() throws Exception {
		MainActivity a = Host.openMain();
		Host.selectMenu(a, R.id.share_sub);
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Android için YouTube MP3 İndirme Programı", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void rateCountsLaunchesAndOpensMarket() throws Exception {
		MainActivity a = Host.openMain();
		// One open of the main screen counts as exactly one launch in the apprater preferences.
		assertEquals(1, a.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
		Host.selectMenu(a, R.id.rate);
		assertEquals("market://details?id=com.calnelin.checker", shadowOf(a).getNextStartedActivity().getDataString());
	}

	/**
	 * Overwrites the version code Robolectric reports for the app before opening, so the update
	 * check sees that version; it then waits until either lastcheck is stored or a dialog is up,
	 * and idles so the dialog can finish showing.
	 */
	static MainActivity openWithVersion(int versionCode) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.calnelin.checker").versionCode = versionCode;
		MainActivity a = Host.openMain();
		Host.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(a).contains("lastcheck") || ShadowAlertDialog.getLatestAlertDialog() != null);
		Host.idle(10);
		return a;
	}

	@Test
	public void forcedRedirectExitsAndIsShownAgainWhileCheckSkipped() throws Exception {
		// Version 3 gets the deprecation redirect, whose negative button finishes the activity.
		MainActivity a = openWithVersion(3);
		AlertDialog redirect = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(redirect).getMessage().toString().startsWith("This application is deprecated now"));
		redirect.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle(10);
		assertTrue(a.isFinishing());

		// Clearing the dialog record lets the next open prove the redirect appears again, with
		// Exit as its negative button, even though a check was already done.
		ShadowAlertDialog.reset();
		MainActivity again = Host.openMain();
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Exit", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertNotNull(again);
	}

	@Test
	public void oneTimeMessageShownOnceAndNoSecondCheckInADay() throws Exception {
		// Version 4 gets a one-time message; accepting it keeps the activity open and stores a
		// nonzero lastcheck time.
		MainActivity a = openWithVersion(4);
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Suggestions are here: turn on autocomplete from the menu.", shadowOf(message).getMessage().toString());
		message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(10);
		assertFalse(a.isFinishing());
		long lastcheck = PreferenceManager.getDefaultSharedPreferences(a).getLong("lastcheck", 0);
		assertTrue(lastcheck > 0);

		ShadowAlertDialog.reset();
		// Removing lastcheck forces a new check, yet the message already shown once must not come
		// back.
		PreferenceManager.getDefaultSharedPreferences(a).edit().remove("lastcheck").commit();
		openWithVersion(4);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		lastcheck = PreferenceManager.getDefaultSharedPreferences(a).getLong("lastcheck", 0);

		// Version 5 opened with a fresh lastcheck leaves the stored time unchanged and shows
		// nothing, so no second check runs within the day.
		openWithVersion(5);
		assertEquals(lastcheck, PreferenceManager.getDefaultSharedPreferences(a).getLong("lastcheck", 0));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backClosesPanelThenAsksToExit() throws Exception {
		MainActivity a = Host.openMain();
		// Suppressing the downloads hint keeps the panel from opening a dialog, so the first back
		// press can be shown to close the panel with no dialog at all.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("skipDownloadListHint", true).commit();
		Host.selectMenu(a, R.id.show_downloads);
		ShadowAlertDialog.reset();
		a.onBackPressed();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(a.isFinishing());
		// With the panel closed, the second back press asks to exit, and only the positive answer
		// finishes the activity.
		a.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to exit?", shadowOf(exit).getMessage().toString());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(10);
		assertTrue(a.isFinishing());
	}
}
