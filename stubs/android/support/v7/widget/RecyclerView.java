// Stand-in for the support library's android.support.v7.widget.RecyclerView (recyclerview-v7):
// a scrolling ViewGroup that creates a view holder for every adapter position, binds it, and lays the
// item views out as a vertical list or grid (rows of the layout manager's span count), rebinding on
// every notifyDataSetChanged. The view scrolls by drag and by the layout manager's scrollToPosition.
// Small lists only: every item view stays a child, none is recycled while scrolling.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

public class RecyclerView extends ViewGroup {
	public static final int NO_POSITION = -1;
	public static final long NO_ID = -1;

	private Adapter adapter;
	private LayoutManager layout;
	private final Recycler recycler = new Recycler();
	private final State state = new State();
	private final ArrayList<ItemDecoration> decorations = new ArrayList<>();
	private final ArrayList<ViewHolder> holders = new ArrayList<>();
	private boolean dirty = true;
	private boolean laidOut;
	private int contentHeight;
	private int pendingScrollPosition = NO_POSITION;
	private final int touchSlop;
	private boolean dragging;
	private int lastTouchY;

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	// ---- adapter and layout manager ----

	public void setAdapter(Adapter adapter) {
		swapAdapter(adapter, true);
	}

	/** Replaces the adapter; the current item views are always dropped. */
	public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
		if (this.adapter != null) {
			this.adapter.observers.remove(this);
		}
		removeAllItemViews();
		this.adapter = adapter;
		if (adapter != null) {
			adapter.observers.add(this);
		}
		markDirty();
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		if (layout != null) {
			if (isAttachedToWindow()) {
				layout.onDetachedFromWindow(this, recycler);
			}
			layout.recyclerView = null;
			removeAllItemViews();
		}
		layout = layoutManager;
		if (layout != null) {
			layout.recyclerView = this;
			if (isAttachedToWindow()) {
				layout.onAttachedToWindow(this);
			}
		}
		markDirty();
	}

	public LayoutManager getLayoutManager() {
		return layout;
	}

	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void addItemDecoration(ItemDecoration decor) {
		decorations.add(decor);
		markDirty();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (layout != null) {
			layout.onAttachedToWindow(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (layout != null) {
			layout.onDetachedFromWindow(this, recycler);
		}
	}

	void markDirty() {
		dirty = true;
		requestLayout();
		invalidate();
	}

	private void removeAllItemViews() {
		for (ViewHolder holder : holders) {
			holder.position = NO_POSITION;
		}
		holders.clear();
		removeAllViewsInLayout();
	}

	/** Binds a holder to every adapter position, creating the missing ones, and drops the rest. */
	@SuppressWarnings("unchecked")
	private void rebuild() {
		dirty = false;
		int count = (adapter == null || layout == null) ? 0 : adapter.getItemCount();
		while (holders.size() > count) {
			holders.remove(holders.size() - 1).position = NO_POSITION;
			removeViewsInLayout(holders.size(), 1);
		}
		for (int pos = 0; pos < count; pos++) {
			if (pos == holders.size()) {
				ViewHolder holder = adapter.onCreateViewHolder(this, 0);
				holders.add(holder);
				addViewInLayout(holder.itemView, pos, holder.itemView.getLayoutParams(), true);
			}
			ViewHolder holder = holders.get(pos);
			holder.position = pos;
			holder.itemId = adapter.getItemId(pos);
			adapter.onBindViewHolder(holder, pos);
		}
	}

	// ---- measuring and layout ----

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		if (dirty) {
			rebuild();
		}
		int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
				? getSuggestedMinimumWidth() : MeasureSpec.getSize(widthSpec);
		int content = measureItems(width - getPaddingLeft() - getPaddingRight())
				+ getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(Math.max(content, getSuggestedMinimumHeight()), heightSpec));
	}

	/** Measures the rows of items in the given width; returns the content height. */
	private int measureItems(int width) {
		int spans = layout == null ? 1 : Math.max(1, layout.spanCountForLayout());
		int y = 0;
		Rect tmp = new Rect();
		for (int rowStart = 0; rowStart < holders.size(); rowStart += spans) {
			int rowEnd = Math.min(rowStart + spans, holders.size());
			int rowHeight = 0;
			for (int i = rowStart; i < rowEnd; i++) {
				ViewHolder h = holders.get(i);
				h.left = width * (i - rowStart) / spans;
				h.top = y;
				Rect insets = h.decorInsets;
				insets.setEmpty();
				for (ItemDecoration decor : decorations) {
					tmp.setEmpty();
					decor.getItemOffsets(tmp, h.itemView, this, state);
					insets.left += tmp.left;
					insets.top += tmp.top;
					insets.right += tmp.right;
					insets.bottom += tmp.bottom;
				}
				View child = h.itemView;
				LayoutParams lp = child.getLayoutParams();
				child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width * (i - rowStart + 1) / spans
								- h.left, MeasureSpec.EXACTLY), insets.left + insets.right, lp.width),
						getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
								insets.top + insets.bottom, lp.height));
				rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + insets.top + insets.bottom);
			}
			for (int i = rowStart; i < rowEnd; i++) {
				holders.get(i).bottom = y + rowHeight;
			}
			y += rowHeight;
		}
		contentHeight = y;
		return y;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (dirty) {
			rebuild();
			measureItems(getWidth() - getPaddingLeft() - getPaddingRight());
		}
		for (ViewHolder h : holders) {
			View child = h.itemView;
			int cl = getPaddingLeft() + h.left + h.decorInsets.left;
			int ct = getPaddingTop() + h.top + h.decorInsets.top;
			child.layout(cl, ct, cl + child.getMeasuredWidth(), ct + child.getMeasuredHeight());
		}
		laidOut = true;
		int position = pendingScrollPosition;
		pendingScrollPosition = NO_POSITION;
		scrollTo(0, position >= 0 && position < holders.size() ? holders.get(position).top : getScrollY());
	}

	// ---- scrolling ----

	private int viewportHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	private int maxScrollY() {
		return Math.max(0, contentHeight - viewportHeight());
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(0, Math.max(0, Math.min(y, maxScrollY())));
	}

	/** Scrolls by the least amount that shows the item; before the first layout, to the item's top. */
	void scrollToItem(int position) {
		if (dirty || !laidOut || isLayoutRequested() || position < 0 || position >= holders.size()) {
			pendingScrollPosition = position;
			requestLayout();
			return;
		}
		ViewHolder h = holders.get(position);
		scrollTo(0, h.top < getScrollY() ? h.top : Math.max(getScrollY(), h.bottom - viewportHeight()));
	}

	/** Adapter position of the first item shown completely, or NO_POSITION. */
	int findFirstCompletelyVisible() {
		for (ViewHolder h : holders) {
			if (h.top >= getScrollY() && h.bottom <= getScrollY() + viewportHeight()) {
				return laidOut ? h.position : NO_POSITION;
			}
		}
		return NO_POSITION;
	}

	/** Follows a vertical drag once it passes the touch slop; returns whether one is on. */
	private boolean drag(MotionEvent e) {
		int y = (int) e.getY();
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastTouchY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragging) {
					scrollBy(0, lastTouchY - y);
					lastTouchY = y;
				} else if (Math.abs(y - lastTouchY) > touchSlop && maxScrollY() > 0) {
					dragging = true;
					lastTouchY = y;
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
		}
		return dragging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		return drag(e);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		drag(e);
		return maxScrollY() > 0 || super.onTouchEvent(e);
	}

	// ---- nested types ----

	/** Supplies and binds the item views. notifyDataSetChanged rebinds the list at the next layout. */
	public static abstract class Adapter<VH extends ViewHolder> {
		private final ArrayList<RecyclerView> observers = new ArrayList<>(1);

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public long getItemId(int position) {
			return NO_ID;
		}

		/** Ids come from getItemId, which answers NO_ID unless overridden. */
		public void setHasStableIds(boolean hasStableIds) {
		}

		public final void notifyDataSetChanged() {
			for (int i = observers.size() - 1; i >= 0; i--) {
				observers.get(i).markDirty();
			}
		}
	}

	/** Holds one item view and where it sits in the adapter. */
	public static abstract class ViewHolder {
		public final View itemView;
		int position = NO_POSITION;
		long itemId = NO_ID;
		int left, top, bottom;
		final Rect decorInsets = new Rect();

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		/** The position in the adapter, or NO_POSITION when the holder is not shown. */
		public final int getAdapterPosition() {
			return position;
		}

		public final long getItemId() {
			return itemId;
		}
	}

	/** Places the items: a vertical list of rows, with one item per row unless a subclass says otherwise. */
	public static abstract class LayoutManager {
		RecyclerView recyclerView;

		/** Called when the RecyclerView holding this layout manager is attached to a window. */
		public void onAttachedToWindow(RecyclerView view) {
		}

		/** Called when the RecyclerView holding this layout manager is detached from its window. */
		public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
		}

		int spanCountForLayout() {
			return 1;
		}
	}

	/** Passed to the layout manager's detach hook; this stand-in keeps no views for reuse. */
	public final class Recycler {
	}

	/** Passed to item decorations. */
	public static class State {
	}

	/** Adds space around item views. */
	public static abstract class ItemDecoration {
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
			outRect.set(0, 0, 0, 0);
		}
	}
}
