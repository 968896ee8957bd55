package com.valnedex.alan_songs_walker;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by each track's remote address. It holds at most maxSize
 * entries: a new entry beyond that drops the oldest one and deletes its cached copy, which is
 * reported to deleteListener. Every change of an entry's state is reported to statusListener.
 * The methods may be called from several threads.
 */
public class AudioCacheMap {
	public interface CacheDeleteListener {
		void onDeleted(String originalUrl, String path, boolean deleted);
	}

	/** Stands for a map that can't be used; the service never writes into it. */
	public static final AudioCacheMap BAD_MAP = new AudioCacheMap(0, null);

	/** Where the cached copies go; set by AudioCacheService from its context. */
	private static String directory = "";

	volatile CacheDeleteListener deleteListener;
	volatile AudioCacheApi.CacheStatusListener statusListener;
	private final int maxSize;
	/** Past maxSize the oldest entry goes, and its cached copy is deleted. */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			if (size() <= maxSize) {
				return false;
			}
			String path = eldest.getValue().path;
			if (eldest.getValue().downloaded && path != null && new File(path).exists()) {
				boolean deleted = new File(path).delete();
				if (deleteListener != null) {
					deleteListener.onDeleted(eldest.getKey(), path, deleted);
				}
			}
			return true;
		}
	};

	public AudioCacheMap(int maxSize, CacheDeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	static void setDirectory(String path) {
		directory = path;
	}

	public String getDirectory() {
		return directory;
	}

	/** The entry for key, created when it is absent. */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	private void statusChanged(String key, CacheItem.State state) {
		AudioCacheApi.CacheStatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	/** Copies the other map's entries into this one; they replace entries of the same key. */
	public void merge(AudioCacheMap other) {
		ArrayList<Map.Entry<String, CacheItem>> entries;
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	public synchronized CacheItem.State getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.State.NONE;
	}

	public synchronized void setState(String key, CacheItem.State state) {
		CacheItem item = obtain(key);
		if (item.state != state) {
			item.state = state;
			statusChanged(key, state);
		}
	}

	public synchronized void setCached(String key, boolean cached) {
		obtain(key).downloaded = cached;
	}

	public synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	public synchronized void setProgressAndState(String key, int progress, CacheItem.State state) {
		setProgress(key, progress);
		setState(key, state);
	}

	/**
	 * The path of key's cached copy; for a key that isn't tracked, the path of the file of that name
	 * in the cache directory (the screens pass an entry's filename).
	 */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		if (item != null) {
			return item.path;
		}
		return new File(directory, key).getPath();
	}

	public synchronized void setPath(String key, String path) {
		CacheItem item = obtain(key);
		item.path = path;
		item.filename = new File(path).getName();
	}

	/** A path in the cache directory for key's copy: its address's hash and its file name. */
	public String createPath(String key) {
		String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
		return new File(directory, name).getPath();
	}

	public synchronized String getFileName(String key) {
		CacheItem item = items.get(key);
		return item != null && item.filename != null ? item.filename : "";
	}

	/** Reads a map written by write(File). */
	static AudioCacheMap read(File file) throws IOException {
		byte[] bytes = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(bytes);
		} finally {
			in.close();
		}
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try {
			JSONArray array = new JSONArray(new String(bytes, "UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject entry = array.getJSONObject(i);
				CacheItem item = CacheItem.empty();
				item.state = CacheItem.State.valueOf(entry.getString("state"));
				item.downloaded = entry.getBoolean("downloaded");
				item.path = entry.optString("path", null);
				item.filename = item.path != null ? new File(item.path).getName() : null;
				item.progress = entry.getInt("progress");
				map.items.put(entry.getString("key"), item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
		return map;
	}

	synchronized void write(File file) throws IOException {
		JSONArray array = new JSONArray();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				JSONObject object = new JSONObject();
				object.put("key", entry.getKey());
				object.put("state", item.state.name());
				object.put("downloaded", item.downloaded);
				object.put("path", item.path);
				object.put("progress", item.progress);
				array.put(object);
			}
		} catch (JSONException e) {
			throw new IOException(e.getMessage(), e);
		}
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(array.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
