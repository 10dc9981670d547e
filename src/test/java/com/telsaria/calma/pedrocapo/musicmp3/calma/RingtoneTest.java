/*
 * Tests setting a track as the default ringtone, notification or alarm sound, from the screen's
 * menu through SetRingtoneService to the media store and the system default. setUp grants storage
 * access, mounts storage, allows the write-settings app op and records every RINGTONE_SET or ERROR
 * broadcast; each test then changes one of those conditions. Choices are made with
 * TrackInfoTest.choose. startedService picks the SetRingtoneService intent out of the started
 * queue, and runService handles it synchronously and returns the newest broadcast. Remote tracks
 * come from a local HTTP server, so a download can either succeed or answer 404.
 */
package com.telsaria.calma.pedrocapo.musicmp3.calma;

import static com.telsaria.calma.pedrocapo.musicmp3.calma.TrackInfoTest.choose;
import static com.telsaria.calma.pedrocapo.musicmp3.calma.TrackInfoTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private Application app;
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	/**
	 * Kept so tearDown can pause, stop and destroy a screen the test opened.
	 */
	private ActivityController<Audio470077> controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setCanWrite(true);
		IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
		filter.addAction(SetRingtoneService.ACTION_ERROR);
		// Broadcasts sent with CATEGORY_DEFAULT only match a filter that lists it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// controller stays null in tests that never open the screen.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	private void setCanWrite(boolean allowed) {
		// MODE_ERRORED denies writing system settings, and the screen checks this before starting
		// the service.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getOpPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** The next SetRingtoneService intent the app started, or null. */
	private Intent startedService() {
		Intent intent;
		// Started intents for other services are consumed and skipped. Null means no
		// SetRingtoneService intent is left.
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (intent != null && !SetRingtoneService.class.getName().equals(intent.getComponent().getClassName()));
		return intent;
	}

	private Intent runService(Intent intent) {
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		idle();
		// broadcasts is never cleared, so the last entry is this run's result; each run is
		// expected to broadcast once.
		return broadcasts.get(broadcasts.size() - 1);
	}

	private long size(Uri uri) throws IOException {
		long size = 0;
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			while (in.read() != -1) size++;
		}
		return size;
	}

	@Test
	public void eachMenuItemSetsThatDefaultSoundFromTheBundledTrack() throws IOException {
		Audio470077 activity = (controller = TrackInfoTest.startScreen()).get();
		// In each pair, the first value given to choose goes with the sound type beside it. Each
		// type must land in its own folder with only its own IS_ flag set.
		int[][] choices = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION}, {3, RingtoneManager.TYPE_ALARM}};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		for (int i = 0; i < choices.length; i++) {
			assertTrue(choose(activity, choices[i][0], 0));
			Intent result = runService(startedService());
			assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, result.getAction());
			assertEquals(choices[i][1], result.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
			assertEquals("Calm Morning", result.getStringExtra(SetRingtoneService.EXTRA_TITLE));
			// The broadcast URI must be the one now stored as the system default for that type.
			assertEquals(result.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI), RingtoneManager.getActualDefaultRingtoneUri(app, choices[i][1]).toString());
			Uri uri = Uri.parse(result.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI));
			try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
				assertTrue(row.moveToFirst());
				assertEquals(folders[i] + "/", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
				assertEquals("calm_morning.wav", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
				// An IS_PENDING of 0 means the inserted media row was published.
				assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
				for (int j = 0; j < flags.length; j++) {
					assertEquals(i == j ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[j])));
				}
			}
			// The whole bundled file is copied.
			assertEquals(16044, size(uri));
		}
	}

	@Test
	public void withoutWriteSettingsTheConfirmDialogOpensSettingsAndTheChoiceIsReplayed() {
		Audio470077 activity = (controller = TrackInfoTest.startScreen()).get();
		// The grant is revoked only after the screen has started.
		setCanWrite(false);
		assertTrue(choose(activity, 2, 0));
		// While the grant is missing, no service starts and a confirm dialog is shown instead.
		assertNull(startedService());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The settings screen is opened for a result, pointed at this package.
		assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

		setCanWrite(true);
		// Returning with the grant restored replays the remembered notification choice.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		idle();
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, startedService().getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));

		// Coming back without the grant drops the choice.
		setCanWrite(false);
		assertTrue(choose(activity, 3, 0));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		idle();
		assertNull(startedService());
	}

	@Test
	public void liveStreamAndRingtoneWithoutTelephonyAreRefused() {
		Audio470077 activity = (controller = TrackInfoTest.startScreen()).get();
		// Row 3 is the live stream, which cannot become an alarm sound.
		assertTrue(choose(activity, 3, 3));
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(startedService());

		// Without storage permission it is asked for, with the sound type as request code; the choice
		// is replayed when granted, here on a device that turns out to have no telephony.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(choose(activity, 1, 0));
		// The request code 1 matches the first value given to choose.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// The grant is delivered straight to the activity under that same request code.
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		// Without telephony a ringtone is refused with a toast, and no service starts.
		assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertNull(startedService());
		assertFalse(choose(activity, 1, 0));
	}

	@Test
	public void remoteTrackIsDownloadedAndFailingCopiesBroadcastError() throws Exception {
		// Port 0 lets the system pick a free port, and the real port is read back to build the
		// base address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/waves.mp3", exchange -> {
			// The response has a fixed length of 3000 zero bytes, so the saved copy must be
			// exactly that long.
			exchange.sendResponseHeaders(200, 3000);
			exchange.getResponseBody().write(new byte[3000]);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			Intent intent = new Intent(app, SetRingtoneService.class);
			intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
			intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("Waves", base + "/waves.mp3", "", AudioItem.Source.REMOTE));
			// The intent is started directly, with no screen.
			Intent set = runService(intent);
			assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, set.getAction());
			assertEquals(3000, size(Uri.parse(set.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI))));

			// No context is registered for this path, so the server answers 404 and the service
			// reports it in the error message.
			intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("Gone", base + "/gone.mp3", "", AudioItem.Source.REMOTE));
			Intent error = runService(intent);
			assertEquals(SetRingtoneService.ACTION_ERROR, error.getAction());
			assertTrue(error.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("404"));

			// Extras are overwritten on the same intent. An ASSET item in folder "sounds" must
			// fail here and leave the alarm default unset.
			intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
			intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "sounds");
			intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("Bells", "evening_bells.wav", "", AudioItem.Source.ASSET));
			assertEquals(SetRingtoneService.ACTION_ERROR, runService(intent).getAction());
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		} finally {
			// Stopped in finally with no delay, so the port is freed even when an assertion fails.
			server.stop(0);
		}
	}
}
