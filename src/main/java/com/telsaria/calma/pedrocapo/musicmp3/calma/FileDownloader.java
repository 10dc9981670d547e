/*
 * Runs download requests one after another on the IntentService worker thread, while cancel
 * requests are also recorded on the main thread in onStartCommand as soon as they arrive. The map
 * of cancel times is the only state the two threads share. onHandleIntent consumes a matching
 * cancel before a download starts, and download checks for one again after each chunk it reads.
 * Every outcome is sent as a local broadcast, built by reply so it carries the request's
 * identifying extras.
 */
package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. The file is
 * written beside TO_PATH and renamed when complete, so TO_PATH exists only for a whole download.
 */
public class FileDownloader extends IntentService {

	static final String ACTION_CANCEL = "com.telsaria.calma.pedrocapo.musicmp3.calma.FileDownloader.action.CANCEL";
	private static final String EXTRA = "com.telsaria.calma.pedrocapo.musicmp3.calma.extra.";
	private static final String BROADCAST = "com.telsaria.calma.pedrocapo.musicmp3.calma.FileDownloader.broadcast.";

	// URI -> time of its cancel request. A download requested up to that time is cancelled.
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();

	/**
	 * The name given to super becomes the name of the worker thread.
	 */
	public FileDownloader() {
		super("FileDownloader");
	}

	// A cancel is noted here, on arrival, so the download in flight on the worker sees it.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromURI = intent.getStringExtra(EXTRA + "FROM_URI");
			if (fromURI != null) {
				// A cancel without a TIMESTAMP is stamped with its arrival time, so it covers
				// every request stamped at or before that moment.
				cancels.put(fromURI, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
			}
		}
		// Cancels are queued as well, so onHandleIntent can answer one that no download consumed.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean takeCancel(String fromURI, long timestamp) {
		Long cancelTime = cancels.get(fromURI);
		// A cancel applies only to requests stamped no later than itself: a cancel at 1200 stops a
		// request stamped 1000, but not one stamped 1500, and in that case the entry stays in the
		// map.
		if (cancelTime != null && cancelTime >= timestamp) {
			cancels.remove(fromURI);
			return true;
		}
		return false;
	}

	/**
	 * Echoing FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME lets receivers match each reply to its
	 * request.
	 */
	private Intent reply(String result, Intent request) {
		Intent reply = new Intent(BROADCAST + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		reply.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
		reply.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		return reply;
	}

	private void send(String result, Intent request) {
		Intent reply = reply(result, request);
		// Only the DOWNLOADED reply carries the autoplay extras.
		if ("DOWNLOADED".equals(result)) {
			reply.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			reply.putExtra(EXTRA + "AUTOPLAY_INTENT", request.<android.os.Parcelable>getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	private void sendError(Intent request, String message) {
		Intent reply = reply("ERROR", request);
		reply.putExtra(EXTRA + "ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	private void sendProgress(Intent request, long progress, long total) {
		Intent reply = reply("PROGRESS", request);
		reply.putExtra(EXTRA + "PROGRESS_BYTES", progress);
		reply.putExtra(EXTRA + "TOTAL_BYTES", total);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fromURI = intent.getStringExtra(EXTRA + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// A cancel that met no download still answers, so a queued entry does not stay
			// queued.
			if (fromURI != null && cancels.remove(fromURI) != null) {
				send("CANCELLED", intent);
			}
			return;
		}
		// This handles a cancel that arrived while the request was still waiting in the queue.
		if (takeCancel(fromURI, intent.getLongExtra(EXTRA + "TIMESTAMP", 0))) {
			send("CANCELLED", intent);
			return;
		}
		download(intent, fromURI);
	}

	private void download(Intent intent, String fromURI) {
		// A request without a TIMESTAMP gets 0, so any cancel recorded for its URI stops it.
		long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
		ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
		HttpURLConnection connection = null;
		File part = new File(toPath + ".part");
		try {
			connection = (HttpURLConnection) new URL(fromURI).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				sendError(intent, getString(R.string.download_error_http, code, connection.getResponseMessage()));
				return;
			}
			String type = connection.getContentType();
			// "audio/mpeg; charset=x" gives "audio/mpeg", and a missing content type gives "".
			String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
			if (unacceptable != null && unacceptable.contains(mime)) {
				sendError(intent, getString(R.string.download_error_type, mime));
				return;
			}
			// An unknown length, reported as -1, becomes 0, so a total of 0 means the size is
			// unknown.
			long total = Math.max(connection.getContentLengthLong(), 0);
			// DOWNLOADING is sent only after both the status code and the content type have
			// passed.
			send("DOWNLOADING", intent);
			part.getParentFile().mkdirs();
			boolean cancelled = false;
			// Because lastSent starts at 0, the first chunk always reports progress.
			long done = 0, lastSent = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[16384];
				int n;
				while ((n = in.read(buffer)) != -1) {
					// Cancels are checked once per chunk of up to 16384 bytes, before that chunk
					// is written.
					if (takeCancel(fromURI, timestamp)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					// At most four progress reports a second.
					if (now - lastSent >= 250) {
						sendProgress(intent, done, total);
						lastSent = now;
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				part.delete();
				send("CANCELLED", intent);
				return;
			}
			// This final report is sent even when the last one was throttled, so receivers see the
			// full byte count.
			sendProgress(intent, done, total);
			if (!part.renameTo(new File(toPath))) {
				part.delete();
				sendError(intent, getString(R.string.download_error, toPath));
				return;
			}
			send("DOWNLOADED", intent);
		} catch (IOException e) {
			// Any IOException, including a bad URL or a timeout, removes the partial file before
			// ERROR is sent.
			part.delete();
			sendError(intent, getString(R.string.download_error, e.toString()));
		} finally {
			if (connection != null) {
				// This runs on every path, including the early returns after an HTTP error or a
				// rejected content type.
				connection.disconnect();
			}
		}
	}
}
