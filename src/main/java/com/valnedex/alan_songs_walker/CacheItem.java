package com.valnedex.alan_songs_walker;

/**
 * One entry of an AudioCacheMap: the cache state of a remote track and, once it is downloaded, the
 * file that holds its cached copy.
 */
public class CacheItem {
	/**
	 * One enum for the download states that AudioCacheService sets and the player states that the
	 * screens set.
	 */
	public enum State {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
		PLAYING, STREAMING, STOPPED, PAUSED
	}

	public State state = State.NONE;
	/** True while the cached copy at path is complete. */
	public boolean downloaded;
	/** The name of the cached file inside the cache directory. */
	public String filename;
	public String path;
	/** The stored progress (resume position); 0 starts from the beginning. */
	public int progress;

	/** A fresh entry that tracks nothing. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
