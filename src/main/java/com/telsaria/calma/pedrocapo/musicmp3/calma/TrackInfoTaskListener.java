package com.telsaria.calma.pedrocapo.musicmp3.calma;

/**
 * Receives a track info task's result on the main thread.
 */
public interface TrackInfoTaskListener {

	/**
	 * metadata is never null; StreamMetadata.empty() means there is nothing to show.
	 */
	void onTrackInfoTaskComplete(StreamMetadata metadata);
}
