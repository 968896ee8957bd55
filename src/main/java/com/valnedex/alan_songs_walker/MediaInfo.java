package com.valnedex.alan_songs_walker;

/**
 * The status a live stream's server reports: online or not, listener counts, bitrate and the title
 * of the song on air. {@link #empty()} stands for "no status", and is compared by identity.
 */
public class MediaInfo {

	private static final MediaInfo EMPTY = new MediaInfo();

	/** Non-zero when the stream is online. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String songTitle = "";

	public static MediaInfo empty() {
		return EMPTY;
	}

	/** The song on air; "" when the server names none. */
	public String getSongTitle() {
		return songTitle;
	}
}
