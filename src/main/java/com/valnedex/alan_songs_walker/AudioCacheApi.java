/*
 * Declares three kinds of calls: setters for one track's state, progress and flag, queries about
 * whether and where a track is stored, and calls that download, cancel or delete copies.
 */
package com.valnedex.alan_songs_walker;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to the screens that bind it. Keys are the tracks' remote addresses.
 */
public interface AudioCacheApi {
	interface CacheStatusListener {
		/**
		 * AudioCacheMap calls this only when an entry's state actually changes, from the thread
		 * that changed it.
		 */
		void onStatusChanged(String key, CacheItem.State state);
	}

	void setItemState(String originalUrl, CacheItem.State state);

	void setItemProgress(String originalUrl, int progress);

	void setItemProgressAndState(String originalUrl, int progress, CacheItem.State state);

	void setItemFlag(String originalUrl, boolean flag);

	void setCurrentFilename(String filename);

	CacheItem getCacheItem(String originalUrl);

	boolean isTracked(String originalUrl);

	boolean hasCachedFile(String originalUrl);

	void cancelDownload(String originalUrl);

	boolean download(String originalUrl);

	boolean requestDownload(String originalUrl, boolean overwrite, boolean autoplay,
			PendingIntent autoplayPendingIntent);

	boolean deleteCachedFile(String originalUrl);

	String getCachePath(String fromUri);

	String getCacheFileName(String fromUri);

	void mergeAndDelete(String oldFilename);
}
