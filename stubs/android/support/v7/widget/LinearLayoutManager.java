// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager
// (recyclerview-v7): a vertical list of the RecyclerView's items, with the scroll calls the screens use.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
	public LinearLayoutManager(Context context) {
	}

	/** Scrolls by the least amount that shows the item (to its top before the first layout). */
	public void scrollToPosition(int position) {
		if (recyclerView != null) {
			recyclerView.scrollToItem(position);
		}
	}

	public int findFirstCompletelyVisibleItemPosition() {
		return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.findFirstCompletelyVisible();
	}
}
