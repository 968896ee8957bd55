/*
 * Feeds the dashboard grid. The host's class names set the item count, and the titles array is
 * read at the same positions. Each holder gets its image sizing once, when it is created, and its
 * taps go to the click listener with the holder. Binding sets only the title.
 */
package com.valnedex.alan_songs_walker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnedex.alan_songs_walker.databinding.DashboardItemBinding;

/**
 * The dashboard's items: one per class of the host, titled from activity_000_titles, each a
 * DashboardItemBinding bound by the host's ItemBindingUtils; a tap goes to the click listener.
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {
	private final DashboardHost host;
	private final ItemClickListener listener;
	private final String[] classNames;
	private final String[] titles;
	private final String aspectRatio;

	/** aspectRatio is the item images' "width:height". */
	public <H extends Context & DashboardHost> DashboardAdapter(H host, ItemClickListener listener,
			String aspectRatio) {
		this.host = host;
		this.listener = listener;
		this.aspectRatio = aspectRatio;
		// The class names set the item count; titles needs at least as many entries, or binding
		// throws an index error.
		classNames = host.getClassNamesArray(host);
		titles = host.getResources().getStringArray(R.array.activity_000_titles);
		setHasStableIds(true);
	}

	@Override
	public int getItemCount() {
		return classNames.length;
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id.
		return position;
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		DashboardItemBinding binding = DashboardItemBinding.inflate(
				LayoutInflater.from(parent.getContext()), parent, false);
		// This is done once per holder rather than on each bind, so a recycled holder keeps a
		// single layout listener.
		host.getItemBindingUtils().setAspectRatio(binding.itemImage, aspectRatio);
		final ItemViewHolder holder = new ItemViewHolder(binding);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onItemClick(view, holder);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position) {
		host.getItemBindingUtils().bind((DashboardItemBinding) holder.binding, titles[position]);
	}
}
