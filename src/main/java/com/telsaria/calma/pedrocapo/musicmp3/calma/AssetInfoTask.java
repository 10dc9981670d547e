package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled file's own tags. Its artist and title become the now-playing text and its
 * bitrate is given in kbit/s. A file without artist and title tags gives StreamMetadata.empty().
 * The descriptor is closed when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	AssetInfoTask(TrackInfoTaskListener listener) {
		super(listener);
	}

	@Override
	protected StreamMetadata doInBackground(AssetFileDescriptor... files) {
		if (files.length == 0 || files[0] == null) {
			return StreamMetadata.empty();
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try (AssetFileDescriptor file = files[0]) {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			boolean hasArtist = artist != null && artist.trim().length() > 0;
			boolean hasTitle = title != null && title.trim().length() > 0;
			if ((!hasArtist && !hasTitle) || this.isCancelled()) {
				return StreamMetadata.empty();
			}

			StreamMetadata metadata = new StreamMetadata();
			metadata.nowPlaying = hasArtist && hasTitle ? artist.trim() + " - " + title.trim() : (hasArtist ? artist.trim() : title.trim());
			String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
			if (bitrate != null) {
				metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
			}
			return metadata;
		}
		catch (IOException | RuntimeException e) {
			// setDataSource throws for a file it cannot read, parseInt for a bitrate that is no number.
			return StreamMetadata.empty();
		}
		finally {
			try {
				retriever.release();
			}
			catch (IOException e) {
				// Nothing more to free.
			}
		}
	}
}
