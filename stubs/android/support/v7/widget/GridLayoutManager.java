// Stand-in for the support library's android.support.v7.widget.GridLayoutManager
// (recyclerview-v7): the RecyclerView's items in rows of getSpanCount() columns, one item a column.
// The constructor sets the span count through setSpanCount.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
	private int spanCount;

	public GridLayoutManager(Context context, int spanCount) {
		super(context);
		setSpanCount(spanCount);
	}

	public void setSpanCount(int spanCount) {
		if (spanCount != this.spanCount && recyclerView != null) {
			recyclerView.markDirty();
		}
		this.spanCount = spanCount;
	}

	public int getSpanCount() {
		return spanCount;
	}

	@Override
	int spanCountForLayout() {
		return spanCount;
	}
}
