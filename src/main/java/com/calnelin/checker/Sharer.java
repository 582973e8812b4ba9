/*
 * Builds a plain-text send intent and opens it through the system chooser titled with the subject.
 * Per-package replacement bundles change only the text extra for the listed apps, so each
 * receiving app gets its own version of the message while all others get the long text.
 */
package com.calnelin.checker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shares the app through the system chooser: the long text by default, the short texts for
 * Twitter and SMS, and the bare link for Facebook, which ignores any other text.
 */
public class Sharer {
	private final Activity activity;
	private final String subject;
	private final String twitterText;
	private final String smsText;
	private final String text;
	private final String link;

	public Sharer(Activity activity, String subject, String twitterText, String smsText, String text, String link) {
		this.activity = activity;
		this.subject = subject;
		this.twitterText = twitterText;
		this.smsText = smsText;
		this.text = text;
		this.link = link;
	}

	public void share() {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The long text is the default that every app without a replacement entry receives.
		send.putExtra(Intent.EXTRA_TEXT, text);

		// Each key is a package name; when the user picks that package, the chooser merges its
		// bundle over the send intent's extras, so only EXTRA_TEXT changes and the subject stays.
		Bundle replacements = new Bundle();
		replacements.putBundle("com.twitter.android", textExtra(twitterText));
		replacements.putBundle("com.android.mms", textExtra(smsText));
		replacements.putBundle("com.facebook.katana", textExtra(link));

		Intent chooser = Intent.createChooser(send, subject);
		// The replacements must sit on the chooser intent, not on the send intent, for the chooser
		// to apply them.
		chooser.putExtra(Intent.EXTRA_REPLACEMENT_EXTRAS, replacements);
		activity.startActivity(chooser);
	}

	private static Bundle textExtra(String value) {
		Bundle extras = new Bundle();
		extras.putString(Intent.EXTRA_TEXT, value);
		return extras;
	}
}
