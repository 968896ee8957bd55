/*
 * Handles each load request in turn on the IntentService's worker thread, so reading and parsing
 * the file stay off the caller's thread; the outcome comes back only as a local broadcast.
 */
package com.valnedex.alan_songs_walker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from app-private storage, registers its map with
 * AudioCacheService.registerCacheMap and answers with LOADED, FILE_NOT_FOUND or ERROR, echoing
 * the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_FILENAME = "com.valnedex.alan_songs_walker.extra.FILENAME";
	private static final String BROADCAST = "com.valnedex.alan_songs_walker.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// ERROR stays the answer for a missing or empty FILENAME and for a file that can't be read
		// or parsed, since AudioCacheMap.read turns bad JSON into IOException.
		String result = "ERROR";
		if (filename != null && filename.length() > 0) {
			File file = getFileStreamPath(filename);
			if (!file.exists()) {
				result = "FILE_NOT_FOUND";
			} else {
				try {
					AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(file));
					result = "LOADED";
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Intent reply = new Intent(BROADCAST + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Carrying every extra of the request lets the receiver tell which request this reply
		// answers.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
