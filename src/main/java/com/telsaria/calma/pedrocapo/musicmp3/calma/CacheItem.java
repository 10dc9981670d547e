package com.telsaria.calma.pedrocapo.musicmp3.calma;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: where the cached copy of a URI lives, whether it is complete,
 * its status and the playback progress kept for it.
 */
public class CacheItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum CacheStatus {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	// external marks a copy kept outside the cache directory.
	public boolean external;
	public String path = "";
	public CacheStatus status = CacheStatus.NONE;
	public boolean downloaded;
	public int progress;

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.external = external;
		item.path = path;
		item.status = status;
		item.downloaded = downloaded;
		item.progress = progress;
		return item;
	}

	public static CacheItem empty() {
		return new CacheItem();
	}
}
