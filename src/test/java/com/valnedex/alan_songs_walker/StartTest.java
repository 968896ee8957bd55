/*
 * Launches the dashboard the way the launcher does and checks its title, its three cards, what
 * tapping each does and the grid's column count. launch is shared with other tests; it first
 * asserts that the package's launch intent names Dashboard_000. ListState.restoreScroll is static
 * and set true before taps, so a test can see whether a tap cleared it.
 */
package com.valnedex.alan_songs_walker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The launcher dashboard, its grid and its taps. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	static Dashboard_000 launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(Dashboard_000.class.getName(), launcher.getComponent().getClassName());
		// setup runs the activity through create, start and resume, so the grid has laid out its
		// children before they are counted.
		return Robolectric.buildActivity(Dashboard_000.class, launcher).setup().get();
	}

	@Test
	public void launcherShowsSectionsAndTapOpensTheClassAtThatIndex() {
		Dashboard_000 dashboard = launch();
		assertEquals("Pocket Player", dashboard.toolbar.getTitle().toString());
		ViewGroup cards = dashboard.recyclerView;
		String[] titles = {"Walking Songs", "More Songs", "Rate This App"};
		assertEquals(3, cards.getChildCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], ((TextView) cards.getChildAt(i).findViewById(R.id.item_title)).getText());
		}
		ListState.restoreScroll = true;
		cards.getChildAt(1).performClick();
		assertEquals("com.valnedex.alan_songs_walker.Audio553531",
				shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		assertEquals(false, ListState.restoreScroll);
		// the third entry is not an activity: Market318823 is created and opens the store
		cards.getChildAt(2).performClick();
		assertTrue(shadowOf(dashboard).getNextStartedActivity().getData().toString()
				.endsWith("details?id=com.valnedex.alan_songs_walker"));
	}

	@Test
	public void tapPastTheEndOfTheListDoesNothing() {
		Dashboard_000 dashboard = launch();
		ListState.restoreScroll = true;
		// Position 3 is one past the three cards: no activity starts and restoreScroll stays true.
		dashboard.onItemClick(null, 3, 3, null);
		assertNull(shadowOf(dashboard).getNextStartedActivity());
		assertTrue(ListState.restoreScroll);
	}

	@Test
	@Config(qualifiers = "w900dp-h500dp-land")
	public void wideLandscapeTakesTheLandscapeMaximum() {
		// A screen 900 dp wide in landscape gets the cap of 5 columns, whereas the 1280 dp mdpi
		// screen in GridPartsTest gets 8.
		assertEquals(5, ((GridLayoutManager) launch().recyclerView.getLayoutManager()).getSpanCount());
	}
}
