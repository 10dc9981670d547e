package com.telsaria.calma.pedrocapo.musicmp3.calma;

/**
 * How remote audio is played.
 */
enum StreamType {
  STREAM
}
