package com.valnedex.alan_songs_walker;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file that asked for it (AUDIO_CACHE_FILENAME): marks
 * KEY as downloaded at PATH in that file's map (the registered one, else the one read from the
 * file) and writes the file. Answers with SAVED or ERROR carrying the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT). Like the saver it is started as a foreground service.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.KEY");
		String path = intent.getStringExtra("com.valnedex.alan_songs_walker.extra.PATH");
		String result = "ERROR";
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
		reply("com.valnedex.alan_songs_walker.AudioCacheUpdater.broadcast." + result, intent);
	}
}
