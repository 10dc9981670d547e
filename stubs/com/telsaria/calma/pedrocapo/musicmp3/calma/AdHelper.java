package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this program. No ad is served: the ad layout
 * stays empty and a refresh has nothing to reload.
 */
final class AdHelper {

  private AdHelper() {
  }

  static void loadAd(Activity activity, LinearLayout adLayout) {
    if (adLayout != null) {
      adLayout.removeAllViews();
    }
  }

  static void refresh() {
  }

}
