/*
 * Runs on the IntentService worker thread, one start at a time. Each start first enters the
 * foreground, then the worker writes the registered map whole, overwriting the file; nothing is
 * merged here.
 */
package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to the
 * app-private file of that name and answers SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	static final int NOTIFICATION_ID = 0x5a7e0001;

	/**
	 * Set by onDestroy on the main thread and read by the worker, hence volatile; intents handled
	 * after it is set answer CANCELLED without writing.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	// Started with startForegroundService, so it goes to the foreground for each start, on the
	// channel AudioCacheService creates.
	static Notification buildNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result;
		// No map registered under the name means nothing is written and the reply is ERROR.
		if (map == null) {
			result = "ERROR";
		} else if (cancelled) {
			result = "CANCELLED";
		} else {
			try {
				map.save(this, fileName);
				result = "SAVED";
			} catch (Exception e) {
				result = "ERROR";
			}
		}
		// The result word ends the action, e.g. "...AudioCacheSaver.broadcast.SAVED", so receivers
		// filter per result and need the DEFAULT category.
		Intent reply = new Intent("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
