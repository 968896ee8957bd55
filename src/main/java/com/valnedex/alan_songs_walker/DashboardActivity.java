package com.valnedex.alan_songs_walker;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A dashboard screen: a grid (or, for another layout style, a list) of the subclass's items in
 * R.id.dashboard_grid, with the spacing, background, ad and share action its hooks ask for.
 */
public abstract class DashboardActivity extends AndromoActivity {
	protected static final int LAYOUT_STYLE_GRID = 0;
	protected static final int DECORATION_SPACING = 1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	protected abstract DashboardAdapter createAdapter();

	protected abstract int getBackgroundImageDrawableId();

	protected abstract boolean getBackgroundImageEnabled();

	/** In dp, for DECORATION_SPACING: the gap around each item. */
	protected abstract float getDecorationSize();

	protected abstract int getDecorationType();

	protected abstract int getLayoutColumns();

	/** True: as many columns of at least getLayoutMinSpanSize() dp as fit the screen. */
	protected abstract boolean getLayoutMatchNaturalSpanSize();

	/** In dp; 0 means no largest column width. */
	protected abstract float getLayoutMaxSpanSize();

	protected abstract int getLayoutMaxSpansLandscape();

	protected abstract int getLayoutMaxSpansPortrait();

	/** In dp; 0 means no smallest column width. */
	protected abstract float getLayoutMinSpanSize();

	protected abstract int getLayoutMinSpans();

	protected abstract int getLayoutStyle();

	protected abstract boolean getShowAdsOnDashboard();

	protected boolean isRootDashboard() {
		return false;
	}

	protected boolean isShareActionEnabled() {
		return false;
	}

	/** The grid's span count from the layout hooks, within getLayoutMinSpans() and the orientation's maximum. */
	protected int getSpanCount() {
		Configuration config = getResources().getConfiguration();
		int max = config.orientation == Configuration.ORIENTATION_LANDSCAPE
				? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
		int spans = getLayoutColumns();
		if (getLayoutMatchNaturalSpanSize()) {
			if (getLayoutMinSpanSize() > 0) {
				spans = (int) (config.screenWidthDp / getLayoutMinSpanSize());
			}
			if (getLayoutMaxSpanSize() > 0) {
				spans = Math.max(spans, (int) Math.ceil(config.screenWidthDp / getLayoutMaxSpanSize()));
			}
		}
		return Math.max(getLayoutMinSpans(), Math.min(spans, max));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		recyclerView = (RecyclerView) findViewById(R.id.dashboard_grid);
		if (getLayoutStyle() == LAYOUT_STYLE_GRID) {
			layoutManager = new ColumnGridLayoutManager(this, getSpanCount());
		} else {
			layoutManager = new LinearLayoutManager(this);
		}
		recyclerView.setLayoutManager(layoutManager);
		if (getDecorationType() == DECORATION_SPACING) {
			// half the gap around the grid and around each item: the full gap between items
			final int half = (int) (getDecorationSize() * getResources().getDisplayMetrics().density / 2);
			recyclerView.setPadding(half, half, half, half);
			recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
				@Override
				public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
					outRect.set(half, half, half, half);
				}
			});
		}
		if (getBackgroundImageEnabled() && getBackgroundImageDrawableId() != 0) {
			recyclerView.setBackgroundResource(getBackgroundImageDrawableId());
		}
		recyclerView.setAdapter(createAdapter());
		if (ListState.restoreScroll) {
			layoutManager.scrollToPosition(ListState.scrollPosition);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ListState.scrollPosition = Math.max(0, layoutManager.findFirstCompletelyVisibleItemPosition());
		ListState.restoreScroll = true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		if (getShowAdsOnDashboard()) {
			AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (isShareActionEnabled()) {
			menu.add(Menu.NONE, R.id.dashboard_share, Menu.NONE, R.string.audio_context_menu_share)
					.setIcon(android.R.drawable.ic_menu_share)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	/** The share action sends the app's name and store address as text. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.dashboard_share) {
			Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
					.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name)
							+ " market://" + getString(R.string.Market318823_sublink));
			startActivity(Intent.createChooser(send, item.getTitle()));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
