package com.valnedex.alan_songs_walker;

import android.view.View;

/**
 * Told when a dashboard item is tapped.
 */
public interface ItemClickListener {
	void onItemClick(View view, ItemViewHolder holder);
}
