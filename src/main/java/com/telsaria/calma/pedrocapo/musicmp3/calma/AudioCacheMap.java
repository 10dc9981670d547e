package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache entries keyed by URI. It is written whole to an app-private file by AudioCacheSaver and
 * AudioCacheUpdater and read back by AudioCacheLoader; the listeners are not saved.
 */
public class AudioCacheMap implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	// Set by AudioCacheService from its context, downloads are written below it.
	private static volatile String cacheDirectory;

	public interface DeleteListener {
		void onDeleteResult(String fileName, String path, boolean result);
	}

	transient DeleteListener deleteListener;
	transient CacheListener.StatusListener statusListener;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	static void setCacheDirectory(Context context) {
		cacheDirectory = new File(context.getCacheDir(), "audio").getPath();
	}

	public String getCacheDirectory() {
		return cacheDirectory;
	}

	/**
	 * A new path in the cache directory for uri, keeping the URI's file name for its extension.
	 */
	public String createPath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "_"
				+ Long.toHexString(System.currentTimeMillis()) + "_" + name).getPath();
	}

	private CacheItem find(String key) {
		return key == null ? null : items.get(key);
	}

	private CacheItem obtain(String key) {
		if (key == null || key.length() == 0) {
			return null;
		}
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public CacheItem getItem(String key) {
		CacheItem item = find(key);
		return item != null ? item : CacheItem.empty();
	}

	public boolean isInCache(String key) {
		CacheItem item = find(key);
		return item != null && item.path != null && item.path.length() > 0;
	}

	public boolean isDownloaded(String key) {
		CacheItem item = find(key);
		return item != null && item.downloaded;
	}

	public void setDownloaded(String key, boolean value) {
		CacheItem item = obtain(key);
		if (item != null) {
			item.downloaded = value;
		}
	}

	public CacheItem.CacheStatus getStatus(String key) {
		CacheItem item = find(key);
		return item != null ? item.status : CacheItem.CacheStatus.NONE;
	}

	public void updateStatus(String key, CacheItem.CacheStatus status) {
		CacheItem item = obtain(key);
		if (item != null && item.status != status) {
			item.status = status;
			CacheListener.StatusListener listener = statusListener;
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	}

	public void updateProgress(String key, int value) {
		CacheItem item = obtain(key);
		if (item != null) {
			item.progress = value;
		}
	}

	/**
	 * The path of key's copy, "" for an entry with none. A key with no entry is returned as it
	 * is, so a path read from an item resolves to itself.
	 */
	public String getPath(String key) {
		CacheItem item = find(key);
		if (item == null) {
			return key;
		}
		return item.path != null ? item.path : "";
	}

	/**
	 * A new path replaces the old copy: the entry is no longer downloaded and the old file, if
	 * any, is deleted with the result sent to deleteListener.
	 */
	public void setPath(final String key, String path) {
		CacheItem item = obtain(key);
		if (item == null) {
			return;
		}
		final String old = item.path;
		item.path = path;
		if (old != null && old.length() > 0 && !old.equals(path)) {
			item.downloaded = false;
			if (new File(old).exists()) {
				new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
					@Override
					public void onDeleted(boolean result) {
						DeleteListener listener = deleteListener;
						if (listener != null) {
							listener.onDeleteResult(key, old, result);
						}
					}
				}).execute(old);
			}
		}
	}

	/**
	 * Takes other's entries over this map's. An entry of other with no path keeps this map's
	 * file (path, downloaded and external) and takes other's status and progress.
	 */
	public void mergeFrom(AudioCacheMap other) {
		if (other == null) {
			return;
		}
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem merged = entry.getValue().copy();
			CacheItem mine = items.get(entry.getKey());
			if (mine != null && (merged.path == null || merged.path.length() == 0)) {
				merged.path = mine.path;
				merged.downloaded = mine.downloaded;
				merged.external = mine.external;
			}
			items.put(entry.getKey(), merged);
		}
	}

	void save(Context context, String fileName) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
		try {
			out.writeObject(this);
		} finally {
			out.close();
		}
	}

	/**
	 * @throws java.io.FileNotFoundException when the file does not exist
	 */
	static AudioCacheMap load(Context context, String fileName) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
		try {
			return (AudioCacheMap) in.readObject();
		} finally {
			in.close();
		}
	}
}
