/*
 * Checks searching from MainActivity's search view against the local replacement server: rows and
 * durations, the loaded/total subtitle, paging on scroll, errors and the suggestion dropdown.
 * status reads a freshly built row's status line and scroll calls the list's scroll listener the
 * way a fling to a row would. Suggestion cases depend on the autocomplete menu item and its
 * one-time warning dialog before any suggestion is fetched.
 */
package com.calnelin.checker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Search, next page, durations and suggestions, from MainActivity's search view. */
@RunWith(HostRunner.class)
public class SearchTest {

	/**
	 * A fresh row is built each time so the text reflects the track's current state rather than a
	 * row laid out earlier.
	 */
	static String status(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.trackStatus)).getText().toString();
	}

	/** The list's scroll callback as a user's fling to that row gives it. */
	static void scroll(ListView list, int first) {
		// Visible count comes from laid-out children and total from the adapter, as the list
		// itself would report them.
		shadowOf(list).getOnScrollListener().onScroll(list, first, list.getChildCount(), list.getAdapter().getCount());
	}

	@Test
	public void searchFillsRowsWithDurations() throws Exception {
		MainActivity a = Host.openMain();
		Host.search(a, "tarkan");
		ListView list = (ListView) a.findViewById(R.id.list);
		assertEquals("tarkan", a.getTitle().toString());
		// The subtitle shows loaded results over total, here all 6 of 6.
		assertEquals("6/6", a.getSupportActionBar().getSubtitle().toString());
		assertEquals(6, list.getAdapter().getCount());
		View row = list.getChildAt(0); // laid out on screen
		assertEquals("Tarkan - Love Song (Official Video)", ((TextView) row.findViewById(R.id.trackTitle)).getText().toString());
		// Durations arrive after the rows, which show a (...) placeholder until then.
		Host.waitFor(() -> !status(list, 0).startsWith("(...)"));
		assertEquals("06:12 - Music Hits", status(list, 0));

		Host.search(a, "manu chao night");
		Host.waitFor(() -> !status(list, 0).startsWith("(...)"));
		// A duration of an hour or more is shown with hours, as 01:03:20.
		assertEquals("01:03:20 - ManuChaoVEVO", status(list, 0));
	}

	@Test
	public void scrollingLoadsNextPageUntilTokenIsGone() throws Exception {
		MainActivity a = Host.openMain();
		Host.search(a, "song");
		ListView list = (ListView) a.findViewById(R.id.list);
		// The first page holds 50 of 64 results; scrolling to row 45 near its end loads the
		// remaining 14.
		assertEquals("50/64", a.getSupportActionBar().getSubtitle().toString());
		scroll(list, 45);
		Host.waitFor(() -> list.getAdapter().getCount() == 64);
		Host.waitFor(() -> "64/64".equals(String.valueOf(a.getSupportActionBar().getSubtitle())));
		// At the last row no page token is left, so idling and sleeping must not add any rows.
		scroll(list, 63);
		Host.idle(500);
		Thread.sleep(500);
		Host.idle(500);
		assertEquals(64, list.getAdapter().getCount());
	}

	@Test
	public void scrollListenerWithoutListenerDoesNotCrash() {
		// A bare listener given a null view and a scroll past its threshold must return without
		// fetching or throwing.
		new EndlessScrollListener(20).onScroll(null, 30, 10, 50);
	}

	@Test
	public void durationsIndependentOfTimeZone() throws Exception {
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		// Durations are formatted the same in zones with half-hour and negative offsets, so no
		// zone offset is added to a length.
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			MainActivity a = Host.openMain();
			ListView list = (ListView) a.findViewById(R.id.list);
			Host.search(a, "manu chao night");
			Host.waitFor(() -> !status(list, 0).startsWith("(...)"));
			assertEquals("01:03:20 - ManuChaoVEVO", status(list, 0));
			java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"));
			Host.search(a, "tarkan love");
			Host.waitFor(() -> !status(list, 0).startsWith("(...)"));
			assertEquals("06:12 - Music Hits", status(list, 0));
		} finally {
			// The default zone is put back so later tests in the same JVM are not shifted.
			java.util.TimeZone.setDefault(zone);
		}
	}

	@Test
	public void noResults() throws Exception {
		MainActivity a = Host.openMain();
		Host.search(a, "nothing like this");
		assertEquals("No Results :(", a.getSupportActionBar().getSubtitle().toString());
		assertEquals(0, ((ListView) a.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void failedNextPageToastsAndKeepsList() throws Exception {
		MainActivity a = Host.openMain();
		Host.search(a, "song");
		ListView list = (ListView) a.findViewById(R.id.list);
		// Stopping the server makes the next-page request fail; the finally block restarts it for
		// later tests.
		replacement.ReplacementServer.stopForTest();
		try {
			scroll(list, 45);
			Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		} finally {
			replacement.ReplacementServer.ensureStarted();
		}
		assertEquals("Error, please check your connection and try again.", ShadowToast.getTextOfLatestToast());
		// The failure keeps the 50 rows and the title already shown.
		assertEquals(50, list.getAdapter().getCount());
		assertEquals("song", a.getTitle().toString());
	}

	@Test
	public void suggestionsDropDownAndPickedOneSearches() throws Exception {
		MainActivity a = Host.openMain();
		// The first enable shows a warning; only its positive button turns the item on.
		Host.selectMenu(a, R.id.autocomplete);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(10);
		assertTrue(Host.menuItem(a, R.id.autocomplete).isChecked());

		ArrayAdapterSearchView search = Host.openSearch(a);
		AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(android.support.v7.appcompat.R.id.search_src_text);
		box.requestFocus();
		search.setQuery("ajda", false);
		// The looper clock is advanced before the real-time waits so any delayed suggestion
		// request comes due.
		Host.idle(600);
		Host.waitFor(() -> box.getAdapter().getCount() > 0);
		Host.waitFor(() -> box.isPopupShowing());
		assertEquals("ajda pekkan - dream song (acoustic)", box.getAdapter().getItem(0));

		// a tap on the dropdown's first row
		box.getOnItemClickListener().onItemClick(null, null, 0, 0);
		Host.waitFor(() -> "ajda pekkan - dream song (acoustic)".equals(a.getTitle().toString()));
		assertEquals(1, ((ListView) a.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void staleSuggestionsDroppedAndOneCharacterClears() throws Exception {
		MainActivity a = Host.openMain();
		// Setting autocompletewarning first makes the menu item enable suggestions without showing
		// the warning.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("autocompletewarning", true).commit();
		Host.selectMenu(a, R.id.autocomplete);
		ArrayAdapterSearchView search = Host.openSearch(a);
		AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(android.support.v7.appcompat.R.id.search_src_text);
		search.setQuery("se", false);
		Host.idle(600);
		Host.waitFor(() -> box.getAdapter().getCount() > 0);
		int count = box.getAdapter().getCount();

		// Suggestions for text other than the current query are dropped and leave the dropdown
		// unchanged.
		a.onGetSearchSuggestionsSuccess("old text", new String[] {"old one"});
		assertEquals(count, box.getAdapter().getCount());

		search.setQuery("s", false);
		// Shortening the query to a single character empties the suggestions.
		assertEquals(0, box.getAdapter().getCount());
	}

	@Test
	public void autocompleteWarningOnceAndCancelLeavesOff() throws Exception {
		MainActivity a = Host.openMain();
		Host.selectMenu(a, R.id.autocomplete);
		// Cancelling leaves the item unchecked and the autocomplete preference false.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle(10);
		assertFalse(Host.menuItem(a, R.id.autocomplete).isChecked());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("autocomplete", false));

		// After a cancel the warning appears again; once accepted, selecting the item turns it
		// off, and the next selection turns it on with no dialog.
		Host.selectMenu(a, R.id.autocomplete);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again.isShowing());
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(10);
		Host.selectMenu(a, R.id.autocomplete);
		assertFalse(Host.menuItem(a, R.id.autocomplete).isChecked());
		ShadowAlertDialog.reset();
		Host.selectMenu(a, R.id.autocomplete);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("autocomplete", false));
	}
}
