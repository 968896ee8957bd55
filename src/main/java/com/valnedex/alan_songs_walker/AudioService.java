package com.valnedex.alan_songs_walker;

// Placeholder: only the static playlist hooks that the playlist managers call; the service itself
// (issue 4) replaces this file.
public class AudioService {

	static void onPlaylistLoaded(Playlist playlist) {
		// nothing yet
	}

	static void onPlaylistExpanded(Playlist playlist) {
		// nothing yet
	}
}
