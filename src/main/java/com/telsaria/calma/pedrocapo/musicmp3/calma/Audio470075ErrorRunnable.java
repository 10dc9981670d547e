package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast.
 */
final class Audio470075ErrorRunnable implements Runnable {
  
  final Audio470077 instance;
  
  Audio470075ErrorRunnable(Audio470077 instance) {
    this.instance = instance;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run() {
    instance.removeDialog(3);
    // Toast.makeText needs a Looper thread, so this must run on the UI thread.
    Toast.makeText(instance, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
