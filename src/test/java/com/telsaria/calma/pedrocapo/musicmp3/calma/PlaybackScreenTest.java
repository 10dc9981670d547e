/*
 * Runs the screen as the app does through AppHost, which launches Audio470077 bound to an
 * AudioService and an AudioCacheService. The helpers tap, tapRow and pass act on the screen or
 * advance the main looper's clock, then run whatever services were started. In setUp,
 * ShadowMediaPlayer learns the three bundled wav assets as 3000 ms tracks; the remote track and
 * the stream are set up only in the failure test. The assertions check the service's state
 * together with the visible controls and texts.
 */
package com.telsaria.calma.pedrocapo.musicmp3.calma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the shipped playlist from the screen as the app runs it: the binding and each started
 * intent are delivered to one AudioService, and the playlist manager's intents to the manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {
	/**
	 * Both URLs serve only as data-source keys for ShadowMediaPlayer.
	 */
	private static final String OCEAN = "https://media.example.com/audio/ocean_waves.mp3";
	private static final String RADIO = "https://radio.example.com/stream";
	private Application app;
	private AudioService service;
	private AudioCacheService cache;
	private AppHost host;
	private Audio470077 screen;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// An asset is opened by descriptor; a fresh descriptor each time, so key it by its offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String asset : new String[] {"calm_morning.wav", "soft_rain.wav", "evening_bells.wav"}) {
			AssetFileDescriptor fd = app.getAssets().openFd(asset);
			// MediaInfo(3000, 0) is a 3000 ms track that prepares with no delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), new ShadowMediaPlayer.MediaInfo(3000, 0));
			// The key holds only the offset, so closing the descriptor leaves the registration
			// usable.
			fd.close();
		}

		host = new AppHost();
		service = host.audioService;
		cache = host.cacheService;
		screen = host.launch();
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager outlives a test: leave no receiver of this one registered.
		host.controller.pause().stop().destroy();
		service.onDestroy();
		cache.onDestroy();
	}

	private void deliver() {
		// Runs every service started through the host, so each button's intent reaches the one
		// AudioService or the playlist manager.
		host.runStartedServices();
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
		deliver();
	}

	private void tapRow(int position) {
		AppHost.row(screen, position).performClick();
		deliver();
	}

	private void pass(int millis) {
		// Advances the main looper's clock, running each task that falls due, then delivers what
		// those tasks started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		deliver();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void assertPlaying(String title) {
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(title, text(R.id.track_title));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
	}

	// The screen's frames move the clock a few milliseconds on.
	private static void assertNear(int expected, int actual) {
		// Accepts an actual value from expected up to, but not including, expected + 100.
		assertTrue(expected + " ~ " + actual, actual >= expected && actual < expected + 100);
	}

	private void assertStopped() {
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollowEachSecond() {
		tapRow(0);
		assertPlaying("Calm Morning");
		// The 3000 ms track shows as 0:03, and the seek bar's maximum is its length in
		// milliseconds.
		assertEquals("0:03", text(R.id.time_total));
		assertEquals("0:00", text(R.id.time_current));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertEquals(3000, seekBar.getMax());

		pass(1000);
		assertEquals("0:01", text(R.id.time_current));
		assertNear(1000, seekBar.getProgress());
		pass(1000);
		assertEquals("0:02", text(R.id.time_current));
		assertNear(2000, seekBar.getProgress());
	}

	@Test
	public void pausePlayAndStopChangeTheStateAndTheControls() {
		tapRow(1);
		pass(1000);
		tap(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		int paused = service.getPosition();
		pass(1000);
		// While paused, a second passing leaves the position unchanged.
		assertEquals(paused, service.getPosition());

		tap(R.id.play);
		assertPlaying("Soft Rain");
		assertNear(paused, service.getPosition());

		tap(R.id.stop);
		assertStopped();
		// Stopping clears the title line.
		assertEquals("", text(R.id.track_title));

		tapRow(1);
		assertPlaying("Soft Rain");
		shadowOf(screen).clickMenuItem(R.id.stop);
		deliver();
		assertStopped();
	}

	@Test
	public void nextAndPreviousMoveThePlayingTrack() {
		tapRow(0);
		tap(R.id.next);
		assertPlaying("Soft Rain");
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		tap(R.id.prev);
		assertPlaying("Calm Morning");
		// Going back from the first row wraps to the last track of the list, Evening Bells.
		tap(R.id.prev);
		assertPlaying("Evening Bells");
	}

	@Test
	public void goToCurrentTrackBringsThePlayingRowIntoView() {
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		// With nothing playing, the menu item only shows a toast.
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		tapRow(4);
		assertPlaying("Evening Bells");
		// The list laid out one row tall, as it is on a small screen with a long playlist.
		int rowHeight = AppHost.row(screen, 0).getHeight();
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		// The list is laid out one row tall, so only the scroll that the menu item requested can
		// bring row 4 fully into view.
		AppHost.layOutList(screen, rowHeight);
		assertEquals(4, screen.layoutManager.findFirstCompletelyVisibleItemPosition());
	}

	@Test
	public void draggingTheSeekBarSeeksThePlayer() {
		tapRow(0);
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// FromUser true makes this count as a drag by the user.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		deliver();
		assertNear(2000, service.getPosition());
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void aFinishedTrackFollowsTheRepeatMode() {
		tap(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		tapRow(4);
		// With ONE_TRACK, the 3000 ms track ends and starts again from 0.
		pass(3000);
		assertPlaying("Evening Bells");
		assertNear(0, service.getPosition());

		tap(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		pass(3000);
		// With ALL_TRACKS, the end of the last row wraps to row 0.
		assertPlaying("Calm Morning");

		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		pass(3000);
		// With repeat off, the track still moves on to the next row, but the end of the last row
		// stops playback and the index stays at 4.
		assertPlaying("Soft Rain");
		tapRow(4);
		pass(3000);
		assertStopped();
		assertEquals(4, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void aSourceThatFailsEndsInAnErrorOnTheTitleLine() {
		// Setting this source throws, so playback stops before it starts.
		ShadowMediaPlayer.addException(DataSource.toDataSource(OCEAN), new IOException("unreachable"));
		tapRow(2);
		assertStopped();
		assertEquals(app.getString(R.string.error_unable_to_play, "Ocean Waves"), text(R.id.track_title));

		// The stream opens by URL and prepares; its failure while playing comes through the
		// player's error listener.
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(60000, 200);
		// The stream is 60000 ms long, prepares in 200 ms and reports an error 500 ms after it
		// starts playing.
		failing.scheduleErrorAtOffset(500, 1, -1004);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RADIO), failing);
		tapRow(3);
		assertEquals(AudioService.PlaybackState.Preparing, service.getState());
		// While the stream prepares, the position reads -1.
		assertEquals(-1, service.getPosition());
		assertTrue(service.isStreaming());
		pass(200);
		assertPlaying("Calma Radio");
		pass(500);
		assertStopped();
		assertEquals(app.getString(R.string.error_unable_to_play, "Calma Radio"), text(R.id.track_title));
	}

	@Test
	public void aPlayNamingAnUnheldPlaylistLoadsItThroughTheManagerFirst() {
		Playlist shown = service.getPlaylist();
		// With the service holding no playlist and its cached copy replaced by an unexpanded one,
		// it cannot play at once.
		service.setPlaylist(null);
		// As the manager does when it expands the playlist again: the copy the service kept goes.
		Playlist.Builder unexpanded = new Playlist.Builder(app);
		unexpanded.key = shown.id;
		AudioService.updatePlaylistCache(unexpanded.build());
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
		play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
		play.putExtra(AudioService.EXTRA_PLAYLIST_ID, shown.id);
		play.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio470077_PlaylistManager.getActionPrefix());
		play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1,
				Audio470077_PlaylistManager.createLoadIntent(app, "Audio470077_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 1);
		// Nothing plays yet; the playlist still has to be loaded.
		assertEquals(null, service.getPlaylist());

		// Running the started load intent hands the playlist to the service, which then plays
		// track 1.
		deliver();
		assertEquals(shown.id, service.getPlaylist().id);
		assertEquals("Soft Rain", service.getCurrentTitle());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
	}
}
