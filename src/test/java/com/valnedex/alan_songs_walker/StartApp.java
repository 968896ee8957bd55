package com.valnedex.alan_songs_walker;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host does (README): the manifest's launcher activity, then prints what its
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
				launcher.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(type, launcher).setup().get();
		System.out.println("launcher: " + type.getSimpleName() + "\ntitle: " + screen.getTitle());
		for (View card : StartTest.cards(screen.getWindow().getDecorView(), new ArrayList<View>())) {
			System.out.println("item: " + ((TextView) card.findViewById(R.id.item_title)).getText());
		}
	}
}
