package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every half second between start() and stop(). Starting a
 * running timer restarts it.
 */
final class BlinkTimer {

  private static final long INTERVAL_MILLIS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private final Runnable loop = new Runnable() {
    @Override
    public void run() {
      tick.run();
      handler.postDelayed(this, INTERVAL_MILLIS);
    }
  };

  BlinkTimer(Runnable tick) {
    this.tick = tick;
  }

  void start() {
    handler.removeCallbacks(loop);
    handler.postDelayed(loop, INTERVAL_MILLIS);
  }

  void stop() {
    handler.removeCallbacks(loop);
  }

}
