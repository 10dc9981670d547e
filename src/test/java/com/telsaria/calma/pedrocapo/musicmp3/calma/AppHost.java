package com.telsaria.calma.pedrocapo.musicmp3.calma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host's part that Robolectric leaves undone: it hands the app the services it binds and
 * runs the intents it starts on their services. Used by the start and by tests.
 */
final class AppHost {

	final Application app = RuntimeEnvironment.getApplication();
	final Map<String, Service> services = new HashMap<>();
	final AudioService audioService = bind(AudioService.class, "com.telsaria.calma.pedrocapo.musicmp3.calma.audio.action.START");
	final AudioCacheService cacheService = bind(AudioCacheService.class, "com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCache.action.START");
	ActivityController<Audio470077> controller;

	/** Opens the manifest's launcher activity and runs what it starts until it is idle. */
	Audio470077 launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(Audio470077.class, launch).setup();
		runStartedServices();
		return controller.get();
	}

	/** The view of a list row, with the list laid out tall enough to hold every row. */
	static View row(Audio470077 activity, int position) {
		return layOutList(activity, 2000).findViewHolderForAdapterPosition(position).itemView;
	}

	/** The list, laid out with the given height. */
	static RecyclerView layOutList(Audio470077 activity, int height) {
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, height);
		return recycler;
	}

	private <T extends Service> T bind(Class<T> cls, String action) {
		T service = Robolectric.buildService(cls).create().get();
		services.put(cls.getName(), service);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls),
				new ComponentName(app, cls), service.onBind(null));
		return service;
	}

	/** Runs the intents the app started on their services, until none is left; false when there were none. */
	boolean runStartedServices() {
		shadowOf(Looper.getMainLooper()).idle();
		boolean any = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			any = true;
			run(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return any;
	}

	/** Runs one started intent on its service; an IntentService handles it on this thread. */
	void run(Intent intent) {
		try {
			String name = intent.getComponent().getClassName();
			Service service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
				services.put(name, service);
			}
			if (service instanceof IntentService) {
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				service.onStartCommand(intent, 0, 1);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

}
