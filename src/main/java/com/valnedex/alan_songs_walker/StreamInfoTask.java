package com.valnedex.alan_songs_walker;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file (not a live stream) from its address and reports them to a
 * {@link MetadataListener}; null when the file can't be read.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackMetadata> {

	private final MetadataListener listener;

	public StreamInfoTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			release(retriever);
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		listener.onMetadata(metadata);
	}
}
