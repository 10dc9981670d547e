/*
 * Drives the two playlist manager services from JVM tests and checks what they broadcast and what
 * they persist. setUp clears both static current playlists and registers one local receiver for
 * every broadcast of both the Audio470077 and Audio470075 prefixes, recording each as a short
 * action plus STATUS line. handle77 runs a single intent on a new service instance and drains the
 * main looper, so the list it returns holds just that call's broadcasts. Tests share the static
 * current playlist and the playlist file in app storage, so later steps inside a test depend on
 * the file that earlier steps wrote.
 */
package com.telsaria.calma.pedrocapo.musicmp3.calma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PREFIX_77 = "com.telsaria.calma.pedrocapo.musicmp3.calma.Audio470077.PlaylistManager.";
	private static final String PREFIX_75 = "com.telsaria.calma.pedrocapo.musicmp3.calma.Audio470075.PlaylistManager.";
	/**
	 * Extras use one namespace shared by both managers, while the action and broadcast names carry
	 * a per-manager prefix.
	 */
	private static final String EXTRA = "com.telsaria.calma.pedrocapo.musicmp3.calma.PlaylistManager.extra.";
	/**
	 * intent() points both managers at this same file name, so the Audio470075 test writes and
	 * reads it too.
	 */
	private static final String FILE = "Audio470077_playlist.json";

	private Application app;
	/** Received broadcasts, each as "ACTION_SUFFIX STATUS". */
	private final List<String> received = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		PlaylistScreenTest.withoutPlayer(app);
		// withoutPlayer clears only the Audio470077 current playlist, so the other manager's
		// static playlist is cleared here to keep it from carrying over between tests.
		Audio470075_PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		// Five broadcast names under each of the two prefixes, ten actions in all.
		for (String prefix : new String[] {PREFIX_77, PREFIX_75}) {
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
				filter.addAction(prefix + "broadcast." + name);
			}
		}
		// Every category of an intent must appear in the filter, so broadcasts sent with
		// CATEGORY_DEFAULT only match if it is listed here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Cutting from 12 characters before "PlaylistManager." keeps "Audio470077." or
				// "Audio470075.", so an entry reads like
				// "Audio470077.PlaylistManager.broadcast.PLAYLIST_LOADED null". A missing STATUS
				// extra concatenates as null.
				received.add(action.substring(action.indexOf("PlaylistManager.") - 12) + " " + intent.getStringExtra(EXTRA + "STATUS"));
			}
		}, filter);
	}

	/**
	 * Builds an explicit intent for the given manager class, carrying the file name and the
	 * Audio470077 track resource arrays. SAVE_AFTER_EXPANDING makes an EXPAND also emit
	 * PLAYLIST_SAVED, as the expected lists below show.
	 */
	private Intent intent(String prefix, String action, Class<?> cls) {
		Intent intent = new Intent(prefix + "action." + action, null, app, cls);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio470077_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio470077_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio470077_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio470077_track_types);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private List<String> handle77(Intent intent) {
		// The list is cleared first and the looper idled after, so the returned list, which is the
		// shared field itself, holds only this intent's broadcasts.
		received.clear();
		// onHandleIntent runs on the test thread, so the work is finished before the idle; local
		// broadcasts only reach the receiver during that idle.
		Robolectric.buildService(Audio470077_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return received;
	}

	/**
	 * A playlist with only its key set, which is the unexpanded input an EXPAND fills from the
	 * resource arrays.
	 */
	private Playlist base(String key) {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.key = key;
		return builder.build();
	}

	@Test
	public void firstStartExpandsAndSavesAndSecondStartLoadsTheFile() throws Exception {
		// No file exists yet, so the screen's manager run must expand the resources and save them.
		Audio470077 activity = Robolectric.buildActivity(Audio470077.class).setup().get();
		PlaylistScreenTest.runPlaylistManager(app);
		assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		File file = app.getFileStreamPath(FILE);
		assertTrue(file.exists());
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		assertEquals("Audio470077/playlist_898982_702461_470077", saved.getString("id"));
		// Item 3, the fourth track, is stored with source LIVE.
		assertEquals("LIVE", saved.getJSONArray("items").getJSONObject(3).getString("source"));

		// Dropping the in-memory playlist forces the second start to read the file instead of
		// reusing it.
		Audio470077_PlaylistManager.setCurrentPlaylist(null);
		received.clear();
		activity = Robolectric.buildActivity(Audio470077.class).setup().get();
		PlaylistScreenTest.runPlaylistManager(app);
		assertEquals("Audio470077.PlaylistManager.broadcast.PLAYLIST_LOADED null", received.get(0));
		// A loaded file must not trigger another expansion.
		assertFalse(received.toString().contains("EXPANDED"));
		assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Ocean Waves", Audio470077_PlaylistManager.getCurrentPlaylist().getItem(2).title);
	}

	@Test
	public void refreshItemReExpandsWithSpinner() {
		Audio470077 activity = Robolectric.buildActivity(Audio470077.class).setup().get();
		PlaylistScreenTest.runPlaylistManager(app);
		received.clear();
		// The refresh item shows an expanded action view until the manager answers.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded());
		PlaylistScreenTest.runPlaylistManager(app);
		assertTrue(received.contains("Audio470077.PlaylistManager.broadcast.PLAYLIST_EXPANDED null"));
		assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void loadRulesForFreshStaleMissingAndUnreadableFiles() throws Exception {
		Intent load = intent(PREFIX_77, "LOAD", Audio470077_PlaylistManager.class);
		// With no file yet, LOAD fails with NOT_FOUND.
		assertEquals("[Audio470077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED NOT_FOUND]", handle77(load).toString());

		Audio470077_PlaylistManager.setCurrentPlaylist(base("list"));
		handle77(intent(PREFIX_77, "EXPAND", Audio470077_PlaylistManager.class));
		assertEquals("[Audio470077.PlaylistManager.broadcast.PLAYLIST_EXPANDED null, Audio470077.PlaylistManager.broadcast.PLAYLIST_SAVED null]", received.toString());
		// After an expand that also saves, the status is SAVED; the successful load that follows
		// turns it into FRESH.
		assertEquals(PlaylistStatus.SAVED, Audio470077_PlaylistManager.readStatus(app));
		assertEquals("[Audio470077.PlaylistManager.broadcast.PLAYLIST_LOADED null]", handle77(load).toString());
		assertEquals(PlaylistStatus.FRESH, Audio470077_PlaylistManager.readStatus(app));

		File file = app.getFileStreamPath(FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// One timestamp two days old and one an hour in the future. The LOAD built by intent()
		// reports both as STALE, while createLoadIntent still loads them.
		for (long timestamp : new long[] {System.currentTimeMillis() - 2 * 86400000L, System.currentTimeMillis() + 3600000L}) {
			json.put("timestamp", timestamp);
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			assertEquals("[Audio470077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED STALE]", handle77(load).toString());
			// A max age of 0 (the createLoadIntent default) accepts any age.
			assertEquals("[Audio470077.PlaylistManager.broadcast.PLAYLIST_LOADED null]", handle77(Audio470077_PlaylistManager.createLoadIntent(app, FILE)).toString());
		}

		// Text that is not valid JSON makes LOAD fail with ERROR_LOADING rather than NOT_FOUND.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("{not json".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("[Audio470077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING]", handle77(load).toString());
	}

	@Test
	public void manager470075AnswersUnderItsOwnPrefix() {
		Playlist base = base("other");
		base.description = "desc";
		base.version = 3;
		// Key "other" becomes the playlist id. The description and version set here must survive
		// the save and load round trip.
		Audio470075_PlaylistManager.setCurrentPlaylist(base);
		// Each action runs on a new service instance; the instances share only the static current
		// playlist and the file.
		for (String action : new String[] {"EXPAND", "SAVE", "LOAD"}) {
			Intent intent = intent(PREFIX_75, action, Audio470075_PlaylistManager.class);
			Robolectric.buildService(Audio470075_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			if (action.equals("EXPAND")) {
				// The player was handed the expanded playlist, so a PLAY naming it finds its tracks.
				AudioService player = Robolectric.buildService(AudioService.class).create().get();
				// The player is started with flags 0 and startId 1.
				player.onStartCommand(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class).putExtra(AudioService.EXTRA_PLAYLIST_ID, "other"), 0, 1);
				assertEquals(5, player.getPlaylist().size());
				player.onDestroy();
			}
		}
		// One idle delivers the queued broadcasts of all three actions in order. The save after
		// expanding and the SAVE action itself give two PLAYLIST_SAVED entries.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[Audio470075.PlaylistManager.broadcast.PLAYLIST_EXPANDED null, Audio470075.PlaylistManager.broadcast.PLAYLIST_SAVED null, "
				+ "Audio470075.PlaylistManager.broadcast.PLAYLIST_SAVED null, Audio470075.PlaylistManager.broadcast.PLAYLIST_LOADED null]", received.toString());
		Playlist loaded = Audio470075_PlaylistManager.getCurrentPlaylist();
		assertEquals("other", loaded.id);
		assertEquals("desc", loaded.description);
		assertEquals(3, loaded.version);
		assertEquals(5, loaded.size());
		// Item 2 of the Audio470077 arrays has source REMOTE.
		assertEquals(AudioItem.Source.REMOTE, loaded.getItem(2).source);
		assertEquals(PlaylistStatus.FRESH, Audio470075_PlaylistManager.getStatus(app));
	}

	@Test
	public void cancelEndsWorkInFlight() throws Exception {
		Audio470077_PlaylistManager.setCurrentPlaylist(base("list"));
		Intent expand = intent(PREFIX_77, "EXPAND", Audio470077_PlaylistManager.class);
		Audio470077_PlaylistManager service = Robolectric.buildService(Audio470077_PlaylistManager.class, expand).create().get();
		// CANCEL reaches this instance through onStartCommand before any work is handled, and both
		// intents handled afterwards on the same instance end cancelled.
		service.onStartCommand(new Intent(PREFIX_77 + "action.CANCEL", null, app, Audio470077_PlaylistManager.class), 0, 1);
		received.clear();
		service.onHandleIntent(expand);
		service.onHandleIntent(intent(PREFIX_77, "LOAD", Audio470077_PlaylistManager.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Audio470077.PlaylistManager.broadcast.ERROR CANCELLED_EXPANDING", received.get(0));
		assertEquals("Audio470077.PlaylistManager.broadcast.ERROR CANCELLED_LOADING", received.get(received.size() - 1));
		// The status records the last cancelled operation, and nothing was written to storage.
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio470077_PlaylistManager.readStatus(app));
		assertFalse(app.getFileStreamPath(FILE).exists());

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
		String[] files = app.getResources().getStringArray(R.array.Audio470077_track_files);
		// The same array is passed as files, titles, descriptions and types, because only the
		// pending and cancel states are checked.
		expander.setTracks(files, files, files, files);
		assertTrue(expander.isPending());
		expander.cancel();
		// A cancelled expander builds null.
		assertNull(expander.build());
		assertTrue(expander.isCancelled());

		Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage(base("list"));
		storage.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
		try {
			// A storage already marked CANCELLED refuses to save with InterruptedIOException and
			// leaves no file behind.
			storage.save(app, FILE);
			throw new AssertionError("saved");
		} catch (InterruptedIOException expected) {
			assertFalse(app.getFileStreamPath(FILE).exists());
		}
	}
}
