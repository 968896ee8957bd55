// Stand-in for the support library's android.support.v4.app.ActivityCompat (support-compat):
// the runtime-permission calls that the app makes, on the framework's Activity calls.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
	protected ActivityCompat() {
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return activity.shouldShowRequestPermissionRationale(permission);
	}
}
