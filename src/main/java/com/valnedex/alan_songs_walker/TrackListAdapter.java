package com.valnedex.alan_songs_walker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The audio screens' track list: one row per track of the playlist, showing its title and
 * description, the player's state on the current track, and the track's offline-cache state.
 * A tap on a row selects the track; a long press opens the row's context menu, which the screen
 * fills through {@link TrackMenuListener} and to which the adapter adds the player and cache actions
 * that apply to the track. Every entry carries the track position as its item id, so the picks
 * reach the screen's onContextItemSelected.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {

	public interface TrackSelectListener {
		void onTrackSelected(int position);
	}

	public interface TrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	/** Context menu groups of the player and cache actions, as the screens handle them. */
	static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	static final int GROUP_DOWNLOAD = 12;
	static final int GROUP_CANCEL_DOWNLOAD = 13;
	static final int GROUP_PLAY = 14;
	static final int GROUP_PLAY_DOWNLOADED = 15;
	static final int GROUP_PAUSE = 16;
	static final int GROUP_STOP = 17;
	static final int GROUP_PLAY_FROM_START = 18;
	static final int GROUP_DELETE_DOWNLOADED = 19;

	private final Context context;
	private final TrackSelectListener selectListener;
	private final TrackMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;
	private AudioCacheApi cache;

	public TrackListAdapter(Context context, TrackSelectListener selectListener,
			TrackMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.selectListener = selectListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * The bound cache service whose items the rows and menus show; null while none is bound.
	 */
	public void setCache(AudioCacheApi cache) {
		this.cache = cache;
		notifyDataSetChanged();
	}

	/** The track at the position, or null when there is no row there. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setBackgroundColor(context.getResources().getColor(
				current ? R.color.audio_row_current_background : R.color.audio_row_background));
		setText(holder.title, item.title != null && item.title.length() > 0 ? item.title : item.uri);
		setText(holder.description, item.description);
		setText(holder.state, current ? getStateText(playlist.playerState) : null);
		setText(holder.cacheState, getCacheText(item));
	}

	private static void setText(TextView view, String text) {
		if (view != null) {
			view.setText(text);
			view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	private String getStateText(AudioService.State state) {
		return context.getString(state == AudioService.State.Preparing ? R.string.row_state_preparing
				: state == AudioService.State.Playing ? R.string.row_state_playing
				: state == AudioService.State.Paused ? R.string.row_state_paused : R.string.row_state_current);
	}

	private CacheItem getCacheItem(AudioItem item) {
		if (cache == null || !item.isCacheable() || !cache.isTracked(item.uri)) {
			return null;
		}
		return cache.getCacheItem(item.uri);
	}

	private boolean isDownloading(CacheItem cacheItem) {
		return cacheItem != null && !cacheItem.downloaded
				&& (cacheItem.state == CacheItem.State.QUEUED || cacheItem.state == CacheItem.State.DOWNLOADING);
	}

	private String getCacheText(AudioItem item) {
		CacheItem cacheItem = getCacheItem(item);
		if (cacheItem == null) {
			return null;
		}
		if (cacheItem.downloaded) {
			return context.getString(R.string.cache_state_downloaded);
		}
		switch (cacheItem.state) {
		case QUEUED:
			return context.getString(R.string.cache_state_queued);
		case DOWNLOADING:
			return context.getString(R.string.cache_state_downloading);
		case ERROR:
			return context.getString(R.string.cache_state_error);
		default:
			return null;
		}
	}

	/**
	 * Adds the actions that apply to the track: pause, stop and play from start on the current track
	 * while it plays or is paused, play otherwise (the downloaded copy when there is one), and for a
	 * remote file download and play, download, cancel the download, or delete the downloaded copy.
	 */
	void addTrackActions(ContextMenu menu, int position) {
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		CacheItem cacheItem = getCacheItem(item);
		boolean downloaded = cacheItem != null && cacheItem.downloaded;
		AudioService.State state = playlist.isCurrentIndex(position) ? playlist.playerState : null;
		boolean active = state == AudioService.State.Playing || state == AudioService.State.Preparing;
		if (active) {
			menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
		} else if (downloaded) {
			menu.add(GROUP_PLAY_DOWNLOADED, position, 0, R.string.audio_context_menu_play_downloaded);
		} else {
			menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
		}
		if (active || state == AudioService.State.Paused) {
			menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
			menu.add(GROUP_PLAY_FROM_START, position, 0, R.string.audio_context_menu_play_from_start);
		}
		if (item.isCacheable()) {
			if (downloaded) {
				menu.add(GROUP_DELETE_DOWNLOADED, position, 0, R.string.audio_context_menu_delete_downloaded);
			} else if (isDownloading(cacheItem)) {
				menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
			} else {
				menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	public class TrackHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;
		final TextView state;
		final TextView cacheState;

		TrackHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = (TextView) row.findViewById(R.id.row_state);
			cacheState = (TextView) row.findViewById(R.id.row_cache_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			selectListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			menuListener.onCreateTrackMenu(menu, position);
			addTrackActions(menu, position);
		}
	}
}
