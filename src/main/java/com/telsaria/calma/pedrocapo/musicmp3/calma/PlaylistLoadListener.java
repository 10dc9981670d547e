package com.telsaria.calma.pedrocapo.musicmp3.calma;

/**
 * Callbacks of a load for one item: its stream metadata, and the response text with the load's
 * result code.
 */
public interface PlaylistLoadListener {

	void onMetadataLoaded(StreamMetadata meta);

	void onResponse(String html, int result);
}
