// Stand-in for the app's ad service: it shows no ads and only logs the calls.
package com.valnedex.alan_songs_walker;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

public final class AdBannerLoader {
	private static final String TAG = "AdBannerLoader";

	private AdBannerLoader() {
	}

	public static void loadBanner(Activity activity, LinearLayout adLayout) {
		Log.i(TAG, "banner requested by " + activity.getClass().getSimpleName()
				+ (adLayout == null ? " (no ad layout)" : ""));
	}

	public static void reset() {
		Log.i(TAG, "banner state reset");
	}
}
