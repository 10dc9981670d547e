package com.telsaria.calma.pedrocapo.musicmp3.calma;

/**
 * Fills the track info fields for one item and shows dialog 2. A null info leaves artist, album
 * and year empty.
 */
final class Audio470075TrackInfoCallback implements TrackInfoListener {
  
  final Audio470077 instance;
  final AudioItem item;
  
  Audio470075TrackInfoCallback(Audio470077 instance, AudioItem item) {
    this.instance = instance;
    this.item = item;
  }
  
  /* (non-Javadoc)
   * @see com.telsaria.calma.pedrocapo.musicmp3.calma.TrackInfoListener#onTrackInfoLoaded(com.telsaria.calma.pedrocapo.musicmp3.calma.TrackInfo)
   */
  @Override
  public void onTrackInfoLoaded(TrackInfo info) {
    instance.removeDialog(3);
    instance.removeTrackInfoImage();
    // Every trackInfo field is assigned before setTrackInfoMessage, so none keeps a value from a
    // previous item.
    instance.trackInfoTitle = item.title;
    if (info != null) {
      instance.trackInfoArtist = info.artist;
      instance.trackInfoAlbum = info.album;
      instance.trackInfoYear = info.year; 
    } else {
      instance.trackInfoArtist = "";
      instance.trackInfoAlbum = "";
      instance.trackInfoYear = "";
    }
    instance.trackInfoShoutcast = "";
    instance.trackInfoDescription = item.description;
    instance.setTrackInfoMessage();
    instance.showingTrackInfo = true;
    instance.hideAudioInfo();
    instance.showDialog(2);
  }

}
