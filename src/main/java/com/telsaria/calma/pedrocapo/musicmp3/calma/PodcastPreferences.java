package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the stream type from the default preferences under "stream_type". STREAM is the default.
 */
final class PodcastPreferences {

  private PodcastPreferences() {
  }

  static StreamType getStreamType(Context context) {
    String value = PreferenceManager.getDefaultSharedPreferences(context).getString("stream_type", StreamType.STREAM.name());
    return StreamType.valueOf(value);
  }

}
