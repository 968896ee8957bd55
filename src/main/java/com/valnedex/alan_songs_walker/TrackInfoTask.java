package com.valnedex.alan_songs_walker;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common type of the track-info lookups ({@link AssetMetadataTask}, {@link StreamInfoTask},
 * {@link TrackLookupTask}): each runs off the main thread and reports on it, and the screen keeps
 * the running one to cancel it. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * Reads the tags of the retriever's data source, then releases the retriever.
	 */
	static TrackMetadata readTags(MediaMetadataRetriever retriever) {
		try {
			TrackMetadata metadata = new TrackMetadata();
			metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return metadata;
		} finally {
			release(retriever);
		}
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// nothing left to free
		}
	}
}
