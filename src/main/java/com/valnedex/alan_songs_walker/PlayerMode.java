package com.valnedex.alan_songs_walker;

/**
 * How the audio screens play their tracks. Streaming is the only mode.
 */
public enum PlayerMode {
	STREAM
}
