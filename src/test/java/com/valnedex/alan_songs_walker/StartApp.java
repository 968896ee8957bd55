package com.valnedex.alan_songs_walker;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host does (README): the manifest's launcher activity, then prints what its
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		Dashboard_000 screen = StartTest.launch();
		System.out.println("launcher: " + screen.getClass().getSimpleName() + "\ntitle: " + screen.getTitle());
		ViewGroup cards = screen.recyclerView;
		for (int i = 0; i < cards.getChildCount(); i++) {
			System.out.println("item: " + ((TextView) cards.getChildAt(i).findViewById(R.id.item_title)).getText());
		}
	}
}
