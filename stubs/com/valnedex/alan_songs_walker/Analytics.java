// Stand-in for the app's analytics service: it only logs each event.
package com.valnedex.alan_songs_walker;

import android.util.Log;

public final class Analytics {
	private static final String TAG = "Analytics";

	private Analytics() {
	}

	public static void logEvent(String category, String action, String label) {
		Log.i(TAG, "event: category=" + category + " action=" + action + " label=" + label);
	}
}
