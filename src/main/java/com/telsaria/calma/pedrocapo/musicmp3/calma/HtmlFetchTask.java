package com.telsaria.calma.pedrocapo.musicmp3.calma;

/**
 * Fetches an item's own URL as text. A page in the status format MetadataTask reads gives its
 * figures; any other page, or a URL that serves audio, gives StreamMetadata.empty().
 */
public class HtmlFetchTask extends TrackInfoTask<String> {

	HtmlFetchTask(TrackInfoTaskListener listener) {
		super(listener);
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		StreamMetadata metadata = urls.length > 0 ? MetadataTask.parseStatus(this.fetchText(urls[0])) : null;
		return metadata != null ? metadata : StreamMetadata.empty();
	}
}
