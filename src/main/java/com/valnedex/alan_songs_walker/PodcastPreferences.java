package com.valnedex.alan_songs_walker;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player preferences, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {

	static final String KEY_PLAYER_MODE = "player_mode";

	private PodcastPreferences() {}

	/**
	 * The stored player mode; STREAM when none is stored.
	 */
	public static PlayerMode getPlayerMode(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_MODE, PlayerMode.STREAM.name());
		return PlayerMode.valueOf(name);
	}
}
