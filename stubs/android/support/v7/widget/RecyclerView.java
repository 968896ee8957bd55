// Stand-in for the support library's android.support.v7.widget.RecyclerView (recyclerview-v7):
// a scrolling ViewGroup that creates a view holder for every adapter position, binds it, and lays the
// item views out as a vertical list or grid (rows of the layout manager's span count), rebinding on
// every adapter notification. Views are reused by view type when the data changes; the view itself
// scrolls (drag, fling, scrollToPosition). Small lists only: no view is recycled while scrolling.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {
	public static final int NO_POSITION = -1;
	public static final long NO_ID = -1;
	static final int INVALID_TYPE = -1;
	static final int INVALID_OFFSET = Integer.MIN_VALUE;

	private Adapter adapter;
	private LayoutManager layout;
	private final Recycler recycler = new Recycler();
	private final State state = new State();
	private final ArrayList<ItemDecoration> decorations = new ArrayList<>();
	private ArrayList<ViewHolder> holders = new ArrayList<>();
	private boolean hasFixedSize;
	private boolean dirty = true;
	private boolean laidOut;
	private int contentHeight;
	private int pendingScrollPosition = NO_POSITION;
	private int pendingScrollOffset = INVALID_OFFSET;

	private final OverScroller scroller;
	private VelocityTracker velocityTracker;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private boolean dragging;
	private int lastTouchY;
	private int activePointerId = MotionEvent.INVALID_POINTER_ID;

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new OverScroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		setFocusableInTouchMode(true);
	}

	// ---- adapter and layout manager ----

	public void setAdapter(Adapter adapter) {
		setAdapterInternal(adapter, true);
		recycler.clear();
	}

	/**
	 * Replaces the adapter. With removeAndRecycleExistingViews false the current item views are kept
	 * to be rebound by the new adapter (same view types); with true they are removed now and only
	 * reused later.
	 */
	public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
		setAdapterInternal(adapter, removeAndRecycleExistingViews);
	}

	private void setAdapterInternal(Adapter newAdapter, boolean removeViews) {
		if (adapter != null) {
			adapter.observers.remove(this);
		}
		if (removeViews || newAdapter == null) {
			removeAllItemViews();
		}
		adapter = newAdapter;
		if (adapter != null) {
			adapter.observers.add(this);
		}
		markDirty();
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		if (layoutManager == layout) {
			return;
		}
		stopScroll();
		if (layout != null) {
			if (isAttachedToWindow()) {
				layout.onDetachedFromWindow(this, recycler);
			}
			layout.recyclerView = null;
			removeAllItemViews();
		}
		if (layoutManager != null && layoutManager.recyclerView != null) {
			throw new IllegalArgumentException("LayoutManager " + layoutManager
					+ " is already attached to a RecyclerView: " + layoutManager.recyclerView);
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
		this.hasFixedSize = hasFixedSize;
	}

	public void addItemDecoration(ItemDecoration decor) {
		decorations.add(decor);
		markDirty();
	}

	/** The adapter position of a child item view, or NO_POSITION. */
	public int getChildAdapterPosition(View child) {
		for (ViewHolder holder : holders) {
			if (holder.itemView == child) {
				return holder.getAdapterPosition();
			}
		}
		return NO_POSITION;
	}

	public void scrollToPosition(int position) {
		if (layout != null) {
			layout.scrollToPosition(position);
		}
	}

	public void smoothScrollToPosition(int position) {
		if (layout != null) {
			layout.smoothScrollToPosition(this, state, position);
		}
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
		stopScroll();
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
			holder.unbind();
			recycler.addScrap(holder);
		}
		holders = new ArrayList<>();
		removeAllViewsInLayout();
		requestLayout();
	}

	/** Creates or reuses a holder for every adapter position, binds it and puts the views in order. */
	@SuppressWarnings("unchecked")
	private void rebuild() {
		dirty = false;
		int count = (adapter == null || layout == null) ? 0 : adapter.getItemCount();
		ArrayList<ViewHolder> old = holders;
		ViewHolder[] next = new ViewHolder[count];
		int[] types = new int[count];
		for (int pos = 0; pos < count; pos++) {
			types[pos] = adapter.getItemViewType(pos);
			if (pos < old.size() && old.get(pos).itemViewType == types[pos]) {
				next[pos] = old.get(pos);
				old.set(pos, null);
			}
		}
		for (ViewHolder holder : old) {
			if (holder != null) {
				removeViewInLayout(holder.itemView);
				holder.unbind();
				recycler.addScrap(holder);
			}
		}
		for (int pos = 0; pos < count; pos++) {
			ViewHolder holder = next[pos];
			if (holder == null) {
				holder = recycler.getScrap(types[pos]);
				if (holder == null) {
					holder = adapter.onCreateViewHolder(this, types[pos]);
					if (holder.itemView.getParent() != null) {
						throw new IllegalStateException("ViewHolder views must not be attached when"
								+ " created. Pass false to LayoutInflater.inflate's attachToRoot.");
					}
					holder.itemViewType = types[pos];
				}
				next[pos] = holder;
			}
			holder.position = pos;
			holder.itemId = adapter.hasStableIds() ? adapter.getItemId(pos) : NO_ID;
			holder.owner = this;
			adapter.onBindViewHolder(holder, pos);
		}
		holders = new ArrayList<>(count);
		for (int pos = 0; pos < count; pos++) {
			View view = next[pos].itemView;
			holders.add(next[pos]);
			if (getChildAt(pos) != view) {
				if (view.getParent() == this) {
					removeViewInLayout(view);
				}
				LayoutParams lp = view.getLayoutParams();
				if (lp == null) {
					lp = generateDefaultLayoutParams();
				} else if (!checkLayoutParams(lp)) {
					lp = generateLayoutParams(lp);
				}
				addViewInLayout(view, pos, lp, true);
			}
		}
		if (getChildCount() > count) {
			removeViewsInLayout(count, getChildCount() - count);
		}
	}

	// ---- measuring and layout ----

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		if (dirty) {
			rebuild();
		}
		int widthMode = MeasureSpec.getMode(widthSpec);
		int width = widthMode == MeasureSpec.UNSPECIFIED
				? getSuggestedMinimumWidth() : MeasureSpec.getSize(widthSpec);
		int padV = getPaddingTop() + getPaddingBottom();
		int content = layout == null ? 0 : measureItems(width - getPaddingLeft() - getPaddingRight(), heightSpec);
		int height;
		switch (MeasureSpec.getMode(heightSpec)) {
			case MeasureSpec.EXACTLY:
				height = MeasureSpec.getSize(heightSpec);
				break;
			case MeasureSpec.AT_MOST:
				height = Math.min(MeasureSpec.getSize(heightSpec), Math.max(content + padV, getSuggestedMinimumHeight()));
				break;
			default:
				height = Math.max(content + padV, getSuggestedMinimumHeight());
		}
		setMeasuredDimension(width, height);
	}

	/** Measures the rows of items in the given width; returns the content height. */
	private int measureItems(int width, int heightSpec) {
		int spans = Math.max(1, layout.spanCountForLayout());
		int parentHeight = Math.max(0, MeasureSpec.getSize(heightSpec) - getPaddingTop() - getPaddingBottom());
		int parentHeightMode = MeasureSpec.getMode(heightSpec);
		int n = holders.size();
		int y = 0;
		int i = 0;
		state.itemCount = n;
		while (i < n) {
			int rowStart = i;
			int used = 0;
			while (i < n) {
				int size = Math.min(Math.max(1, layout.spanSizeForLayout(i)), spans);
				if (used > 0 && used + size > spans) {
					break;
				}
				holders.get(i).spanIndex = used;
				holders.get(i).spanSize = size;
				used += size;
				i++;
			}
			int rowHeight = 0;
			for (int k = rowStart; k < i; k++) {
				ViewHolder h = holders.get(k);
				h.left = width * h.spanIndex / spans;
				h.right = width * (h.spanIndex + h.spanSize) / spans;
				Rect insets = h.decorInsets;
				insets.setEmpty();
				Rect tmp = new Rect();
				for (ItemDecoration decor : decorations) {
					tmp.setEmpty();
					decor.getItemOffsets(tmp, h.itemView, this, state);
					insets.left += tmp.left;
					insets.top += tmp.top;
					insets.right += tmp.right;
					insets.bottom += tmp.bottom;
				}
				View child = h.itemView;
				MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
				int hPad = insets.left + insets.right + lp.leftMargin + lp.rightMargin;
				int vPad = insets.top + insets.bottom + lp.topMargin + lp.bottomMargin;
				int wSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(h.right - h.left, MeasureSpec.EXACTLY),
						hPad, lp.width);
				int hSpec;
				if (lp.height >= 0) {
					hSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
				} else if (lp.height == LayoutParams.MATCH_PARENT && parentHeightMode != MeasureSpec.UNSPECIFIED) {
					hSpec = MeasureSpec.makeMeasureSpec(Math.max(0, parentHeight - vPad), parentHeightMode);
				} else {
					hSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				}
				child.measure(wSpec, hSpec);
				rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + vPad);
			}
			for (int k = rowStart; k < i; k++) {
				ViewHolder h = holders.get(k);
				View child = h.itemView;
				MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
				int vPad = h.decorInsets.top + h.decorInsets.bottom + lp.topMargin + lp.bottomMargin;
				if (spans > 1 && child.getMeasuredHeight() + vPad != rowHeight) {
					// a grid row's cells all take the row's height
					int hPad = h.decorInsets.left + h.decorInsets.right + lp.leftMargin + lp.rightMargin;
					child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(h.right - h.left,
									MeasureSpec.EXACTLY), hPad, lp.width),
							MeasureSpec.makeMeasureSpec(rowHeight - vPad, MeasureSpec.EXACTLY));
				}
				h.top = y;
				h.bottom = y + rowHeight;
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
			if (layout != null) {
				measureItems(getWidth() - getPaddingLeft() - getPaddingRight(),
						MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
			}
		}
		int left = getPaddingLeft();
		int top = getPaddingTop();
		for (ViewHolder h : holders) {
			View child = h.itemView;
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int cl = left + h.left + h.decorInsets.left + lp.leftMargin;
			int ct = top + h.top + h.decorInsets.top + lp.topMargin;
			child.layout(cl, ct, cl + child.getMeasuredWidth(), ct + child.getMeasuredHeight());
		}
		laidOut = true;
		if (pendingScrollPosition != NO_POSITION) {
			int position = pendingScrollPosition;
			int offset = pendingScrollOffset;
			pendingScrollPosition = NO_POSITION;
			pendingScrollOffset = INVALID_OFFSET;
			if (position >= 0 && position < holders.size()) {
				ViewHolder h = holders.get(position);
				scrollTo(0, offset == INVALID_OFFSET ? h.top : h.top - offset);
				return;
			}
		}
		scrollTo(0, getScrollY());
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		if (p instanceof MarginLayoutParams) {
			return new MarginLayoutParams((MarginLayoutParams) p);
		}
		return new MarginLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams;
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

	/** Scrolls so that the item shows: to offset from the top, or by the least amount if offset is INVALID_OFFSET. */
	void scrollToItem(int position, int offset, boolean smooth) {
		if (dirty || !laidOut || isLayoutRequested() || position < 0 || position >= holders.size()) {
			stopScroll();
			pendingScrollPosition = position;
			pendingScrollOffset = offset;
			requestLayout();
			return;
		}
		ViewHolder h = holders.get(position);
		int target;
		if (offset != INVALID_OFFSET) {
			target = h.top - offset;
		} else if (h.top < getScrollY()) {
			target = h.top;
		} else if (h.bottom > getScrollY() + viewportHeight()) {
			target = h.bottom - viewportHeight();
		} else {
			target = getScrollY();
		}
		target = Math.max(0, Math.min(target, maxScrollY()));
		if (smooth) {
			scroller.startScroll(0, getScrollY(), 0, target - getScrollY());
			postInvalidateOnAnimation();
		} else {
			stopScroll();
			scrollTo(0, target);
		}
	}

	/** Adapter position of the first item shown (completely, if asked), or NO_POSITION. */
	int findFirstVisible(boolean completely) {
		if (!laidOut) {
			return NO_POSITION;
		}
		int top = getScrollY();
		int bottom = top + viewportHeight();
		for (ViewHolder h : holders) {
			boolean visible = completely ? (h.top >= top && h.bottom <= bottom)
					: (h.bottom > top && h.top < bottom);
			if (visible) {
				return h.position;
			}
		}
		return NO_POSITION;
	}

	private void stopScroll() {
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(0, scroller.getCurrY());
			postInvalidateOnAnimation();
		}
	}

	@Override
	protected int computeVerticalScrollRange() {
		return Math.max(contentHeight, viewportHeight());
	}

	@Override
	protected int computeVerticalScrollOffset() {
		return getScrollY();
	}

	@Override
	protected int computeVerticalScrollExtent() {
		return viewportHeight();
	}

	@Override
	public boolean canScrollVertically(int direction) {
		return direction < 0 ? getScrollY() > 0 : getScrollY() < maxScrollY();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				activePointerId = e.getPointerId(0);
				lastTouchY = (int) e.getY();
				dragging = !scroller.isFinished();
				stopScroll();
				trackVelocity(e);
				break;
			case MotionEvent.ACTION_MOVE: {
				int index = e.findPointerIndex(activePointerId);
				if (index < 0) {
					break;
				}
				int y = (int) e.getY(index);
				trackVelocity(e);
				if (!dragging && Math.abs(y - lastTouchY) > touchSlop && maxScrollY() > 0) {
					startDrag(y);
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				endDrag();
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (maxScrollY() == 0 && !dragging) {
			return super.onTouchEvent(e);
		}
		trackVelocity(e);
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				stopScroll();
				activePointerId = e.getPointerId(0);
				lastTouchY = (int) e.getY();
				return true;
			case MotionEvent.ACTION_POINTER_DOWN: {
				int index = e.getActionIndex();
				activePointerId = e.getPointerId(index);
				lastTouchY = (int) e.getY(index);
				break;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				int index = e.getActionIndex();
				if (e.getPointerId(index) == activePointerId) {
					int other = index == 0 ? 1 : 0;
					activePointerId = e.getPointerId(other);
					lastTouchY = (int) e.getY(other);
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				int index = e.findPointerIndex(activePointerId);
				if (index < 0) {
					break;
				}
				int y = (int) e.getY(index);
				if (!dragging && Math.abs(y - lastTouchY) > touchSlop) {
					startDrag(y);
				} else if (dragging) {
					scrollBy(0, lastTouchY - y);
					lastTouchY = y;
				}
				break;
			}
			case MotionEvent.ACTION_UP:
				if (dragging && velocityTracker != null) {
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
					int velocity = (int) velocityTracker.getYVelocity(activePointerId);
					if (Math.abs(velocity) > minFlingVelocity) {
						scroller.fling(0, getScrollY(), 0, -velocity, 0, 0, 0, maxScrollY());
						postInvalidateOnAnimation();
					}
				}
				endDrag();
				break;
			case MotionEvent.ACTION_CANCEL:
				endDrag();
				break;
		}
		return true;
	}

	private void startDrag(int y) {
		dragging = true;
		lastTouchY = y;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private void endDrag() {
		dragging = false;
		activePointerId = MotionEvent.INVALID_POINTER_ID;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	private void trackVelocity(MotionEvent e) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(e);
	}

	// ---- nested types ----

	/** Supplies and binds the item views. Every notify call rebinds the list at the next layout. */
	public static abstract class Adapter<VH extends ViewHolder> {
		private final ArrayList<RecyclerView> observers = new ArrayList<>(1);
		private boolean hasStableIds;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public int getItemViewType(int position) {
			return 0;
		}

		public long getItemId(int position) {
			return NO_ID;
		}

		public void setHasStableIds(boolean hasStableIds) {
			this.hasStableIds = hasStableIds;
		}

		public final boolean hasStableIds() {
			return hasStableIds;
		}

		public final void notifyDataSetChanged() {
			notifyObservers();
		}

		public final void notifyItemChanged(int position) {
			notifyObservers();
		}

		public final void notifyItemRangeChanged(int positionStart, int itemCount) {
			notifyObservers();
		}

		public final void notifyItemInserted(int position) {
			notifyObservers();
		}

		public final void notifyItemRemoved(int position) {
			notifyObservers();
		}

		private void notifyObservers() {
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
		int itemViewType = INVALID_TYPE;
		RecyclerView owner;
		int left, top, right, bottom;
		int spanIndex, spanSize;
		final Rect decorInsets = new Rect();

		public ViewHolder(View itemView) {
			if (itemView == null) {
				throw new IllegalArgumentException("itemView may not be null");
			}
			this.itemView = itemView;
		}

		/** The position in the adapter, or NO_POSITION when the holder is not shown. */
		public final int getAdapterPosition() {
			return owner == null ? NO_POSITION : position;
		}

		public final int getLayoutPosition() {
			return position;
		}

		public final long getItemId() {
			return itemId;
		}

		void unbind() {
			owner = null;
			position = NO_POSITION;
			itemId = NO_ID;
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

		public void scrollToPosition(int position) {
		}

		public void smoothScrollToPosition(RecyclerView recyclerView, State state, int position) {
		}

		int spanCountForLayout() {
			return 1;
		}

		int spanSizeForLayout(int position) {
			return 1;
		}
	}

	/** Keeps the item views that left the list, by view type, for reuse. */
	public final class Recycler {
		private static final int MAX_SCRAP = 5;
		private final SparseArray<ArrayList<ViewHolder>> scrap = new SparseArray<>();

		void addScrap(ViewHolder holder) {
			ArrayList<ViewHolder> list = scrap.get(holder.itemViewType);
			if (list == null) {
				list = new ArrayList<>();
				scrap.put(holder.itemViewType, list);
			}
			if (list.size() < MAX_SCRAP) {
				list.add(holder);
			}
		}

		ViewHolder getScrap(int viewType) {
			List<ViewHolder> list = scrap.get(viewType);
			return list == null || list.isEmpty() ? null : list.remove(list.size() - 1);
		}

		void clear() {
			scrap.clear();
		}
	}

	/** What the list holds at the current layout. */
	public static class State {
		int itemCount;

		public int getItemCount() {
			return itemCount;
		}
	}

	/** Adds space around item views. */
	public static abstract class ItemDecoration {
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
			outRect.set(0, 0, 0, 0);
		}
	}
}
