package com.telsaria.calma.pedrocapo.musicmp3.calma;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique for the life of the process.
 */
final class IdGenerator {

  private static final AtomicInteger next = new AtomicInteger(1);

  private IdGenerator() {
  }

  static int next() {
    return next.getAndIncrement();
  }

}
