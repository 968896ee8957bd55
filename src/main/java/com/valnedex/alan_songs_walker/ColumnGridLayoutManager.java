/*
 * A GridLayoutManager that, once attached to a RecyclerView, replaces its span count with one
 * fitted to the view's width. computeSpanCount treats the stored spanCount as the requested count.
 * If the view has no width yet, it returns that count and registers a one-shot layout listener
 * that recomputes after layout. setSpanCount keeps the field in step, so each computed count
 * becomes the request for the next computation.
 */
package com.valnedex.alan_songs_walker;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

    protected int spanCount;
    /**
     * A weak reference, so the manager does not keep a detached view alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);

    /**
     * requestedSpanCount must be at least 1, since it divides the screen width. Example: view
     * 1200, screen 600 and request 2 give a target of 300. Counts 2, 3 and 4 give widths 600, 400
     * and 300 (deltas 300, 100, 0). Count 5 gives 240, whose delta of 60 exceeds 0, so the loop
     * stops and returns 4.
     */
    protected final int computeSpanCount(final int requestedSpanCount) {
        final RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return requestedSpanCount;
        }
        // A width of 0 means the view is not laid out yet; the listener redoes this computation
        // afterwards.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver()
                .addOnGlobalLayoutListener( new GlobalLayoutListener(recyclerView) );
            return requestedSpanCount;
        }
        final Context context = recyclerView.getContext();
        if (ScreenUtils.useAdaptiveColumns(context)) {
            final int recyclerViewWidth = recyclerView.getWidth();
            final int maxCardWidthPixels = ScreenUtils.getScreenWidth(context);
            final int targetCardWidth = maxCardWidthPixels / requestedSpanCount;

            // Try increasing span counts until the column width stops getting closer to the target
            final int maxSpanCountToTry = 9;
            int offset = 0;
            int computedSpanCount = requestedSpanCount; // default
            int deltaToProposedWidth = Integer.MAX_VALUE;
            int lastDeltaToProposedWidth = Integer.MAX_VALUE;
            // Tries at most 9 counts, from requestedSpanCount to requestedSpanCount+8.
            while (offset < maxSpanCountToTry) {
                final int proposedSpanCount = requestedSpanCount + offset;
                final int proposedCardWidth = recyclerViewWidth / proposedSpanCount;
                final int deltaFromMaxCardWidth = proposedCardWidth - targetCardWidth;
                if (Math.abs(deltaFromMaxCardWidth) < Math.abs(deltaToProposedWidth)) {
                    deltaToProposedWidth = deltaFromMaxCardWidth;
                    computedSpanCount = proposedSpanCount;
                } else if (Math.abs(deltaFromMaxCardWidth) > Math.abs(lastDeltaToProposedWidth)){
                    break;
                }
                lastDeltaToProposedWidth = deltaFromMaxCardWidth;
                offset++;
            }
            return computedSpanCount;
        }

        // Otherwise keep the requested span count
        return requestedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // The reference must be set before computing, because computeSpanCount reads it.
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // With no view held, later computations return the requested count unchanged.
        this.recyclerViewRef = new WeakReference<>(null);
    }

	@Override
    public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class GlobalLayoutListener implements
            ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public GlobalLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// The listener removes itself first so it runs only once; the older method name is
			// needed below API 16.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { 
	        	recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);	
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        	}
			((GridLayoutManager)this.recyclerView.getLayoutManager())
					.setSpanCount( computeSpanCount(spanCount) );
		}
	}

}
