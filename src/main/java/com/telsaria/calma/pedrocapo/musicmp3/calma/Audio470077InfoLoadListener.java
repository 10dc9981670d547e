/*
 * Load listener tied to one AudioItem: it forwards metadata with that item to the activity's
 * setStreamMetadata and, for two result codes, stores the response text in lastHtml.
 */
package com.telsaria.calma.pedrocapo.musicmp3.calma;

final class Audio470077InfoLoadListener implements PlaylistLoadListener {
  
  final Audio470077 activity;
  final AudioItem item;
  
  Audio470077InfoLoadListener(Audio470077 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public void onMetadataLoaded(StreamMetadata meta) {
    activity.setStreamMetadata(item, meta);
  }

  @Override
  public void onResponse(String html, int result) {
    // the response text is only kept for the result codes -3 and -1
    if (result == -3 || result == -1)
      activity.lastHtml = html;
  }

}
