package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T extends Service> extends Binder {

  public final WeakReference<T> serviceReference;

  public LocalBinder(T service) {
    this.serviceReference = new WeakReference<>(service);
  }

}
