package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.content.Context;

/**
 * Resolves string resources that may be missing. An id of 0 or -1 resolves to "".
 */
final class StringResolver {

  private StringResolver() {
  }

  static String resolve(Context context, int resId) {
    return resId == 0 || resId == -1 ? "" : context.getString(resId);
  }

  /**
   * The share title is the application's label.
   */
  static int getShareTitleId(Context context) {
    return context.getApplicationInfo().labelRes;
  }

}
