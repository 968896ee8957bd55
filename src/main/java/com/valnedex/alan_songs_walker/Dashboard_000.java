/*
 * Configures one dashboard screen on top of DashboardActivity. Most overrides return fixed layout,
 * decoration, ad, toolbar and analytics settings for the base class to read. The cards are backed
 * by the activity_000 string arrays, which pair titles with target class names by index. A click
 * maps the card's adapter position to a class name in that array. When transitions are on, it then
 * gives the card's views transition names that depend on the target screen's app bar layout, and
 * finally asks Navigator to start that screen.
 */
package com.valnedex.alan_songs_walker;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnedex.alan_songs_walker.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements
		ItemClickListener, DashboardHost {

	/**
	 * Constant true, so isParentReachable below always returns false without consulting
	 * parentChecker.
	 */
	private static final boolean rootDashboard = true;
	/**
	 * Static, so one instance is shared by every Dashboard_000 once getItemBindingUtils has
	 * created it.
	 */
	private static ItemBindingUtils itemBindingUtils;
	private boolean enabled = true;
	private boolean active = true;

	private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP makes an existing instance of this dashboard in the task come
	 * forward, with the activities above it closed, instead of a second copy being stacked.
	 */
	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, Dashboard_000.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	/**
	 * Works depth-first: each child is visited before its parent group's children are removed. A
	 * group's background callback is cleared before any of its children are visited. A null view
	 * is ignored.
	 */
	private void unbindDrawables(View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				int i = 0;
				while (i < ((ViewGroup) view).getChildCount()) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
					i++;
				}

				((ViewGroup) view).removeAllViews();
			}
		}
	}

	@Override
	protected DashboardAdapter createAdapter() {
		return new DashboardAdapter(this, this, "3:1");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Dashboard_000_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

	@Override
	protected int getBackgroundImageDrawableId() {
		return 0;
	}

	@Override
	protected boolean getBackgroundImageEnabled() {
		return false;
	}

	/**
	 * A plain cast, so a binding of any other type throws ClassCastException.
	 */
	public DashboardItemBinding getBinding(ViewDataBinding binding) {
		return (DashboardItemBinding) binding;
	}

	@Override
	public String[] getClassNamesArray(Context context) {
		return context.getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected float getDecorationSize() {
		return 4.0f;
	}

	@Override
	protected int getDecorationType() {
		return 1;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return true;
	}

	public Class<DashboardItemBinding> getItemBindingClass() {
		return DashboardItemBinding.class;
	}

	@Override
	public ItemBindingUtils getItemBindingUtils() {
		if (itemBindingUtils == null) {
			itemBindingUtils = new ItemBindingUtils();
		}
		return itemBindingUtils;
	}

	@Override
	protected int getLayoutColumns() {
		return 4;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {
		return true;
	}

	@Override
	protected float getLayoutMaxSpanSize() {
		return 0.0f;
	}

	@Override
	protected int getLayoutMaxSpansLandscape() {
		return 5;
	}

	@Override
	protected int getLayoutMaxSpansPortrait() {
		return 4;
	}

	@Override
	protected float getLayoutMinSpanSize() {
		return 180.0f;
	}

	@Override
	protected int getLayoutMinSpans() {
		return 4;
	}

	@Override
	protected int getLayoutStyle() {
		return 0;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getShowAdsOnDashboard() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isHiddenActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Stays false for a root dashboard, so the "material" reachability check only runs for
		// non-root screens.
		boolean reachable = false;
		if (!isRootDashboard()) {
			if (parentChecker.isReachable(this, "material")) {
				reachable = true;
			}
		}
		return reachable;
	}

	@Override
	protected boolean isRootDashboard() {
		return rootDashboard;
	}

	@Override
	protected boolean isShareActionEnabled() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Dashboard_000_activity_title);
	}

	/**
	 * A position outside the classes array (-1 when the holder has none) does nothing: no activity
	 * starts and the scroll state is left alone.
	 */
	public void onItemClick(View view, int position, long itemId,
			ViewDataBinding binding) {
		String[] titles = getResources().getStringArray(R.array.activity_000_titles);
		String[] classes = getResources().getStringArray(R.array.activity_000_classes);
		String className = null;
		if (position >= 0 && position < classes.length) {
			className = classes[position];
			if (transitionsEnabled) {
				int appBarLayout = ScreenUtils.getAttributeResourceId(
						ScreenUtils.getThemeForClass(this, className), R.attr.app_bar_layout);
				boolean isToolbarTransition;
				boolean isImageTransition;
				// For example, a target themed with collapsing_app_bar_with_image gets both flags
				// true. Any layout not listed gets the image transition only.
				switch (appBarLayout) {
					case R.layout.collapsing_app_bar_no_image:
						isToolbarTransition = true;
						isImageTransition = false;
						break;
					case R.layout.collapsing_app_bar_with_image:
						isToolbarTransition = true;
						isImageTransition = true;
						break;
					case R.layout.standard_app_bar_no_image:
						isToolbarTransition = false;
						isImageTransition = false;
						break;
					default:
						isToolbarTransition = false;
						isImageTransition = true;
				}
				DashboardItemBinding itemBinding = (DashboardItemBinding) binding;
				CardView cardView = itemBinding.itemCard;
				if (cardView != null) {
					// Appending itemId keeps the names distinct per item, for example itemId 7
					// gives "item_root_7" and "item_image_7".
					cardView.setTransitionName("item_root_"+itemId);
				}
				ImageView imageView = itemBinding.itemImage;
				if (imageView != null) {
					imageView.setTransitionName("item_image_"+itemId);
				}
				View viewStatusBar = findViewById(android.R.id.statusBarBackground);
				View viewNavBar = findViewById(android.R.id.navigationBarBackground);
				List<Pair<View, String>> pairs = new ArrayList<>(8);
				if (imageView != null) {
					Drawable drawable = imageView.getDrawable();
					boolean isColorDrawable = (drawable instanceof ColorDrawable);
					// The image is paired with "activity_image" only when it shows a real picture
					// and the target layout allows an image transition. A ColorDrawable
					// placeholder, or a layout without an image, falls back to "app_bar_layout".
					pairs.add(Pair.create(imageView, !isColorDrawable && isImageTransition ? "activity_image" : "app_bar_layout"));
				}
				TextView textView = itemBinding.itemTitle;
				if (textView != null) {
					textView.setTransitionName("item_title_"+itemId);
					pairs.add(Pair.create(textView, isToolbarTransition ? "collapsing_toolbar" : "toolbar"));
				}
				pairs.add(Pair.create(viewStatusBar, "android:status:background"));
				pairs.add(Pair.create(viewNavBar, "android:navigation:background"));
				pairs.add(Pair.create(toolbar, "toolbar"));
				Pair[] pairArray = new Pair[pairs.size()];
				pairs.toArray(pairArray);
			}
			// className is non-null here because the bounds check above passed. The scroll state
			// is reset only after a valid click has started navigation.
			Navigator.startActivity(this, className);
			ListState.restoreScroll = false;
			ListState.scrollPosition = 0;
		}
	}

	@Override
	public void onItemClick(View view, ItemViewHolder holder) {
		// Position can be -1 when the holder is no longer bound; the overload above treats that as
		// out of range.
		onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.material_dashboard_vertical_main);
	}
}
