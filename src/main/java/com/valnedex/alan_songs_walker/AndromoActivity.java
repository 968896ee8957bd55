package com.valnedex.alan_songs_walker;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toolbar;

import java.util.Arrays;

/**
 * Base of the app's screens: the subclass's layout, the framework toolbar as action bar, up
 * navigation to the dashboard, the window colour, the screen-view event and the delayed ad load.
 */
public abstract class AndromoActivity extends FragmentActivity {

	/** The toolbar of the layout (id toolbar), or null when the screen has none or disables it. */
	protected Toolbar toolbar;
	/** True when the window runs activity transitions (android:windowContentTransitions). */
	protected boolean transitionsEnabled;

	/**
	 * A screen can go up to its parent dashboard when the dashboard lists it among its classes.
	 */
	public static class ParentHelper {
		/** The style names the parent's look; this build has only the "material" dashboard. */
		public boolean isReachable(Context context, String style) {
			return context instanceof AndromoActivity && Arrays.asList(
					((AndromoActivity) context).getParentClassNamesArray()).contains(
					context.getClass().getSimpleName());
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's layout with setContentView(int). */
	protected abstract void setContentView();

	protected boolean isHiddenActivity() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		transitionsEnabled = getWindow().hasFeature(Window.FEATURE_CONTENT_TRANSITIONS);
		if (getHandleCustomWindowColor()) {
			TypedArray a = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
			getWindow().setStatusBarColor(a.getColor(0, getWindow().getStatusBarColor()));
			a.recycle();
		}
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setActionBar(toolbar);
				getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
		if (!isHiddenActivity()) {
			Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
		}
	}

	/** Once the subclass has built its views: the toolbar colours, then the ad after the first frame. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (toolbar != null) {
			onToolbarSwatchReady(-1, -1);
		}
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	/** A swatch or colour of -1 means none: the toolbar theme's colours apply. */
	protected void onToolbarSwatchReady(int swatchColor, int color) {
	}

	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** The subclass has filled the menu with its inflater; show says whether it is shown. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		return super.onCreateOptionsMenu(menu) && show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// A detail screen returns to its caller; any other goes up to the dashboard.
			if (!isDetailActivity()) {
				startActivity(Dashboard_000.createIntent(this));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
