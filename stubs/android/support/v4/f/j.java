// Stand-in for the support library's android.support.v4.util.Pair (support-compat), under the
// shrunk name android.support.v4.f.j that the dashboard calls: a(first, second) is Pair.create.
package android.support.v4.f;

public class j<F, S> {
	public final F first;
	public final S second;

	public j(F first, S second) {
		this.first = first;
		this.second = second;
	}

	/** create(first, second). */
	public static <A, B> j<A, B> a(A first, B second) {
		return new j<>(first, second);
	}
}
