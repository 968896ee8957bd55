// Stand-in for the support library's android.support.v4.util.Pair (support-compat), under the
// shrunk name android.support.v4.f.j that the dashboard calls: the framework's android.util.Pair,
// with a(first, second) as Pair.create.
package android.support.v4.f;

import android.util.Pair;

public class j<F, S> extends Pair<F, S> {
	public j(F first, S second) {
		super(first, second);
	}

	/** create(first, second). */
	public static <A, B> j<A, B> a(A first, B second) {
		return new j<>(first, second);
	}
}
