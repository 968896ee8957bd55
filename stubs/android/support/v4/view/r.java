// Stand-in for the support library's android.support.v4.view.ViewCompat (support-compat), under the
// shrunk name r that the dashboard calls: a(View, String) is setTransitionName.
package android.support.v4.view;

import android.view.View;

public final class r {
	private r() {
	}

	/** setTransitionName(View, String). */
	public static void a(View view, String transitionName) {
		view.setTransitionName(transitionName);
	}
}
