package com.valnedex.alan_songs_walker;

/**
 * Receives the tags that {@link AssetMetadataTask} or {@link StreamInfoTask} read, on the main
 * thread. Null means the file's tags could not be read.
 */
public interface MetadataListener {

	void onMetadata(TrackMetadata metadata);
}
