// Stand-in for the support library's android.support.v4.view.MenuItemCompat (support-compat), under
// the shrunk name g that the screens call: b expands the menu item's collapsible action view (the
// refresh item's spinner) and a collapses it again, on the framework's MenuItem calls. The menu item
// holds the spinner itself, e.g. android:actionViewClass="android.widget.ProgressBar" with
// android:showAsAction="...|collapseActionView".
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
	private g() {
	}

	/** expandActionView(MenuItem). */
	public static boolean b(MenuItem item) {
		return item.expandActionView();
	}

	/** collapseActionView(MenuItem). */
	public static boolean a(MenuItem item) {
		return item.collapseActionView();
	}
}
