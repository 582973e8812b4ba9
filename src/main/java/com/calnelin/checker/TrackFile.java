/*
 * Serializable record of one downloaded track, holding its title, file path and video id plus
 * display flags set by the list code; toString gives the title, or an empty string when the title
 * is null.
 */
package com.calnelin.checker;

import java.io.Serializable;

public class TrackFile implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public String title;
	public String path;
	public String videoId;
	public boolean isPlaying;
	public boolean isNew;
	public boolean isMissing;
	
	public TrackFile(final String newTitle, final String newPath, final String newVideoId) {
		this.title = newTitle;
		this.path = newPath;
		this.videoId = newVideoId;
	}
	
	@Override
	public String toString() {
		return title == null ? "" : title;
	}
}
