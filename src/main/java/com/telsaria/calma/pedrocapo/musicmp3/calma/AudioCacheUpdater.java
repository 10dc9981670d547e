package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED records a finished download in the map of another cache file: the registered
 * map of AUDIO_CACHE_FILENAME, else the one saved in that file (a new one when there is none),
 * gets KEY downloaded at PATH and is saved. Answers SAVED, CANCELLED or ERROR with KEY, PATH and
 * the AUTOPLAY and AUTOPLAY_INTENT extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

	static final int NOTIFICATION_ID = 0x5a7e0002;

	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !"com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.KEY");
		String path = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.PATH");
		String result;
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, fileName);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setPath(key, path);
			map.setDownloaded(key, true);
			map.updateStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			if (cancelled) {
				result = "CANCELLED";
			} else {
				map.save(this, fileName);
				result = "SAVED";
			}
		} catch (Exception e) {
			result = "ERROR";
		}
		Intent reply = new Intent("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.KEY", key);
		reply.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.PATH", path);
		reply.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.AUTOPLAY",
				intent.getBooleanExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.AUTOPLAY", false));
		reply.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.AUTOPLAY_INTENT",
				intent.<android.os.Parcelable>getParcelableExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.AUTOPLAY_INTENT"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
