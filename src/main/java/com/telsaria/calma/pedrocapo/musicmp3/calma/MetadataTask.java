package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.text.Html;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its SHOUTcast server's /7.html page. The page body is one
 * line, "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,
 * songTitle", with streamStatus 1 while a source is on air and the title last, so it may hold
 * commas.
 */
public class MetadataTask extends TrackInfoTask<String> {

	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	MetadataTask(TrackInfoTaskListener listener) {
		super(listener);
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		String statusUrl = urls.length > 0 ? getStatusUrl(urls[0]) : null;
		StreamMetadata metadata = statusUrl != null ? parseStatus(this.fetchText(statusUrl)) : null;
		return metadata != null ? metadata : StreamMetadata.empty();
	}

	/**
	 * The status page of the server behind a stream: "http://host:8000/;stream.mp3" gives
	 * "http://host:8000/7.html". Null when the address is not http(s).
	 */
	static String getStatusUrl(String streamUrl) {
		try {
			URL url = new URL(streamUrl);
			String protocol = url.getProtocol();
			if (!"http".equals(protocol) && !"https".equals(protocol)) {
				return null;
			}
			return new URL(protocol, url.getHost(), url.getPort(), "/7.html").toString();
		}
		catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * The figures of a status page, or null when the text does not hold the six numbers. The
	 * server names one limit, which fills both listenerLimit and maxListeners.
	 */
	static StreamMetadata parseStatus(String page) {
		if (page == null) {
			return null;
		}
		Matcher matcher = BODY.matcher(page);
		String body = matcher.find() ? matcher.group(1) : page;
		String[] fields = Html.fromHtml(body).toString().trim().split(",", 7);
		if (fields.length < 6) {
			return null;
		}

		StreamMetadata metadata = new StreamMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.online = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.listenerLimit = Integer.parseInt(fields[3].trim());
			metadata.maxListeners = metadata.listenerLimit;
			// fields[4], the unique listeners, is not shown.
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e) {
			return null;
		}
		metadata.nowPlaying = fields.length > 6 ? fields[6].trim() : "";
		return metadata;
	}
}
