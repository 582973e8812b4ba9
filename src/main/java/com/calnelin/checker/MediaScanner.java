/*
 * Asks the system media scanner, from the constructor alone, to index one file as audio/mpeg; no
 * callback is given, so the caller never learns when indexing ends.
 */
package com.calnelin.checker;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Adds the given file to the media store, so music players list it.
 */
public class MediaScanner {

	public MediaScanner(Context context, File file) {
		MediaScannerConnection.scanFile(context, new String[] {file.getAbsolutePath()}, new String[] {"audio/mpeg"}, null);
	}
}
