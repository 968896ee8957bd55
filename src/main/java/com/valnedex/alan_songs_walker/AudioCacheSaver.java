package com.valnedex.alan_songs_walker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that app-private
 * file and answers with SAVED, CANCELLED (no map to save) or ERROR, with FILENAME. It is started
 * as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "com.valnedex.alan_songs_walker.extra.FILENAME";
	private static final String BROADCAST = "com.valnedex.alan_songs_walker.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "CANCELLED";
		if (map != null) {
			try {
				map.write(getFileStreamPath(filename));
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent reply = new Intent(BROADCAST + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
