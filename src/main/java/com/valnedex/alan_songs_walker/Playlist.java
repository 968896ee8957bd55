package com.valnedex.alan_songs_walker;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks, its cursor (the current index) and the play order that the repeat and shuffle
 * modes give. Lists are built by a {@link PlaylistExpander} and kept in a file by a
 * {@link PlaylistLoader}.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum LoadMode { AUTOMATIC }

	/** Why the list moves on: the user asked for the next track, or the track ended. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	public String id;
	public String name;
	/** Asset folder of the bundled tracks (their uri is relative to it). */
	public String audioFolder;
	public String artist;
	public String genre;
	public String album;
	public String year;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The player's state for this list, as the service last reported it. */
	public AudioService.State playerState = AudioService.State.Stopped;
	/** The screen that shows the list (class name); kept through expanding, saving and loading. */
	public String ownerClassName;

	private final ArrayList<AudioItem> items;
	private int currentIndex;
	/** Shuffled play order (item indexes), made by shuffle(); null until then. */
	private int[] order;

	Playlist(List<AudioItem> items) {
		this.items = new ArrayList<AudioItem>(items);
		currentIndex = this.items.isEmpty() ? -1 : 0;
	}

	/** Whether the track arrays hold a playlist entry, to be expanded through a playlist manager. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		int count = Math.min(types.length, res.getStringArray(filesRes).length);
		for (int i = 0; i < count; i++) {
			if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/** Lists are shared by the screens and the service without locks: only on the main thread. */
	public static void checkState() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("a playlist is used off the main thread");
		}
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at the index, null for an index with no item. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getTrackUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Same list identity; false for null. */
	public boolean hasSameId(Playlist playlist) {
		return playlist != null && TextUtils.equals(id, playlist.id);
	}

	/** The same list at the same track: the same id, the same tracks at the same indexes and the same current index. */
	public boolean isSame(Playlist playlist) {
		if (playlist == this) {
			return true;
		}
		if (!hasSameId(playlist) || playlist.size() != size() || playlist.currentIndex != currentIndex) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(playlist.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Whether both lists play the same tracks in the same order. */
	public boolean hasSameOrder(Playlist playlist) {
		if (playlist == null || playlist.size() != size()) {
			return false;
		}
		int[] mine = playOrder();
		int[] theirs = playlist.playOrder();
		for (int i = 0; i < mine.length; i++) {
			if (!TextUtils.equals(items.get(mine[i]).uri, playlist.items.get(theirs[i]).uri)) {
				return false;
			}
		}
		return true;
	}

	/** Makes a new random play order that starts with the current track. */
	public void shuffle() {
		ArrayList<Integer> rest = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				rest.add(i);
			}
		}
		Collections.shuffle(rest);
		order = new int[items.size()];
		int position = 0;
		if (isValidIndex(currentIndex)) {
			order[position++] = currentIndex;
		}
		for (Integer index : rest) {
			order[position++] = index;
		}
	}

	/**
	 * Moves the cursor to the track to play next: the same one when a track ends under
	 * ONE_TRACK, the first again after the last unless the repeat mode is OFF, in the shuffled
	 * order under SHUFFLE.
	 *
	 * @return the new current item, or null when the list has no next track (cursor kept)
	 */
	public AudioItem next(AdvanceMode advanceMode) {
		if (items.isEmpty()) {
			return null;
		}
		if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return getCurrentItem();
		}
		int[] order = advanceOrder();
		int position = positionOf(order, currentIndex);
		if (position + 1 < order.length) {
			currentIndex = order[position + 1];
		} else if (repeatMode != RepeatMode.OFF) {
			currentIndex = order[0];
		} else {
			return null;
		}
		return getCurrentItem();
	}

	/**
	 * Moves the cursor back one track in the play order; before the first it goes to the last
	 * unless the repeat mode is OFF.
	 *
	 * @return the new current item, null for an empty list
	 */
	public AudioItem previous() {
		if (items.isEmpty()) {
			return null;
		}
		int[] order = advanceOrder();
		int position = positionOf(order, currentIndex);
		if (position > 0) {
			currentIndex = order[position - 1];
		} else if (repeatMode != RepeatMode.OFF) {
			currentIndex = order[order.length - 1];
		} else {
			currentIndex = order[0];
		}
		return getCurrentItem();
	}

	private int[] advanceOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.length != items.size())) {
			shuffle();
		}
		return playOrder();
	}

	private int[] playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size()) {
			return order;
		}
		int[] sequence = new int[items.size()];
		for (int i = 0; i < sequence.length; i++) {
			sequence[i] = i;
		}
		return sequence;
	}

	private static int positionOf(int[] order, int index) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds a list from the four track arrays (files, titles, descriptions, types). A "playlist"
	 * entry (a remote .m3u or .pls list) is read over HTTP and replaced by its tracks; one that can't
	 * be read stays a plain item. A screen builds it from its Context and path (the list's id and
	 * audio folder); a playlist manager from the id and name of the list it expands.
	 */
	public static class PlaylistExpander {

		private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

		public String path;
		public String name;
		public LoadMode loadMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String ownerClassName;
		public String artist;
		public String genre;
		public String album;
		public String year;

		private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.path = id;
			this.name = name;
		}

		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem item = new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
							AudioItem.Type.parse(entry(types, i)));
					List<AudioItem> tracks = item.type == AudioItem.Type.PLAYLIST && item.isRemote()
							? read(item) : null;
					if (tracks == null || tracks.isEmpty()) {
						items.add(item);
					} else {
						items.addAll(tracks);
					}
				}
			} finally {
				running = false;
			}
			return this;
		}

		private static String entry(String[] array, int index) {
			return array != null && index < array.length ? array[index] : null;
		}

		/** The tracks of a remote .m3u or .pls list; empty when it can't be read. */
		private List<AudioItem> read(AudioItem entry) {
			ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
			Map<String, AudioItem> plsTracks = new LinkedHashMap<String, AudioItem>();
			HttpURLConnection connection = null;
			try {
				URL url = new URL(entry.uri);
				connection = (HttpURLConnection) url.openConnection();
				this.connection = connection;
				if (cancelled) {
					return tracks;
				}
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return tracks;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				try {
					String title = null;
					String line;
					while (!cancelled && (line = reader.readLine()) != null) {
						line = line.trim();
						Matcher pls = PLS_LINE.matcher(line);
						if (pls.matches()) {
							AudioItem track = plsTracks.get(pls.group(2));
							if (track == null) {
								track = new AudioItem(null, entry.title, entry.description, AudioItem.Type.AUDIO);
								plsTracks.put(pls.group(2), track);
							}
							if ("file".equalsIgnoreCase(pls.group(1))) {
								track.uri = new URL(url, pls.group(3).trim()).toString();
							} else {
								track.title = pls.group(3).trim();
							}
						} else if (line.toUpperCase().startsWith("#EXTINF:") && line.indexOf(',') > 0) {
							title = line.substring(line.indexOf(',') + 1).trim();
						} else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
							tracks.add(new AudioItem(new URL(url, line).toString(),
									!TextUtils.isEmpty(title) ? title : entry.title, entry.description, AudioItem.Type.AUDIO));
							title = null;
						}
					}
				} finally {
					reader.close();
				}
			} catch (IOException | RuntimeException e) {
				// cancel() disconnects from another thread, which can fail the read either way
				if (!cancelled) {
					e.printStackTrace();
				}
				tracks.clear();
				plsTracks.clear();
			} finally {
				this.connection = null;
				if (connection != null) {
					connection.disconnect();
				}
			}
			for (AudioItem track : plsTracks.values()) {
				if (!TextUtils.isEmpty(track.uri)) {
					tracks.add(track);
				}
			}
			return tracks;
		}

		/** Stops an expansion running on another thread. */
		public void cancel() {
			cancelled = true;
			HttpURLConnection connection = this.connection;
			if (connection != null) {
				connection.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return !started;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(items);
			playlist.id = path;
			playlist.audioFolder = path;
			playlist.name = name;
			playlist.ownerClassName = ownerClassName;
			playlist.artist = artist;
			playlist.genre = genre;
			playlist.album = album;
			playlist.year = year;
			for (AudioItem item : playlist.items) {
				if (item.artist == null) item.artist = artist;
				if (item.album == null) item.album = album;
				if (item.year == null) item.year = year;
			}
			if (repeatMode != null) {
				playlist.repeatMode = repeatMode;
			}
			if (shuffleMode != null) {
				playlist.shuffleMode = shuffleMode;
			}
			return playlist;
		}
	}

	/**
	 * Keeps a list in an app-private file with the time it was saved. One loader does one load or
	 * one save; setting {@link #cancelMode} from another thread stops it.
	 */
	public static class PlaylistLoader {

		public enum CancelMode { CANCEL }

		public volatile CancelMode cancelMode;
		/** When the loaded list was saved (ms since the epoch). */
		public long timestamp;

		private final Playlist playlist;
		private JSONObject data;
		private boolean failed;
		private volatile boolean started;
		private volatile boolean running;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return cancelMode == CancelMode.CANCEL;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return !started;
		}

		/** The file was read but held no list. */
		public boolean isFailed() {
			return failed;
		}

		/** Reads the file; FileNotFoundException when there is none, IOException when it holds no list. */
		public void load(Context context, String filename) throws IOException {
			started = true;
			running = true;
			try {
				if (isCancelled()) {
					return;
				}
				StringBuilder text = new StringBuilder();
				FileInputStream in = context.openFileInput(filename);
				try {
					Reader reader = new InputStreamReader(in, "UTF-8");
					char[] buffer = new char[4096];
					int count;
					while (!isCancelled() && (count = reader.read(buffer)) != -1) {
						text.append(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				if (!isCancelled()) {
					try {
						data = new JSONObject(text.toString());
						timestamp = data.getLong("timestamp");
						data.getJSONArray("items");
					} catch (JSONException e) {
						data = null;
						failed = true;
						throw new IOException(filename + " holds no playlist", e);
					}
				}
			} finally {
				running = false;
			}
		}

		/** The list read by load, null when none was read. */
		public Playlist getPlaylist(Context context) {
			if (data == null) {
				return null;
			}
			JSONArray array = data.optJSONArray("items");
			ArrayList<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.optJSONObject(i);
				if (json != null) {
					AudioItem item = new AudioItem(json.optString("uri", null), json.optString("title", null),
							json.optString("description", null), AudioItem.Type.parse(json.optString("type", null)));
					item.album = json.optString("album", null);
					item.artist = json.optString("artist", null);
					item.year = json.optString("year", null);
					items.add(item);
				}
			}
			Playlist playlist = new Playlist(items);
			playlist.id = data.optString("id", null);
			playlist.name = data.optString("name", null);
			playlist.audioFolder = data.optString("audioFolder", null);
			playlist.ownerClassName = data.optString("ownerClassName", null);
			playlist.artist = data.optString("artist", null);
			playlist.genre = data.optString("genre", null);
			playlist.album = data.optString("album", null);
			playlist.year = data.optString("year", null);
			playlist.repeatMode = RepeatMode.valueOf(data.optString("repeatMode", RepeatMode.OFF.name()));
			playlist.shuffleMode = ShuffleMode.valueOf(data.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			return playlist;
		}

		/** Writes the list given to the constructor and the time now. */
		public void save(Context context, String filename) throws IOException {
			started = true;
			running = true;
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", System.currentTimeMillis());
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("audioFolder", playlist.audioFolder);
				json.put("ownerClassName", playlist.ownerClassName);
				json.put("artist", playlist.artist);
				json.put("genre", playlist.genre);
				json.put("album", playlist.album);
				json.put("year", playlist.year);
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject itemJson = new JSONObject();
					itemJson.put("uri", item.uri);
					itemJson.put("title", item.title);
					itemJson.put("description", item.description);
					itemJson.put("type", item.type.name());
					itemJson.put("album", item.album);
					itemJson.put("artist", item.artist);
					itemJson.put("year", item.year);
					array.put(itemJson);
				}
				json.put("items", array);
				if (isCancelled()) {
					throw new InterruptedIOException("saving " + filename + " cancelled");
				}
				FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				running = false;
			}
		}
	}
}
