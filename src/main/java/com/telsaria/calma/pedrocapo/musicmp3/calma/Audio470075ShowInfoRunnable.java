package com.telsaria.calma.pedrocapo.musicmp3.calma;

/**
 * Shows dialog 2 for an item without loaded info. Artist, album, year and shoutcast are always
 * empty here.
 */
final class Audio470075ShowInfoRunnable implements Runnable {
  
  final Audio470077 instance;
  final AudioItem item;
  
  Audio470075ShowInfoRunnable(Audio470077 instance, AudioItem item) {
    this.instance = instance;
    this.item = item;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run() {
    instance.removeDialog(3);
    instance.removeTrackInfoImage();
    instance.hideAudioInfo();
    instance.trackInfoTitle = item.title;
    instance.trackInfoArtist = "";
    instance.trackInfoAlbum = "";
    instance.trackInfoYear = "";
    instance.trackInfoShoutcast = "";
    // All fields are set before setTrackInfoMessage and showDialog(2) use them.
    instance.trackInfoDescription = item.description;
    instance.setTrackInfoMessage();
    instance.showingTrackInfo = true;
    instance.showDialog(2);
  }

}
