/*
 * Runnable that removes dialog 3 from its Audio470077 activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.widget.Toast;

final class Audio470075ErrorRunnable implements Runnable {
  
  final Audio470077 activity;
  
  Audio470075ErrorRunnable(Audio470077 activity) {
    this.activity = activity;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
