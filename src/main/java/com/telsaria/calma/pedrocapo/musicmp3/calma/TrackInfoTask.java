package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Base of the track info fetches. The listener gets the result on the main thread, with
 * StreamMetadata.empty() when there is nothing to show. After cancel(true) it is not called.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {

	static final int TIMEOUT_MILLIS = 15000;
	/**
	 * Longest text read from a page. Status pages are a few hundred characters.
	 */
	static final int MAX_TEXT_CHARS = 65536;

	private final TrackInfoTaskListener listener;

	TrackInfoTask(TrackInfoTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		if (this.listener != null) {
			this.listener.onTrackInfoTaskComplete(metadata != null ? metadata : StreamMetadata.empty());
		}
	}

	/**
	 * Reads an http(s) address as text. Null for another scheme, a failed connection, a status
	 * other than 200, a body that is not text (an audio stream, say) or a cancelled task.
	 */
	String fetchText(String address) {
		HttpURLConnection connection = null;
		try {
			URLConnection urlConnection = new URL(address).openConnection();
			if (!(urlConnection instanceof HttpURLConnection)) {
				return null;
			}
			connection = (HttpURLConnection) urlConnection;
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// SHOUTcast servers send the page to browsers and the audio to any other client.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || this.isCancelled()) {
				return null;
			}
			String type = connection.getContentType();
			if (type != null && !type.toLowerCase().startsWith("text/")) {
				return null;
			}

			Charset charset = StandardCharsets.UTF_8;
			int index = type != null ? type.toLowerCase().indexOf("charset=") : -1;
			if (index != -1) {
				try {
					charset = Charset.forName(type.substring(index + 8).replace("\"", "").trim());
				}
				catch (IllegalArgumentException e) {
					// An unknown charset name leaves UTF-8.
				}
			}

			StringBuilder text = new StringBuilder();
			try (Reader reader = new InputStreamReader(connection.getInputStream(), charset)) {
				char[] buffer = new char[4096];
				int count;
				while (!this.isCancelled() && text.length() < MAX_TEXT_CHARS && (count = reader.read(buffer)) != -1) {
					text.append(buffer, 0, count);
				}
			}
			return this.isCancelled() ? null : text.toString();
		}
		catch (IOException e) {
			return null;
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
