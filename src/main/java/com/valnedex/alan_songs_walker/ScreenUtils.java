package com.valnedex.alan_songs_walker;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;

/**
 * Screen and theme lookups of the dashboard.
 */
public final class ScreenUtils {
	private ScreenUtils() {
	}

	/** The theme that the named class runs in: its own from the manifest, else the app's. */
	public static Resources.Theme getThemeForClass(Context context, String className) {
		int themeId = context.getApplicationInfo().theme;
		try {
			int own = context.getPackageManager().getActivityInfo(new ComponentName(
					context.getPackageName(), Navigator.fullClassName(className)), 0).getThemeResource();
			if (own != 0) {
				themeId = own;
			}
		} catch (PackageManager.NameNotFoundException notAnActivity) {
			// an action class runs in no theme of its own
		}
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeId, true);
		return theme;
	}

	/** The resource id that attr holds in theme, or 0. */
	public static int getAttributeResourceId(Resources.Theme theme, int attr) {
		TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
		int id = a.getResourceId(0, 0);
		a.recycle();
		return id;
	}

	/** Large screens (smallest width 600dp and more) fit the grid's columns to its width. */
	public static boolean useAdaptiveColumns(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** The screen's natural (portrait) width in pixels: its shorter side, in either orientation. */
	public static int getScreenWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
