package com.valnedex.alan_songs_walker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file that asked for it (AUDIO_CACHE_FILENAME): marks
 * KEY as downloaded at PATH in that file's map (the registered one, else the one read from the
 * file) and writes the file. Answers with SAVED or ERROR carrying the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String BROADCAST = "com.valnedex.alan_songs_walker.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_update_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.KEY");
		String path = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.PATH");
		String result = "ERROR";
		if (filename != null && filename.length() > 0 && key != null && path != null) {
			try {
				File file = getFileStreamPath(filename);
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null) {
					map = file.exists() ? AudioCacheMap.read(file)
							: new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
				map.setPath(key, path);
				map.setCached(key, true);
				map.setState(key, CacheItem.State.DOWNLOADED);
				map.write(file);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent reply = new Intent(BROADCAST + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
