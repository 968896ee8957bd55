package com.valnedex.alan_songs_walker;

import android.content.Context;

/**
 * The app's label, which the audio screens share when there is no track to describe.
 */
public final class AppInfo {

	private AppInfo() {}

	/**
	 * The string resource id of the app's label from the manifest; 0 when the label is not a resource.
	 */
	public static int getLabelRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The label string for the resource id from {@link #getLabelRes(Context)}. */
	public static String getLabel(Context context, int labelRes) {
		return context.getString(labelRes);
	}
}
