/*
 * Holds a playlist track as final fields and carries it across a Parcel; two tracks count as the
 * same by uri alone. TrackType.parse turns a track list's type word into a constant, falling back
 * to the file entry's scheme.
 */
package com.cyvivan.bolaaremusic.app;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a bundled asset, a remote file or a live stream. */
public class AudioItem implements Parcelable {

	/**
	 * Track lists use the lower-case word, while the parcel stores name() and reads it back with
	 * valueOf.
	 */
	public enum TrackType {
		ASSET("asset"), FILE("file"), STREAM("stream"), PODCAST("podcast");

		private final String word;

		TrackType(String word) {
			this.word = word;
		}

		/**
		 * Only STREAM counts as live; PODCAST does not.
		 */
		public boolean isLive() {
			return this == STREAM;
		}

		/** The type a track list names; an empty one follows from the file entry. */
		static TrackType parse(String type, String file) {
			for (TrackType trackType : values()) {
				// Matching ignores case, so "Stream" gives STREAM; a null type matches no constant
				// and falls through to the scheme check.
				if (trackType.word.equalsIgnoreCase(type)) {
					return trackType;
				}
			}
			return file.startsWith("http://") || file.startsWith("https://") ? FILE : ASSET;
		}
	}

	/**
	 * Artist, album and year are null here, not empty strings.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET, null, null, null);

	public final String uri;
	public final String title;
	public final String description;
	public final TrackType type;
	public final String artist;
	public final String album;
	public final String year;

	AudioItem(String uri, String title, String description, TrackType type, String artist, String album,
			String year) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** The shared "no item" value; callers compare it by identity. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same; a null and an item do not.
		return a == null ? b == null : a.isSameAs(b);
	}

	public boolean isSameAs(AudioItem other) {
		// Only the uri is compared, so rows with different titles but one uri are the same track
		// to AudioService.play.
		return other != null && uri.equals(other.uri);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean hasUrl() {
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	/** A remote file, which may be downloaded into the cache. */
	public boolean isCacheable() {
		// Only FILE; STREAM and PODCAST with an http uri are not cacheable.
		return type == TrackType.FILE;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in createFromParcel; writeString takes null,
		// so null artist, album and year survive the round trip.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the readString calls run in the order
			// written; valueOf throws on an unknown type name.
			return new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()),
					in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
