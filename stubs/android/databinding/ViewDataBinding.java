// Stand-in for the data-binding runtime's android.databinding.ViewDataBinding: the base of a
// generated binding class, holding the root view of its layout.
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
	private final View root;

	protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
		this.root = root;
	}

	public View getRoot() {
		return root;
	}
}
