package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable, so it can be saved in a Bundle and sent to a service.
 */
public class AudioItem implements Parcelable {
	/**
	 * Where a track's url points. The type strings of R.array.Audio470077_track_types are
	 * "asset", "file", "remote" and "live".
	 */
	public enum Source {
		ASSET, FILE, REMOTE, LIVE;

		public boolean isLive() {
			return this==LIVE;
		}

		/**
		 * Maps a track type string to its source, or null for an unknown type.
		 */
		static Source fromType(String trackType) {
			if (trackType!=null) {
				final String type=trackType.trim().toLowerCase(Locale.US);
				if ("asset".equals(type)) return ASSET;
				if ("file".equals(type)) return FILE;
				if ("remote".equals(type)) return REMOTE;
				if ("live".equals(type)) return LIVE;
			}
			return null;
		}

		/**
		 * As {@link #fromType(String)}, but an unknown type is guessed from the url's scheme:
		 * http(s) is REMOTE, anything else a bundled ASSET.
		 */
		static Source fromType(String trackType, String url) {
			final Source source=fromType(trackType);
			if (source!=null) return source;
			final String lower=url!=null ? url.trim().toLowerCase(Locale.US) : "";
			return lower.startsWith("http://") || lower.startsWith("https://") ? REMOTE : ASSET;
		}
	}

	public String title;
	public String url;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Source source;

	public AudioItem(String title, String url, String description, Source source) {
		this.title=title;
		this.url=url;
		this.description=description;
		this.source=source;
	}

	protected AudioItem(Parcel in) {
		this.title=in.readString();
		this.url=in.readString();
		this.description=in.readString();
		this.artist=in.readString();
		this.album=in.readString();
		this.year=in.readString();
		final String sourceName=in.readString();
		this.source=sourceName!=null ? Source.valueOf(sourceName) : null;
	}

	/**
	 * @return true for a network source, REMOTE or LIVE.
	 */
	public boolean isRemote() {
		return source==Source.REMOTE || source==Source.LIVE;
	}

	/**
	 * @return true for a file bundled in the app's assets.
	 */
	public boolean isAsset() {
		return source==Source.ASSET;
	}

	public boolean hasUrl() {
		return url!=null && url.length()>0;
	}

	/**
	 * @return true when other names the same url, title and source.
	 */
	public boolean isSameTrack(AudioItem other) {
		return other!=null && equal(url, other.url) && equal(title, other.title) && source==other.source;
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", Source.ASSET);
	}

	public static boolean areSameTrack(AudioItem a, AudioItem b) {
		return a!=null && a.isSameTrack(b);
	}

	private static boolean equal(String a, String b) {
		return a==null ? b==null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(url);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(source!=null ? source.name() : null);
	}

	public static final Creator<AudioItem> CREATOR=new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
