// Stand-in for the support library's android.support.v4.app.FragmentActivity (support-fragment):
// an Activity whose custom non-configuration instance is kept across a configuration change
// through the framework's onRetainNonConfigurationInstance.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	/** Override to keep an object across a configuration change; null keeps nothing. */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}
}
