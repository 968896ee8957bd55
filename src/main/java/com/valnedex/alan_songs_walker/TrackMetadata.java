package com.valnedex.alan_songs_walker;

/**
 * Tags read from an audio file. A tag the file lacks is null.
 */
public class TrackMetadata {

	public String title;
	public String album;
	public String artist;
	public String year;
}
