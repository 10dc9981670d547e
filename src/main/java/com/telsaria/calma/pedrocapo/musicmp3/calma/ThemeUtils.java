package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads attributes and colours from themes.
 */
final class ThemeUtils {

  private ThemeUtils() {
  }

  /**
   * @return the resource id the attribute points at in the context's theme, or 0.
   */
  static int resolveAttr(Context context, int attr) {
    TypedValue value = new TypedValue();
    if (!context.getTheme().resolveAttribute(attr, value, true)) {
      return 0;
    }
    return value.resourceId;
  }

  /**
   * @return the colour the attribute gives in the context's theme, or 0 when it gives none.
   */
  static int resolveColor(Context context, int attr) {
    return colorOf(context.getTheme(), attr, 0);
  }

  static Resources.Theme themeFrom(Context context, int themeResId) {
    Resources.Theme theme = context.getResources().newTheme();
    theme.applyStyle(themeResId, true);
    return theme;
  }

  /**
   * The active colour is the theme's primary text colour.
   */
  static int activeColorFor(Resources.Theme theme) {
    return colorOf(theme, android.R.attr.textColorPrimary, 0xFFFFFFFF);
  }

  /**
   * The inactive colour is the theme's secondary text colour, or the active colour at half its
   * opacity when that is missing or the same.
   */
  static int inactiveColorFor(Resources.Theme theme, int activeColor) {
    int halfActive = (activeColor & 0x00FFFFFF) | ((activeColor >>> 25) << 24);
    int color = colorOf(theme, android.R.attr.textColorSecondary, halfActive);
    return color == activeColor ? halfActive : color;
  }

  private static int colorOf(Resources.Theme theme, int attr, int defaultColor) {
    TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
    try {
      return a.getColor(0, defaultColor);
    } finally {
      a.recycle();
    }
  }

}
