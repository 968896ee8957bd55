package com.valnedex.alan_songs_walker;

import android.app.Service;

/**
 * AudioCacheService's binder: a ServiceBinder whose serviceRef holds the cache service.
 */
public class AudioCacheServiceBinder<T extends Service> extends ServiceBinder {
	public AudioCacheServiceBinder(T service) {
		super(service);
	}
}
