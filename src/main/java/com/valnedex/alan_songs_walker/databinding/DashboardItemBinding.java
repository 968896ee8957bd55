/*
 * Inflates the dashboard_item layout and keeps its card, image and title views. The constructor
 * finds each view once by id, so a dashboard row can use them without searching the view tree
 * again.
 */
package com.valnedex.alan_songs_walker.databinding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnedex.alan_songs_walker.R;

/**
 * The binding of layout dashboard_item.xml, in the form the data-binding compiler generates: its
 * views with ids, looked up once.
 */
public class DashboardItemBinding extends ViewDataBinding {
	public final CardView itemCard;
	public final ImageView itemImage;
	public final TextView itemTitle;

	protected DashboardItemBinding(View root) {
		// Passes no binding component and no observed local fields to ViewDataBinding.
		super(null, root, 0);
		itemCard = (CardView) root.findViewById(R.id.item_card);
		itemImage = (ImageView) root.findViewById(R.id.item_image);
		itemTitle = (TextView) root.findViewById(R.id.item_title);
	}

	public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup root,
			boolean attachToRoot) {
		// With attachToRoot true, LayoutInflater.inflate returns root instead of the new row, so
		// the lookups then search root.
		return new DashboardItemBinding(inflater.inflate(R.layout.dashboard_item, root, attachToRoot));
	}
}
