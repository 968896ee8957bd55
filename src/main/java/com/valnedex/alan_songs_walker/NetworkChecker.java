package com.valnedex.alan_songs_walker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's active network whether downloads may run. Its callers pass no Context:
 * AudioCacheService hands it the application context when it is created.
 */
public class NetworkChecker {
	private static Context appContext;

	static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	private static ConnectivityManager connectivity() {
		return appContext == null ? null
				: (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** True when a network is connected, so a download can start. */
	public static boolean isAvailable() {
		ConnectivityManager manager = connectivity();
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True once the cache service has set up the cache: cached copies are used whether a network is
	 * connected or not.
	 */
	public static boolean canUseCache() {
		return appContext != null;
	}

	/** Queued downloads start by themselves only on a connected network that isn't metered. */
	public static boolean canAutoDownload() {
		return isAvailable() && !connectivity().isActiveNetworkMetered();
	}
}
