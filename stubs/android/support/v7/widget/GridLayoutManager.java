// Stand-in for the support library's android.support.v7.widget.GridLayoutManager
// (recyclerview-v7): the RecyclerView's items in rows of getSpanCount() columns; an item takes as
// many columns as its SpanSizeLookup says. The constructor sets the span count through setSpanCount.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
	private int spanCount = -1;
	private SpanSizeLookup spanSizeLookup = new DefaultSpanSizeLookup();

	public GridLayoutManager(Context context, int spanCount) {
		super(context);
		setSpanCount(spanCount);
	}

	public void setSpanCount(int spanCount) {
		if (spanCount == this.spanCount) {
			return;
		}
		if (spanCount < 1) {
			throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
		}
		this.spanCount = spanCount;
		if (recyclerView != null) {
			recyclerView.markDirty();
		}
	}

	public int getSpanCount() {
		return spanCount;
	}

	public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
		this.spanSizeLookup = spanSizeLookup != null ? spanSizeLookup : new DefaultSpanSizeLookup();
		if (recyclerView != null) {
			recyclerView.markDirty();
		}
	}

	public SpanSizeLookup getSpanSizeLookup() {
		return spanSizeLookup;
	}

	@Override
	int spanCountForLayout() {
		return spanCount;
	}

	@Override
	int spanSizeForLayout(int position) {
		return spanSizeLookup.getSpanSize(position);
	}

	/** How many columns the item at an adapter position takes. */
	public static abstract class SpanSizeLookup {
		public abstract int getSpanSize(int position);
	}

	private static final class DefaultSpanSizeLookup extends SpanSizeLookup {
		@Override
		public int getSpanSize(int position) {
			return 1;
		}
	}
}
