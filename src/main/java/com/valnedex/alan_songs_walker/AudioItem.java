package com.valnedex.alan_songs_walker;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a file bundled in the assets (uri relative to the playlist's audio
 * folder), a remote file, a live stream or a remote playlist entry not expanded.
 */
public class AudioItem implements Parcelable {

	/** The kind of an entry, as spelled in the track-types arrays ("audio", "stream", "playlist"). */
	public enum Type {
		AUDIO, STREAM, PLAYLIST;

		public boolean isLive() {
			return this == STREAM;
		}

		/** Reads a track-types array entry; anything unknown is a plain audio file. */
		public static Type parse(String name) {
			if (name != null) {
				for (Type type : values()) {
					if (type.name().equalsIgnoreCase(name.trim())) {
						return type;
					}
				}
			}
			return AUDIO;
		}
	}

	public String title;
	public String album;
	public String artist;
	public String year;
	public String uri;
	public String description;
	public Type type = Type.AUDIO;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type != null ? type : Type.AUDIO;
	}

	/** An item that matches no track. */
	public static AudioItem empty() {
		return new AudioItem("", "", "", Type.AUDIO);
	}

	/** Both null, or the same track. */
	public static boolean same(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
	}

	public boolean isRemote() {
		return uri != null && uri.contains("://");
	}

	public boolean isAsset() {
		return !TextUtils.isEmpty(uri) && !isRemote();
	}

	/** A remote file that can be downloaded: not a live stream nor a playlist entry. */
	public boolean isCacheable() {
		return isRemote() && type == Type.AUDIO;
	}

	/** The same track: same address, title and kind (an empty item matches nothing). */
	public boolean matches(AudioItem other) {
		return other != null && !TextUtils.isEmpty(uri) && uri.equals(other.uri)
				&& TextUtils.equals(title, other.title) && type == other.type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
