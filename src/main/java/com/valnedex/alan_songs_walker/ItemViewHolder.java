package com.valnedex.alan_songs_walker;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/**
 * A dashboard item's row, holding its data binding.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {
	public final ViewDataBinding binding;

	public ItemViewHolder(ViewDataBinding binding) {
		super(binding.getRoot());
		this.binding = binding;
	}
}
