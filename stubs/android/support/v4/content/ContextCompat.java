// Stand-in for the support library's android.support.v4.content.ContextCompat (support-compat):
// the calls that the app makes, on the framework's own Context calls.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

public class ContextCompat {
	protected ContextCompat() {
	}

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}

	public static void startForegroundService(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}
}
