package com.telsaria.calma.pedrocapo.musicmp3.calma;

/**
 * Receives changes to cache entries, keyed by URI.
 */
public interface CacheListener {

	void updateProgress(String key, int value);

	void updateStatus(String key, CacheItem.CacheStatus value);

	interface StatusListener {
		void onStatusChanged(String fileName, CacheItem.CacheStatus status);
	}
}
