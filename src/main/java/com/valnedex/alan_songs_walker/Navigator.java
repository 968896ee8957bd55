package com.valnedex.alan_songs_walker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Opens a dashboard entry by class name (short names are in this app's package): an activity
 * declared in the manifest is started; any other class is created and its runIntent(Context) run.
 */
public final class Navigator {
	private static final String TAG = "Navigator";

	private Navigator() {
	}

	static String fullClassName(String className) {
		return className.indexOf('.') < 0
				? Navigator.class.getPackage().getName() + "." + className : className;
	}

	/** Returns false when the class is neither a declared activity nor an action with runIntent. */
	public static boolean startActivity(Context context, String className) {
		String name = fullClassName(className);
		ComponentName component = new ComponentName(context.getPackageName(), name);
		try {
			context.getPackageManager().getActivityInfo(component, 0);
			context.startActivity(new Intent().setComponent(component));
			return true;
		} catch (PackageManager.NameNotFoundException notAnActivity) {
			try {
				Object action = Class.forName(name).newInstance();
				action.getClass().getMethod("runIntent", Context.class).invoke(action, context);
				return true;
			} catch (Exception e) {
				Log.w(TAG, "cannot open " + name, e);
				return false;
			}
		}
	}
}
