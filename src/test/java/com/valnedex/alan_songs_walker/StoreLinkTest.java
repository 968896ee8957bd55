/*
 * Checks which address Market318823 opens: the market link when an app resolves it, otherwise the
 * web page, and how the web address is built from a sublink. open swaps in a Resources whose
 * getString returns the sublink for any id. That Resources is reached only through the application
 * context of a wrapper around the activity, and open then reads the next started activity.
 */
package com.valnedex.alan_songs_walker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Market318823 opens the store page, or its web address when no store is installed. */
@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
	/**
	 * One activity per test instance; started intents are read from its shadow.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private void installStore(String uri) {
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "store.example";
		store.activityInfo.name = "store.example.Store";
		// Registers a resolver for exactly this VIEW intent, so only a store link with this URI
		// counts as handled.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), store);
	}

	/** Runs Market318823 with sublink as its Market318823_sublink; returns the address opened. */
	private String open(final String sublink) {
		final Resources res = new Resources(activity.getAssets(),
				activity.getResources().getDisplayMetrics(), activity.getResources().getConfiguration()) {
			@Override
			public String getString(int id) {
				return sublink;
			}
		};
		new Market318823().runIntent(new ContextWrapper(activity) {
			@Override
			public Context getApplicationContext() {
				return new ContextWrapper(activity) {
					@Override
					public Resources getResources() {
						return res;
					}
				};
			}
		});
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		return opened.getDataString();
	}

	@Test
	public void opensTheStoreOrElseTheWebPage() {
		// Before installStore nothing handles the market link, so the web address is opened.
		new Market318823().runIntent(activity);
		assertEquals("http://play.google.com/store/apps/details?id=com.valnedex.alan_songs_walker",
				shadowOf(activity).getNextStartedActivity().getDataString());
		installStore("market://details?id=com.valnedex.alan_songs_walker");
		new Market318823().runIntent(activity);
		assertEquals("market://details?id=com.valnedex.alan_songs_walker",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void webAddressFollowsTheLinkForm() {
		// Each form maps differently: developer gets http and apps/, dev gets https and apps/, and
		// search drops apps/.
		assertEquals("http://play.google.com/store/apps/developer?id=Maker", open("developer?id=Maker"));
		assertEquals("https://play.google.com/store/apps/dev?id=123", open("dev?id=123"));
		assertEquals("http://play.google.com/store/search?q=walk", open("search?q=walk"));
	}
}
