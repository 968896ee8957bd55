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
		String filename = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.FILENAME");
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
		reply("com.valnedex.alan_songs_walker.AudioCacheSaver.broadcast." + result, intent);
	}

	/** Answers with the action, carrying the request's extras. */
	void reply(String action, Intent request) {
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
