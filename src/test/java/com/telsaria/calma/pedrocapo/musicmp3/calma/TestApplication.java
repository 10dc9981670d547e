package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * The application of every test (robolectric.properties). LocalBroadcastManager is a process-wide
 * singleton, so without this a test would still deliver to the receivers an earlier test left.
 */
public class TestApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

}
