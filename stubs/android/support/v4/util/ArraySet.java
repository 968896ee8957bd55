// Stand-in for the support library's android.support.v4.util.ArraySet (support-compat):
// a memory-light Set, delegating to the framework's android.util.ArraySet.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

public final class ArraySet<E> extends AbstractSet<E> {
	/**
	 * Framework ArraySet needs API 23; the support class runs on older releases.
	 */
	private final android.util.ArraySet<E> set = new android.util.ArraySet<>();

	public ArraySet() {
	}

	@Override
	public boolean add(E value) {
		return set.add(value);
	}

	@Override
	public boolean remove(Object value) {
		return set.remove(value);
	}

	@Override
	public boolean contains(Object value) {
		return set.contains(value);
	}

	@Override
	public void clear() {
		set.clear();
	}

	@Override
	public int size() {
		return set.size();
	}

	@Override
	public Iterator<E> iterator() {
		return set.iterator();
	}
}
