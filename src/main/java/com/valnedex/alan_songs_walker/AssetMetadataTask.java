package com.valnedex.alan_songs_walker;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled (asset) audio file and reports them to a {@link MetadataListener};
 * null when the file can't be read. The file descriptor is closed afterwards.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {

	private final MetadataListener listener;

	public AssetMetadataTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			release(retriever);
			return null;
		} finally {
			try {
				file.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		listener.onMetadata(metadata);
	}
}
