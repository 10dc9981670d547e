package com.telsaria.calma.pedrocapo.musicmp3.calma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The row context menu's cache and player items on the screen as the app runs it, with both
 * services bound; the remote row is pointed at an HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest {
	private final List<Intent> held = new ArrayList<>();
	private boolean holdDownloads;
	private Application app;
	private HttpServer server;
	private AudioService player;
	private AudioCacheService cache;
	private FileDownloader downloader;
	private AppHost host;
	private Audio470077 screen;
	private String url;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = AudioCacheTest.serve(new CountDownLatch(0), new CountDownLatch(0));
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ocean_waves.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
		host = new AppHost();
		player = host.audioService;
		cache = host.cacheService;
		downloader = Robolectric.buildService(FileDownloader.class).create().get();
		host.services.put(FileDownloader.class.getName(), downloader);
		screen = host.launch();
		((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2).url = url;
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager outlives a test, so nothing of this one may stay registered.
		host.controller.pause().stop().destroy();
		cache.onDestroy();
		player.onDestroy();
		server.stop(0);
		AudioCacheService.putCacheMap("Audio470077_cache.dat", null);
	}

	/** Runs what the app started, keeping back the downloads while holdDownloads is set. */
	private void deliver() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (holdDownloads && intent.getComponent().getClassName().equals(FileDownloader.class.getName())) held.add(intent);
			else host.run(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The row's context menu as a long press builds it. */
	private ContextMenuBuilder menu(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		AppHost.row(screen, position).createContextMenu(menu);
		return menu;
	}

	private static String groups(ContextMenuBuilder menu) {
		StringBuilder groups = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getGroupId() > 10) groups.append(' ').append(menu.getItem(i).getGroupId());
		return groups.toString().trim();
	}

	private void choose(int position, int group) {
		ContextMenuBuilder menu = menu(position);
		MenuItem chosen = null;
		for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getGroupId() == group) chosen = menu.getItem(i);
		assertTrue(screen.onContextItemSelected(chosen));
		deliver();
	}

	@Test
	public void downloadCancelDeleteAndDownloadAndPlayFromTheRowMenu() throws Exception {
		assertEquals("11 12 14 18", groups(menu(2)));
		assertEquals("14 18", groups(menu(3)));

		// Download: the track lands in the cache, then only delete is offered for it.
		choose(2, 12);
		AudioCacheTest.settle(this::deliver, () -> cache.isDownloaded(url));
		File file = new File(cache.getCachedPath(url));
		assertTrue(file.exists());
		assertEquals("14 18 19", groups(menu(2)));

		choose(2, 19);
		AudioCacheTest.settle(this::deliver, () -> !cache.isDownloaded(url));
		assertFalse(file.exists());

		// While the download waits, cancel is offered and goes to the downloader.
		holdDownloads = true;
		choose(2, 12);
		assertEquals("13 14 18", groups(menu(2)));
		choose(2, 13);
		assertEquals(FileDownloader.ACTION_CANCEL, held.get(1).getAction());
		assertEquals(url, held.get(1).getStringExtra(AudioCacheTest.X + "FROM_URI"));
		downloader.onStartCommand(held.get(1), 0, 1);
		AudioCacheTest.settle(this::deliver, () -> cache.getCacheItem(url).status == CacheItem.CacheStatus.CANCELLED);
		holdDownloads = false;

		// Download and play: the finished download starts the row's track on the player.
		choose(2, 11);
		AudioCacheTest.settle(this::deliver, () -> player.isPlaying());
		assertTrue(cache.isDownloaded(url));
		assertEquals("Ocean Waves", player.getCurrentTitle());
	}

	@Test
	public void playerItemsFollowThePlayer() {
		choose(2, 14);
		assertTrue(player.isPlaying());
		assertEquals("11 12 14 16 17 18", groups(menu(2)));
		choose(2, 16);
		assertTrue(player.isPaused());
		assertEquals("11 12 15 17 18", groups(menu(2)));
		assertEquals("14 17 18", groups(menu(3)));
		choose(2, 15);
		assertTrue(player.isPlaying());
		choose(2, 17);
		assertEquals(AudioService.PlaybackState.Stopped, player.getState());
	}
}
