package com.telsaria.calma.pedrocapo.musicmp3.calma;

/**
 * Receives a track's tags once they are read. info is null when none could be read.
 */
public interface TrackInfoListener {

	void onTrackInfoLoaded(TrackInfo info);
}
