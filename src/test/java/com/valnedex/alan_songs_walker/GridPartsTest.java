package com.valnedex.alan_songs_walker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The dashboard grid's columns adapt on a large screen; the grid lets go of its adapter when it leaves. */
@RunWith(RobolectricTestRunner.class)
public class GridPartsTest {

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
	public void largeLandscapeDashboardFitsColumnsToThePortraitWidthShare() {
		// the dashboard asks for its landscape maximum, 5; columns near 800 / 5 = 160 px wide fit 8
		// across the 1280 px grid
		RecyclerView grid = StartTest.launch().recyclerView;
		assertEquals(8, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
	}

	@Test
	public void detachedGridDropsItsAdapter() {
		RecyclerView grid = StartTest.launch().recyclerView;
		assertNotNull(grid.getAdapter());
		((ViewGroup) grid.getParent()).removeView(grid);
		assertNull(grid.getAdapter());
	}
}
