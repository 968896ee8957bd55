package com.valnedex.alan_songs_walker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 13: the grid's columns follow its width; the grid lets go of its adapter when it leaves. */
@RunWith(RobolectricTestRunner.class)
public class GridPartsTest {

	/** The span count that a ColumnGridLayoutManager asked for 2 spans picks in a view 1600 px wide. */
	private int spansAt1600() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout frame = new FrameLayout(activity);
		activity.setContentView(frame);
		RecyclerView grid = new DetachingRecyclerView(activity);
		frame.addView(grid, new FrameLayout.LayoutParams(1600, 100));
		frame.measure(0, 0);
		frame.layout(0, 0, 1600, 100);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		grid.setLayoutManager(manager);
		return manager.getSpanCount();
	}

	@Test
	@Config(qualifiers = "w1080dp-h1920dp-mdpi")
	public void largeScreenFitsColumnsToTheScreenWidthShare() {
		// columns near 1080 / 2 = 540 px wide: 1600 / 3 = 533
		assertEquals(3, spansAt1600());
	}

	@Test
	public void phoneKeepsTheRequestedSpans() {
		assertEquals(2, spansAt1600());
	}

	@Test
	public void detachedGridDropsItsAdapter() {
		RecyclerView grid = StartTest.launch().recyclerView;
		assertNotNull(grid.getAdapter());
		((ViewGroup) grid.getParent()).removeView(grid);
		assertNull(grid.getAdapter());
	}
}
