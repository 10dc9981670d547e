/*
 * Runnable that shows dialog 2 for one AudioItem without any track lookup: it removes dialog 3 and
 * the old image, then takes only the title and description from the item.
 */
package com.telsaria.calma.pedrocapo.musicmp3.calma;

final class Audio470075ShowInfoRunnable implements Runnable {
  
  final Audio470077 activity;
  final AudioItem item;
  
  Audio470075ShowInfoRunnable(Audio470077 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run() {
    activity.removeDialog(3);
    activity.removeTrackInfoImage();
    activity.hideAudioInfo();
    activity.trackInfoTitle = item.title;
    // Artist, album, year and shoutcast are blanked so that values from an earlier item do not
    // carry over.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.setTrackInfoMessage();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }

}
