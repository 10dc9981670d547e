/*
 * Keeps the in-memory audio cache map for the current cache file and coordinates the services that
 * download audio and that load, save and update cache files, all through local broadcasts. Clients
 * call public methods such as download, setCurrentFile and requestLoad, or send actions to
 * onStartCommand. The service then starts a worker service and records state, and four inner
 * receivers react to the workers' result broadcasts by updating the map and rebroadcasting
 * AudioCache events. A static name-to-map registry is how maps reach the saver and loader, since
 * startSave passes only a name. activeCount and pendingFiles track downloads so that, when the
 * last one ends, the service leaves the foreground and saves a changed map.
 */
package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheListener by forwarding progress and status updates to whichever map is current;
 * these calls do nothing once onDestroy has dropped the map.
 */
@SuppressWarnings({"unused"})
public class AudioCacheService extends Service implements CacheListener {
	
	// Name of the cache file that cacheMap belongs to, and the name stamped on each download
	// request; empty until setCurrentFile first runs.
	private String currentFile = "";
	// Name of the save in flight, or empty. startSave skips a second save of the same name, and
	// the saver receiver ignores results for any other name.
	private String savingFile = "";
	// Name of the load started by loadCache, or empty; loader CANCELLED, FILE_NOT_FOUND and ERROR
	// results are rebroadcast only when they match it.
	private String loadingFile = "";
	// When non-empty, the saver receiver starts a load of this name once the save in flight ends;
	// loadCache and a matching LOADED clear it.
	private String queuedFile = "";
	
	// Source URIs of downloads that were started here or reported as DOWNLOADING. The set goes
	// back to null whenever it empties, so null and empty mean the same.
	private Set<String> pendingFiles;
	
	// The map for currentFile, wired to this service's listeners; null after onDestroy.
	AudioCacheMap cacheMap;

	// Static registry shared by every instance, keyed by cache file name and created lazily as a
	// ConcurrentHashMap.
	private static Map<String, AudioCacheMap> sCacheMaps;

	// Stamped on each status change and after loads; isChanged compares it with lastSaveTime.
	private long lastChangeTime;
	private long lastSaveTime;
	// Time the save in flight started, copied to lastSaveTime when that save reports SAVED.
	private long saveStartTime;
	// Downloads started and not yet ended; it is clamped at zero, and reaching zero triggers the
	// save and leaving the foreground.
	private int activeCount;

	// Broadcasts a generic ERROR with an empty FILE extra and no message, used when there is no
	// detail to pass on.
	final void sendError() {
		Intent i = new Intent();
		i.setAction("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FILE", "");
		broadcastManager.sendBroadcast(i);
	}
	
	// Broadcasts ERROR with both the cache key and a human-readable message.
	final void sendErrorFor(String fileName, String errorMessage) {
		Intent i = new Intent();
		i.setAction("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.ERROR_MESSAGE", errorMessage);
		i.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FILE", fileName);
		broadcastManager.sendBroadcast(i);
	}
	
	// Set in onCreate; every event goes through it, so receivers must be in this app process.
	LocalBroadcastManager broadcastManager;
	
	// Optional extra observer that gets each status change after the STATUS_CHANGE broadcast, when
	// it is set.
	private CacheListener.StatusListener listener;

	private NotificationManager notificationManager;

	// Wired into each map this service owns, so deletes the map performs are reported as DELETED
	// or as an ERROR carrying a localized message that names the path.
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleteResult(String fileName, String path, boolean result) {
			if (result) {
				sendDeleted(fileName, path);
			} else {
				sendErrorFor(fileName, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	// Status changes from the map pass through here: the time stamp marks the map as dirty for
	// isChanged, and the enum name is broadcast. onDestroy finds this service's maps by comparing
	// against this exact object.
	private StatusListener statusListener = new CacheListener.StatusListener() {
		@Override
		public final void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.STATUS", status.name());
			intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FILE", fileName);
			broadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(fileName, status);
			}
		}
	};

	// Registers a map under a name, or removes that name when the map is null; an empty name is
	// ignored. For example, putCacheMap("a", m) then putCacheMap("a", null) leaves "a"
	// unregistered.
	@SuppressWarnings("WeakerAccess")
	public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
		if (fileName == null || fileName.length() == 0) {
			return;
		}
		if (sCacheMaps == null) {
			sCacheMaps = new ConcurrentHashMap<>();
		}
		if (sCacheMaps == null) {
			return;
		}
		if (cacheMap != null) {
			sCacheMaps.put(fileName, cacheMap);
		} else {
			sCacheMaps.remove(fileName);
		}
	}

