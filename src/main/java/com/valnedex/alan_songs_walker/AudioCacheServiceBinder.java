package com.valnedex.alan_songs_walker;

/**
 * AudioCacheService's binder: a ServiceBinder whose serviceRef holds the cache service.
 */
public class AudioCacheServiceBinder<T> extends ServiceBinder<T> {
	public AudioCacheServiceBinder(T service) {
		super(service);
	}
}
