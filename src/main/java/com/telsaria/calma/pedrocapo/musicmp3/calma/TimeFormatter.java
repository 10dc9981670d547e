package com.telsaria.calma.pedrocapo.musicmp3.calma;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, for example 65000 as "1:05". A negative
 * time shows as "0:00".
 */
final class TimeFormatter {

  private TimeFormatter() {
  }

  static String format(int millis) {
    int seconds = Math.max(millis, 0) / 1000;
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }

}
