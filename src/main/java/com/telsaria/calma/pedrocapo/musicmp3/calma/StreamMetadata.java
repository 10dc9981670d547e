package com.telsaria.calma.pedrocapo.musicmp3.calma;

/**
 * A stream's status as its server reports it, or a bundled file's own tags. The shared empty()
 * instance means there is nothing to show; callers compare with it by reference.
 */
public class StreamMetadata {

	private static final StreamMetadata EMPTY = new StreamMetadata();

	/** 0 when the stream is offline, otherwise online. */
	public int online;
	public int currentListeners;
	public int listenerLimit;
	public int peakListeners;
	public int maxListeners;
	/** In kbit/s. */
	public int bitrate;
	String nowPlaying = "";

	/**
	 * The song or show on air, "" when unknown.
	 */
	public String getNowPlaying() {
		return this.nowPlaying != null ? this.nowPlaying : "";
	}

	public static StreamMetadata empty() {
		return EMPTY;
	}
}