	// Returns null for an empty name, before anything has been registered, or when the name is not
	// registered.
	@SuppressWarnings("WeakerAccess")
	public static AudioCacheMap getCacheMap(String fileName) {
		if (fileName == null || fileName.length() == 0 || sCacheMaps == null) {
			return null;
		}
		return sCacheMaps.get(fileName);
	}

	/**
	 * Saves a file async only if it has changed
	 * but before that, it stores it in an static complex variable
	 */
	private void saveIfChanged() {
		// startSave also ignores an empty currentFile and a save already running for that name.
		if (isChanged()) {
			startSave(currentFile, cacheMap);
		}
	}

	// Records that a cache file could not be loaded or was already merged, as the flag "notfound_"
	// plus the name in private preferences. requestLoad reads the flag to skip that name; apply
	// writes it in the background.
	private static void markNotFound(Context context, String fileName) {
		if (fileName == null || fileName.length() == 0) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + fileName, true);
				editor.apply();
			}
		}
	}

	/**
	 * Saves the file asynchronously
	 * @param fileName group of files
	 */
	private void startSave(String fileName, AudioCacheMap cache) {
		if (fileName == null || fileName.length() == 0 || cache == null) {
			return;
		}
		// A save of a different name replaces savingFile, so results for the earlier save no
		// longer match in the saver receiver.
		if (fileName.equals(savingFile)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The intent carries only the name, so the map must be registered before the saver starts.
		putCacheMap(fileName, cache);
		intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FILENAME", fileName);
		savingFile = fileName;
		// Taken before the save runs. If SAVED arrives later, changes made during the save still
		// leave isChanged true.
		saveStartTime = System.currentTimeMillis();
		// Started as a foreground service so it may run while the app is in the background on
		// newer Android versions.
		ContextCompat.startForegroundService(this, intent);
	}

	// With no registered map for the target, an interim map is registered and filled by an async
	// load: the in-memory map when save is set, else a fresh one. When LOADED arrives for the
	// current name, this runs again with save=true and merges the interim map into whatever the
	// registry then holds.
	private void switchCache(String to, boolean save) {
		AudioCacheMap newCache = getCacheMap(to);
		if (newCache == null) {
			// When save is set and a map exists, the current map moves under the new name as the
			// interim map; otherwise the new name starts from an empty map.
			if (!save || cacheMap == null) {
				cacheMap = new AudioCacheMap(deleteListener);
			}
			cacheMap.statusListener = statusListener;
			putCacheMap(to, cacheMap);
			loadCache(to);
		} else {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;
			// A registered map takes in the current entries only when save is set, and never
			// merges with itself when it is already the current map.
			if (save && cacheMap != null) {
				if (newCache != cacheMap) {
					newCache.mergeFrom(cacheMap);
				}
			}
			cacheMap = newCache;
		}
		// Set in both branches, so a LOADED for this name is accepted by the loader receiver.
		currentFile = to;
	}

	// Example: a save starts at 100, a status change comes at 150, and SAVED arrives at 200;
	// lastSaveTime becomes 100, which is less than 150, so the map still counts as changed.
	private boolean isChanged() {
		// lastChangeTime is stamped on every status change and on loads. When the saver reports
		// SAVED, lastSaveTime takes the time that save started, so changes made while it ran
		// still count.
		return lastChangeTime > lastSaveTime;
	}

	// Built once and reused, so PROGRESS updates change the same builder; it uses the
	// "audio_cache" channel that onCreate registers on Android O and later.
	private NotificationCompat.Builder notificationBuilder;
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	// Keeps the text after the last forward slash, or after the last backslash when there is no
	// forward slash: "/cache/a.mp3" gives "a.mp3", "a.mp3" stays as it is, and null gives "".
	private static String getFileName(String path) {
		String fileName = path;
		if (fileName == null) {
			return "";
		}
		int lastSlash = fileName.lastIndexOf('/');
		if (lastSlash < 0) {
			lastSlash = fileName.lastIndexOf('\\');
		}
		if (lastSlash >= 0) {
			fileName = fileName.substring(lastSlash + 1);
		}
		return fileName;
	}

	// Each receiver is registered once in onCreate and unregistered in onDestroy; a non-null field
	// means it is registered.
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	// Handles loader results of two kinds: merge-and-delete loads started by requestLoad, and
	// ordinary loads of the current name started by loadCache.
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					// Merge result for another cache file: the current entries are merged into the
					// map registered under the loaded name, and that map becomes current. The
					// loaded file is then deleted, flagged and unregistered. A merge result for
					// the current name, or with no registered map, changes nothing.
					if (intent.getBooleanExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.MERGE_AND_DELETE", false)) {
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
							AudioCacheMap loadedMap = getCacheMap(fileName);
							if (loadedMap != null) {
								loadedMap.deleteListener = deleteListener;
								loadedMap.statusListener = statusListener;
								if (loadedMap != cacheMap && cacheMap != null) {
									loadedMap.mergeFrom(cacheMap);
								}
								cacheMap = loadedMap;
								// Re-registers under currentFile, so the registry and cacheMap
								// hold the same map after the swap.
								putCacheMap(currentFile, cacheMap);
								// The loaded cache file lives in the app's private files
								// directory; its deletion runs in the background and the result is
								// not used.
								final File f = getFileStreamPath(fileName);
								final String path = f.getAbsolutePath();
								if (f.exists()) {
									FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public final void onDeleted(boolean result) {
										}
									});
									fileDeleteTask.execute(path);
								}
								// Flagged so that requestLoad does not ask for this file again.
								markNotFound(AudioCacheService.this, fileName);
								if (fileName != null && fileName.length() > 0) {
									if (sCacheMaps != null) {
										// The loaded name is dropped from the registry because its
										// entries now live under currentFile.
										sCacheMaps.remove(fileName);
									}
								}
								// Marks the merged map as changed so the next saveIfChanged writes
								// it.
								lastChangeTime = System.currentTimeMillis();
								sendLoaded(fileName);
								return;
							}
						}
					} else if (fileName.equals(currentFile)) {
						switchCache(fileName, true);
						if (fileName.equals(queuedFile)) {
							queuedFile = "";
						}
						lastChangeTime = System.currentTimeMillis();
						sendLoaded(fileName);
						loadingFile = "";
					}
				}
				return;
			}
			// Only the tracked load is reported; a merge load never sets loadingFile, so its
			// cancellation is not rebroadcast.
			if ("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					sendCancelled(fileName);
					loadingFile = "";
				}
				return;
			}
			if ("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.MERGE_AND_DELETE", false);
				// A missing merge source is flagged so it is not requested again, with no error
				// shown.
				if (merge) {
					markNotFound(AudioCacheService.this, fileName);
					return;
				}
				if (fileName != null && fileName.equals(loadingFile)) {
					sendError();
					loadingFile = "";
				}
				return;
			}
			if ("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.MERGE_AND_DELETE", false);
				// A failed merge load is dropped without flagging it, so a later requestLoad may
				// try it again.
				if (merge) {
					return;
				}
				if (fileName != null && fileName.equals(loadingFile)) {
					sendError();
					loadingFile = "";
				}
				return;
			}
		}
	}

	// Handles downloader results. Each result carries the cache file name that was current when
	// the download started, so isCurrentFile tells whether it belongs to the current map.
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String fileName = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentFile = (fileName != null && fileName.equals(currentFile));
			if ("com.telsaria.calma.pedrocapo.musicmp3.calma.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromURI = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0) {
					// A result is applied when it belongs to the current file or when the current
					// map reports the URI as downloaded.
					if (isCurrentFile || cacheMap.isDownloaded(fromURI)) {
						String toPath = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.TO_PATH");
						cacheMap.updateStatus(fromURI, CacheItem.CacheStatus.DOWNLOADING);
						// Added to the set, so a URI already added by download is kept once;
						// activeCount is not raised here.
						addPending(fromURI);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FROM_URI", fromURI);
						downloadingIntent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			if ("com.telsaria.calma.pedrocapo.musicmp3.calma.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromURI = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0) {
					if (isCurrentFile || cacheMap.isDownloaded(fromURI)) {
						String toPath = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.TO_PATH");
						cacheMap.setDownloaded(fromURI, true);
						cacheMap.updateStatus(fromURI, CacheItem.CacheStatus.DOWNLOADED);
						boolean autoPlay = intent.getBooleanExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.AUTOPLAY", false);
						if (autoPlay) {
							// The autoplay PendingIntent comes from the original download request;
							// a cancelled one is skipped.
							PendingIntent play = intent.getParcelableExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.AUTOPLAY_INTENT");
							if (play != null) {
								try {
									play.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// Worked out before the removal below, which would otherwise make
						// isPending false.
						boolean pending = isCurrentFile || isPending(fromURI);
						if (pendingFiles != null) {
							pendingFiles.remove(fromURI);
							if (pendingFiles.isEmpty()) {
								pendingFiles = null;
							}
						}
						sendDownloaded(fromURI, toPath);
						// Example: two started downloads give activeCount 2; the first end drops
						// it to 1, and the second drops it to 0, which saves a changed map and
						// removes the foreground notification.
						if (pending) {
							activeCount--;
							if (activeCount <= 0) {
								activeCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// For another cache file, the key and path are passed to the updater service,
					// and its SAVED result comes back through AudioCacheUpdaterReceiver.
					if (!isCurrentFile) {
						// the download belongs to another cache file, let the updater record it there
						String toPath = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.TO_PATH");
						if (fileName != null && fileName.length() > 0
								&& fromURI != null && fromURI.length() > 0
								&& toPath != null && toPath.length() > 0) {
							Intent setDownload = new Intent("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(),
									AudioCacheUpdater.class);
							if (intent != null) {
								// Copies the downloader's extras, so the updater also gets the
								// autoplay extras.
								setDownload.putExtras(intent.getExtras());
							}
							setDownload.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.AUDIO_CACHE_FILENAME", fileName);
							setDownload.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.KEY", fromURI);
							setDownload.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, setDownload);
						}
					}
				}
				return;
			}
			// Shows the downloading file name and the byte counts in the download notification;
			// for example, TO_PATH "/cache/a.mp3" is shown as "a.mp3".
			if ("com.telsaria.calma.pedrocapo.musicmp3.calma.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromURI = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0) {
					if (isCurrentFile || cacheMap.isDownloaded(fromURI)) {
						long progress = intent.getLongExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.TO_PATH");
						String fileDownLoading = getFileName(toPath);
						Notification notification = getNotificationBuilder()
								.setContentText(fileDownLoading)
								.setProgress((int) total, (int) progress, false)
								.build();
						// Uses the same id as startForeground, so the foreground notification is
						// updated in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
				return;
			}
			if ("com.telsaria.calma.pedrocapo.musicmp3.calma.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromURI = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0) {
					// A cancelled download gets CANCELLED status, and only the count and pending
					// set are updated; nothing is broadcast to clients here.
					if (isCurrentFile || cacheMap.isDownloaded(fromURI)) {
						cacheMap.updateStatus(fromURI, CacheItem.CacheStatus.CANCELLED);
						boolean pending = isCurrentFile || isPending(fromURI);
						if (pending) {
							if (pendingFiles != null) {
								pendingFiles.remove(fromURI);
								if (pendingFiles.isEmpty()) {
									pendingFiles = null;
								}
							}
							activeCount--;
							if (activeCount <= 0) {
								activeCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}
			if ("com.telsaria.calma.pedrocapo.musicmp3.calma.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromURI = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0) {
					if (isCurrentFile || cacheMap.isDownloaded(fromURI)) {
						cacheMap.updateStatus(fromURI, CacheItem.CacheStatus.ERROR);
						String msg = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.ERROR_MESSAGE");
						// With a message, ERROR carries it but no FILE extra; without one, the
						// generic error is sent.
						if (msg != null && msg.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.ERROR_MESSAGE", msg);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							sendError();
						}
						boolean pending = (isCurrentFile || isPending(fromURI));
						if (pending) {
							if (pendingFiles != null) {
								pendingFiles.remove(fromURI);
								if (pendingFiles.isEmpty()) {
									pendingFiles = null;
								}
							}
							activeCount--;
							if (activeCount <= 0) {
								activeCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}
		}
	}

	// Acts only on results for savingFile. Each of the three outcomes clears it and then starts
	// any queued load, so a queued load begins only after the save has ended.
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					// Copies the start time rather than the current time, as isChanged relies on.
					lastSaveTime = saveStartTime;
					Intent i = new Intent();
					i.setAction("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(i);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
				return;
			}
			if ("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					sendCancelled(fileName);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
				return;
			}
			if ("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					sendError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
				return;
			}
		}
	}

	// Handles updater results for downloads that belonged to another cache file when they ended.
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.AUTOPLAY", false);
					if (autoPlay) {
						PendingIntent play = intent.getParcelableExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.AUTOPLAY_INTENT");
						if (play != null) {
							try {
								play.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// DOWNLOADED is broadcast whether or not the key is pending; pending only adds
					// the count and foreground bookkeeping.
					boolean pending = isPending(key);
					if (pending) {
						if (pendingFiles != null) {
							pendingFiles.remove(key);
							if (pendingFiles.isEmpty()) {
								pendingFiles = null;
							}
						}
						sendDownloaded(key, path);
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						sendDownloaded(key, path);
					}
				}
				return;
			}
			// A cancelled or failed update is not rebroadcast; only a pending key adjusts the
			// count.
			if ("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean pending = isPending(key);
					if (pending) {
						if (pendingFiles != null) {
							pendingFiles.remove(key);
							if (pendingFiles.isEmpty()) {
								pendingFiles = null;
							}
						}
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean pending = isPending(key);
					if (pending) {
						if (pendingFiles != null) {
							pendingFiles.remove(key);
							if (pendingFiles.isEmpty()) {
								pendingFiles = null;
							}
						}
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// Saves the current map under the given name; startSave ignores an empty name.
	private void saveCache(String fileName) {
		startSave(fileName, cacheMap);
	}

	// Uses an ArraySet, so adding a key twice keeps it once.
	private void addPending(String key) {
		if (pendingFiles == null) {
			pendingFiles = new ArraySet<>();
		}
		pendingFiles.add(key);
	}

	// Ignores an empty name and a load already running for the same name. The loader is started as
	// an ordinary service, and its result comes back to AudioCacheLoaderReceiver.
	final void loadCache(String fileName) {
		if (fileName == null || fileName.length() == 0) {
			return;
		}
		if (fileName.equals(loadingFile)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FILENAME", fileName);
		loadingFile = fileName;
		startService(intent);
		if (fileName.equals(queuedFile)) {
			queuedFile = "";
		}
	}

	// Forwards to the current map; does nothing after onDestroy.
	@Override
	public final void updateProgress(String key, int value) {
		if (cacheMap != null) {
			cacheMap.updateProgress(key, value);
		}
	}

	@Override
	public final void updateStatus(String key, CacheItem.CacheStatus value) {
		if (cacheMap != null) {
			cacheMap.updateStatus(key, value);
		}
	}

	// Clients receive the source URI and the local path of the finished file.
	final void sendDownloaded(String fromURI, String path) {
		Intent i = new Intent();
		i.setAction("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FROM_URI", fromURI);
		i.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	public final void setDownloaded(String key, boolean value) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(key, value);
		}
	}

	// The cache key travels in the FROM_URI extra, as in the other broadcasts.
	final void sendDeleted(String fileName, String path) {
		Intent i = new Intent();
		i.setAction("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FROM_URI", fileName);
		i.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	// Each bind returns a new LocalBinder that holds this service.
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	// Sets up the broadcast manager, cache directory and notification channel before the
	// receivers, since the receivers and their handlers use all three. Each receiver is registered
	// only when its field is null.
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		AudioCacheMap.setCacheDirectory(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Android O and later need a channel before notifications can be shown; low importance
		// makes no sound, and the settings below hide it on the lock screen and turn off the
		// badge, lights and vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel serviceChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			serviceChannel.setShowBadge(false);
			serviceChannel.enableLights(false);
			serviceChannel.enableVibration(false);
			notificationManager.createNotificationChannel(serviceChannel);
		}
		// A missing map, or the shared EMPTY one, is replaced with a fresh map, so this service
		// never wires its listeners into the shared map.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteListener);
		}
		cacheMap.statusListener = statusListener;
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telsaria.calma.pedrocapo.musicmp3.calma.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.telsaria.calma.pedrocapo.musicmp3.calma.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.telsaria.calma.pedrocapo.musicmp3.calma.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.telsaria.calma.pedrocapo.musicmp3.calma.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.telsaria.calma.pedrocapo.musicmp3.calma.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Clears tracking when the receiver is registered, so only results for saves
				// started from now on are matched.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	// Unregisters the receivers, starts a final save if anything changed, and detaches this
	// service's listeners from the maps, which can outlive it in the static registry.
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Cleared here so the final save below is not skipped because an earlier save of the
			// same name had not reported back.
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The receivers are already gone, so this instance does not see the result of this save.
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		// So are those of the maps this service switched away from.
		if (sCacheMaps != null) {
			// Compared by identity, so only maps wired to this instance are detached, and maps
			// wired by another instance keep their listeners.
			for (AudioCacheMap map : sCacheMaps.values()) {
				if (map.statusListener == statusListener) {
					map.statusListener = null;
					map.deleteListener = null;
				}
			}
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	// Dispatches on the intent action; START and SET_ITEM only make sure the service is running.
	// START_NOT_STICKY means the system does not recreate the service after killing it unless
	// start intents are still waiting.
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FILENAME");
			// An empty name falls back to the current cache file.
			if ((fileName == null || fileName.length() == 0)) {
				if (currentFile != null && currentFile.length() > 0) {
					fileName = currentFile;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save runs only when the map changed since the last
			// finished save.
			if (!onlyIfChanged || isChanged()) {
				saveCache(fileName);
			}
		} else if (action.equals("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0)) {
				if (currentFile != null && currentFile.length() > 0) {
					fileName = currentFile;
				}
			}
			loadCache(fileName);
		} else if (action.equals("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCache.action.DOWNLOAD")) {
			String fromURI = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.AUTOPLAY_INTENT");
			download(fromURI, overwrite, autoPlay, autoPlayIntent);
		} else if (action.equals("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCache.action.DELETE")) {
			String fromURI = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FROM_URI");
			deleteCached(fromURI);
		}
		return START_NOT_STICKY; 
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	final void sendLoaded(String fileName) {
		Intent i = new Intent();
		i.setAction("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(i);
	}

	final void sendCancelled(String fileName) {
		Intent i = new Intent();
		i.setAction("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(i);
	}

	// Null-safe: a null key or an empty set counts as not pending.
	final boolean isPending(String key) {

		return (pendingFiles != null && key != null && pendingFiles.contains(key));
	}

	// Starts a download with no overwrite and no autoplay.
	public final boolean downloadSimple(String fromURI) {
		return download(fromURI, false, false, null);
	}

	/**
	 * Starts downloading a file into the cache unless it is pending or already cached
	 * @param fromURI absolute URI to download
	 * @param overwrite should overwrite cached file
	 * @param autoPlay play as soon as possible
	 * @param autoPlayIntent intent sent to start playing
	 * @return true if already pending, already in cache or the download was started
	 */
	public final boolean download(String fromURI, boolean overwrite,
								  boolean autoPlay, PendingIntent autoPlayIntent) {
		// A URI already pending returns true without starting a second download.
		if (isPending(fromURI)) {
			return true;
		}
		if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
			// Cached and still on disk: the status becomes READY and ALREADY_IN_CACHE is sent. If
			// the file has gone, the code falls through and downloads it again.
			if (!overwrite && cacheMap.isInCache(fromURI)) {
				String path = cacheMap.getPath(fromURI);
				if (new File(path).exists()) {
					cacheMap.updateStatus(fromURI, CacheItem.CacheStatus.READY);
					Intent alreadyIntent = new Intent();
					alreadyIntent.setAction("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCache.broadcast.ALREADY_IN_CACHE");
					alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					alreadyIntent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FROM_URI", fromURI);
					alreadyIntent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(alreadyIntent);
					return true;
				}
			}
			// When CachePreferences does not allow downloads, nothing is queued and the method
			// returns false.
			if (CachePreferences.canDownload()) {
				cacheMap.updateStatus(fromURI, CacheItem.CacheStatus.QUEUED);
				new File(cacheMap.getCacheDirectory()).mkdirs();
				// The path is set in the map before the download starts, so TO_PATH and later
				// getPath calls agree.
				cacheMap.setPath(fromURI, cacheMap.createPath(fromURI));
				Intent downloadFile = new Intent(this, FileDownloader.class);
				downloadFile.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FROM_URI", fromURI);
				downloadFile.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.TO_PATH", cacheMap.getPath(fromURI));
				downloadFile.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.ACCEPT_HEADER", "audio/*");
				downloadFile.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.AUTOPLAY", autoPlay);
				// Stamps the current cache file name, so the receivers can tell whether a result
				// still belongs to the current map after a switch.
				downloadFile.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.AUDIO_CACHE_FILENAME", currentFile);
				downloadFile.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayIntent != null) {
					downloadFile.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.AUTOPLAY_INTENT", autoPlayIntent);
				}
				downloadFile.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.OVERWRITE", false);
				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				downloadFile.putStringArrayListExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				Notification n = getNotificationBuilder()
						.setContentText("")
						.build();
				// The count rises only for a download that is started. startForeground is called
				// each time with the same notification id.
				activeCount++;
				startForeground(R.id.audio_download_notification, n);
				// The service is in the foreground before the download starts, and the URI is
				// marked pending only after it starts.
				startService(downloadFile);
				addPending(fromURI);
				return true;
			}
		}
		return false;
	}

	// A cancel is sent only for QUEUED or DOWNLOADING items; the downloader then reports
	// CANCELLED, which FileDownloaderReceiver handles.
	public final void cancelDownload(String fromURI) {
		if (cacheMap != null) {
			if (fromURI != null && fromURI.length() > 0) {
				CacheItem.CacheStatus status = cacheMap.getStatus(fromURI);
				if (status == CacheItem.CacheStatus.QUEUED
						|| status == CacheItem.CacheStatus.DOWNLOADING) {
					Intent intent = new Intent("com.telsaria.calma.pedrocapo.musicmp3.calma.FileDownloader.action.CANCEL",null,
							getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FROM_URI", fromURI);
					intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.AUDIO_CACHE_FILENAME", currentFile);
					startService(intent);
				}
			}
		}
	}

	/**
	 * setCurrentFile
	 * @param value name of the cache file, will be used as key for the cache list
	 */
	public final void setCurrentFile(String value) {
		if (value.length() > 0) {
			if (cacheMap != null) {
				// The same name again changes nothing.
				if (value.equals(currentFile)) {
					return;
				}
				// For the first name, the map built before any name was set is kept: it either
				// moves under the new name or is merged into a map already registered there.
				if (currentFile == null || currentFile.length() <= 0) {
					switchCache(value, true);
					return;
				}
				// The old map is registered and saved under its old name before switching, and the
				// new name then starts from its registered map or from an empty one that gets
				// loaded.
				putCacheMap(currentFile, cacheMap);
				saveCache(currentFile);
			}
			// With no current map, the switch runs without saving anything.
			switchCache(value, false);
		}
	}

	/**
	 * requestLoad a cache file to be merged into the current one and deleted
	 * @param value name of the cache file
	 */
	public final void requestLoad(String value) {
		if (value.length() > 0) {
			boolean alreadyNotFound;
			if (value.length() > 0) {
				// Names flagged by markNotFound are skipped, so a merged or missing file is not
				// requested twice.
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				alreadyNotFound = (prefs != null)
						&& prefs.getBoolean("notfound_" + value, false);
			} else {
				alreadyNotFound = false;
			}
			// The current file is never merged into itself. The loader is started with
			// MERGE_AND_DELETE, and AudioCacheLoaderReceiver's merge branch handles the result.
			if (!alreadyNotFound && !value.equals(currentFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FILENAME", value);
				intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * getCacheItem value of requested item
	 * @param key item name
	 * @return cache item, or an empty item if there is no cache map
	 */
	public final CacheItem getCacheItem(String key) {
		// After onDestroy there is no map, so an empty item is returned instead of null.
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		} else {
			return CacheItem.empty();
		}
	}

	// Returns true once a cached entry is handled, even though a file deletion reports back later.
	// It returns false when there is no map, the URI is empty, downloads are not allowed, or the
	// URI is not cached.
	public final boolean deleteCached(final String fromURI) {
		if (cacheMap != null && fromURI != null && fromURI.length() > 0
				&& CachePreferences.canDownload() && cacheMap.isInCache(fromURI)) {
			final String path = cacheMap.getPath(fromURI);
			// Kept for the callback, which may come after onDestroy has dropped cacheMap.
			final AudioCacheMap map = cacheMap;
			if (path != null && path.length() > 0) {
				File f = new File(path);
				if (f.exists()) {
					// The deletion runs in the background; on success the entry is reset to not
					// downloaded and READY and DELETED is broadcast, otherwise an error with the
					// path is sent.
					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public final void onDeleted(boolean result) {
							if (result) {
								map.setDownloaded(fromURI, false);
								map.updateStatus(fromURI, CacheItem.CacheStatus.READY);
								sendDeleted(fromURI, path);
							} else {
								sendErrorFor(fromURI, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
					return true;
				}
				// file does not exist
				cacheMap.setDownloaded(fromURI, false);
				cacheMap.updateStatus(fromURI, CacheItem.CacheStatus.READY);
			}
			return true;
		}
		return false;
	}

	// These lookups return false or "" after onDestroy, when there is no map.
	public final boolean isDownloaded(String fromURI) {
		if (cacheMap != null) {
			return cacheMap.isDownloaded(fromURI);
		}
		return false;
	}

	public final boolean isInCache(String fromURI) {
		if (cacheMap != null) {
			return cacheMap.isInCache(fromURI);
		}
		return false;
	}

	public final String getCachedPath(String fromURI) {
		if (cacheMap != null) {
			return cacheMap.getPath(fromURI);
		}
		return "";
	}

	// Returning true makes the system call onRebind instead of onBind when clients bind again.
	@Override
	public boolean onUnbind(Intent intent) {
		return true;	// enable onRebind
	}

}
