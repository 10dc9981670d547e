/*
 * Exercises the Audio470077 playlist screen with no player service connected, and holds helpers
 * that PlaylistManagerTest also uses. withoutPlayer makes binding to the audio and cache services
 * fail. runPlaylistManager then handles each queued Audio470077_PlaylistManager intent on the test
 * thread, and startScreen combines activity setup with that run so the list is filled before a
 * test clicks anything. The tests cover row selection through next and previous, the shuffle and
 * repeat cycles and how they survive recreate, the share texts, and the advance rules of Playlist
 * itself.
 */
package com.telsaria.calma.pedrocapo.musicmp3.calma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		withoutPlayer(app);
	}

	/** No player: the screen's binds to the audio and cache services do not connect. */
	static void withoutPlayer(Application app) {
		// The current playlist is static, so it is cleared to make each screen start without one.
		Audio470077_PlaylistManager.setCurrentPlaylist(null);
		// Robolectric makes bindService fail for an action declared unbindable.
		shadowOf(app).declareActionUnbindable("com.telsaria.calma.pedrocapo.musicmp3.calma.audio.action.START");
		shadowOf(app).declareActionUnbindable("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCache.action.START");
	}

	/** Runs the playlist manager intents the app started, as the system would, until none are left. */
	static void runPlaylistManager(Application app) {
		// Idling first lets the activity's startup work run and start its manager intents.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Each started intent is consumed once, and intents for other services are dropped. Idling
		// after each handled intent delivers its broadcasts, which may start more manager intents,
		// and the loop picks those up too.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (Audio470077_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
				Robolectric.buildService(Audio470077_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	static ActivityController<Audio470077> startScreen(Application app) {
		// setup creates, starts, resumes and shows the activity.
		ActivityController<Audio470077> controller = Robolectric.buildActivity(Audio470077.class).setup();
		runPlaylistManager(app);
		return controller;
	}

	private static String rowTitle(View row) {
		return ((TextView) row.findViewById(R.id.audio_row_title)).getText().toString();
	}

	private static Menu optionsMenu(Audio470077 activity) {
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		// onPrepareOptionsMenu is called so the checked items reflect the current shuffle and
		// repeat modes.
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static String sentText(Application app) {
		// Consumes the next started activity, which must be a share intent.
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void nextAndPreviousWithoutPlayerMoveTheMarkedRow() {
		ActivityController<Audio470077> controller = Robolectric.buildActivity(Audio470077.class).setup();
		Audio470077 activity = controller.get();
		activity.findViewById(R.id.next).performClick();
		// Before the manager runs there is no playlist, so next only shows an error toast.
		assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

		runPlaylistManager(app);
		assertEquals("Calm Morning", rowTitle(AppHost.row(activity, 0)));
		assertEquals("Calma Radio", rowTitle(AppHost.row(activity, 3)));
		// No row is marked until a track is chosen.
		assertFalse(AppHost.row(activity, 0).isSelected());
		// The two presses mark row 0 and then row 1.
		activity.findViewById(R.id.next).performClick();
		activity.findViewById(R.id.next).performClick();
		assertTrue(AppHost.row(activity, 1).isSelected());
		assertFalse(AppHost.row(activity, 0).isSelected());
		// From row 1, prev goes to 0 and then wraps to the last row, 4.
		activity.findViewById(R.id.prev).performClick();
		activity.findViewById(R.id.prev).performClick();
		assertTrue(AppHost.row(activity, 4).isSelected());
	}

	@Test
	public void shuffleAndRepeatButtonsCycleAndModesSurviveRecreate() {
		ActivityController<Audio470077> controller = startScreen(app);
		Audio470077 activity = controller.get();
		ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
		ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
		// The tint of an idle indicator is kept to compare the active ones against.
		int inactive = ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor();

		shuffle.performClick();
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		int active = ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor();
		assertNotEquals(inactive, active);
		// Repeat cycles off, current song, all songs and back to off, each step with its own
		// toast.
		repeat.performClick();
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		repeat.performClick();
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(active, ((PorterDuffColorFilter) repeat.getColorFilter()).getColor());
		Menu menu = optionsMenu(activity);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

		// After recreate the manager runs again, and both indicators and the menu must still show
		// shuffle on and repeat all.
		controller.recreate();
		runPlaylistManager(app);
		activity = controller.get();
		shuffle = activity.findViewById(R.id.indicator_shuffle);
		repeat = activity.findViewById(R.id.indicator_repeat);
		assertEquals(active, ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor());
		assertEquals(active, ((PorterDuffColorFilter) repeat.getColorFilter()).getColor());
		menu = optionsMenu(activity);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

		repeat.performClick();
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(inactive, ((PorterDuffColorFilter) repeat.getColorFilter()).getColor());
		shuffle.performClick();
		assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertTrue(optionsMenu(activity).findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void shareFromOptionsMenuAndRowContextMenu() {
		Audio470077 activity = startScreen(app).get();
		shadowOf(activity).clickMenuItem(R.id.share);
		// With no track chosen, the share text names the share title.
		assertEquals(app.getString(R.string.listening_to, StringResolver.resolve(activity, StringResolver.getShareTitleId(activity))), sentText(app));

		activity.findViewById(R.id.next).performClick();
		shadowOf(activity).clickMenuItem(R.id.share);
		// Once row 0 is marked, the text is the track title followed by its file name.
		assertEquals("Listening to Calm Morning calm_morning.wav", sentText(app));

		assertTrue(AppHost.row(activity, 2).performLongClick());
		shadowOf(Looper.getMainLooper()).idle();
		// The long press opens the row's context menu as a list dialog; choose its share item.
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Group id 4 marks the share entry; no other entry is clicked.
			if (((MenuItem) list.getItemAtPosition(i)).getGroupId() == 4) list.performItemClick(null, i, i);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// For a remote track the text ends with the track's remote address instead of a file name.
		assertEquals("Listening to Ocean Waves https://media.example.com/audio/ocean_waves.mp3", sentText(app));
	}

	@Test
	public void advanceFollowsRepeatAndShuffleModes() {
		// Built straight from the resources, with no service, so the index rules are tested alone.
		Playlist playlist = new Playlist.Builder(app).withResources(app, R.array.Audio470077_track_files, R.array.Audio470077_track_titles,
				R.array.Audio470077_track_descriptions, R.array.Audio470077_track_types).build();
		// The first advance of a new playlist lands on index 0.
		assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());

		playlist.setCurrentIndex(4);
		// With repeat off, a track ending on the last of the five items returns false and does not
		// move. A manual advance wraps to 0, and previous from 0 wraps back to 4.
		assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(4, playlist.getCurrentIndex());
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(4, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// Repeat one keeps the index when a track ends, but a manual advance still moves on.
		assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(4, playlist.getCurrentIndex());
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(4);
		// Repeat all wraps from index 4 to 0 when the track ends.
		assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(2);
		// After shuffling from index 2, four track ends visit the other four items once each, so
		// five distinct indices are seen. A fifth end with repeat off returns false and keeps the
		// index.
		playlist.shuffle();
		java.util.Set<Integer> seen = new java.util.HashSet<>();
		seen.add(2);
		for (int i = 0; i < 4; i++) {
			assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
			seen.add(playlist.getCurrentIndex());
		}
		assertEquals(5, seen.size());
		int last = playlist.getCurrentIndex();
		assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(last, playlist.getCurrentIndex());
	}
}
