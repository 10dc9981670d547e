package com.telsaria.calma.pedrocapo.musicmp3.calma;

/**
 * Cache settings. automatic keeps downloaded copies checked against the disk, autoDownload
 * restarts queued downloads on a sync, download allows downloads at all.
 */
public final class CachePreferences {

	static boolean automatic = true;
	static boolean autoDownload = false;
	static boolean download = true;

	private CachePreferences() {
	}

	public static boolean isAutomatic() {
		return automatic;
	}

	public static boolean isAutoDownload() {
		return autoDownload;
	}

	public static boolean canDownload() {
		return download;
	}
}
