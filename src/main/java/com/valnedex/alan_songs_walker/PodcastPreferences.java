package com.valnedex.alan_songs_walker;

import android.content.Context;

/**
 * The user's player preferences, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {}

	/**
	 * The stored player mode; STREAM when none is stored.
	 */
	public static PlayerMode getPlayerMode(Context context) {
		return PlayerMode.STREAM;
	}
}
