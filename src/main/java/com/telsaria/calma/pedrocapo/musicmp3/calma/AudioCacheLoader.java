package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache map saved under FILENAME, registers it with AudioCacheService.putCacheMap and
 * answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	// Set when the service is stopped while a load is in flight.
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FILENAME");
		String result;
		try {
			AudioCacheMap map = AudioCacheMap.load(this, fileName);
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.putCacheMap(fileName, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (Exception e) {
			result = "ERROR";
		}
		Intent reply = new Intent("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FILENAME", fileName);
		reply.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
