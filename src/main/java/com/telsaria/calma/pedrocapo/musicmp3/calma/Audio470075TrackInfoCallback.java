/*
 * Track-info listener for one AudioItem. It closes dialog 3, copies artist, album and year from
 * the loaded TrackInfo into the activity alongside the item's title and description, then builds
 * the message and shows dialog 2.
 */
package com.telsaria.calma.pedrocapo.musicmp3.calma;

final class Audio470075TrackInfoCallback implements TrackInfoListener {
  
  final Audio470077 activity;
  final AudioItem item;
  
  Audio470075TrackInfoCallback(Audio470077 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  /* (non-Javadoc)
   * @see com.telsaria.calma.pedrocapo.musicmp3.calma.TrackInfoListener#onTrackInfoLoaded(com.telsaria.calma.pedrocapo.musicmp3.calma.TrackInfo)
   */
  @Override
  public void onTrackInfoLoaded(TrackInfo info) {
    activity.removeDialog(3);
    activity.removeTrackInfoImage();
    activity.trackInfoTitle = item.title;
    // A null TrackInfo still opens the dialog, with those three fields blank.
    if (info != null) {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year; 
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.setTrackInfoMessage();
    activity.showingTrackInfo = true;
    activity.hideAudioInfo();
    activity.showDialog(2);
  }

}
