/*
 * Each test starts AudioCacheService with startCache, which names the map file and runs the load
 * that this starts. It then sends DOWNLOAD, DELETE or SAVE_CACHE commands or calls the service's
 * methods. Deliver routes every started service by class name, and settle repeats deliver until a
 * condition holds or ten seconds pass. A receiver registered with LocalBroadcastManager records
 * the downloaded, deleted, error and progress broadcasts, and the notification's progress at each
 * progress broadcast. The server's /slow.mp3 stops after 1000 bytes until slowRelease counts down,
 * which lets a cancel reach a download in flight.
 */
package com.telsaria.calma.pedrocapo.musicmp3.calma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AudioCacheService driven by the intents its callers send, against an HTTP server on this
 * machine; what the service starts is delivered as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * X prefixes extra keys, and CACHE prefixes the service's action and broadcast names.
	 */
	static final String X = "com.telsaria.calma.pedrocapo.musicmp3.calma.extra.";
	static final String CACHE = "com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCache.";
	private static final String FILE = "cache_test.dat";
	/**
	 * Filled in setUp with each index cast to a byte, so the 200000 bytes repeat a 256-byte
	 * pattern and a truncated or reordered file fails assertArrayEquals. It is static because the
	 * static serve sends it.
	 */
	static final byte[] AUDIO = new byte[200000];
	/**
	 * SlowStarted opens once the slow response has sent its first 1000 bytes; slowRelease lets it
	 * send the rest.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1), slowRelease = new CountDownLatch(1);
	/**
	 * Broadcasts keeps every recorded broadcast in order of arrival. Started keeps the intents
	 * that deliver does not run, such as the autoplay intent.
	 */
	private final List<Intent> broadcasts = new ArrayList<>(), started = new ArrayList<>();
	private final List<Integer> notifiedProgress = new ArrayList<>();
	private Application app;
	private HttpServer server;
	private String base;
	private AudioCacheService service;
	private FileDownloader downloader;
	/**
	 * Each delivery to the downloader takes the next id, so no two of its start commands in a test
	 * share one.
	 */
	private int startId;
	private BroadcastReceiver receiver;

	/**
	 * Port 0 lets the system pick a free port. Every path answers with AUDIO as audio/mpeg, except
	 * that /page is labelled text/html and /missing.mp3 gets a 404. It is static so that
	 * CacheScreenTest can use it with latches already at zero.
	 */
	static HttpServer serve(CountDownLatch slowStarted, CountDownLatch slowRelease) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean html = path.equals("/page");
			exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			if (path.equals("/missing.mp3")) {
				// A length of -1 tells HttpServer that no body follows.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			// Even /page announces the full audio length, so the HTML case can only fail on its
			// content type.
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (path.equals("/slow.mp3")) {
					out.write(AUDIO, 0, 1000);
					out.flush();
					slowStarted.countDown();
					// The wait is capped at ten seconds, so a test that never releases still lets
					// the handler finish; tearDown also releases it.
					slowRelease.await(10, TimeUnit.SECONDS);
					out.write(AUDIO, 1000, AUDIO.length - 1000);
				} else {
					out.write(AUDIO);
				}
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the body stays short of its announced length.
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		return server;
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
		server = serve(slowStarted, slowRelease);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
				// The notification is read when each broadcast arrives, so notifiedProgress shows
				// what the notification held at each progress broadcast.
				Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
				if (intent.getAction().endsWith("PROGRESS") && n != null) notifiedProgress.add(n.extras.getInt(Notification.EXTRA_PROGRESS));
			}
		};
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR",
				"com.telsaria.calma.pedrocapo.musicmp3.calma.FileDownloader.broadcast.PROGRESS"}) filter.addAction(action);
		// A filter with the default category also matches broadcasts that carry CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The service is started before the receiver is registered, so whatever the first load
		// broadcasts is not recorded in broadcasts.
		service = startCache();
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// One downloader serves the whole test, so a cancel reaches the same instance as the
		// download it stops.
		downloader = Robolectric.buildService(FileDownloader.class).create().get();
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager outlives a test, so nothing of this one may stay registered.
		service.onDestroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		slowRelease.countDown();
		server.stop(0);
		AudioCacheService.putCacheMap(FILE, null);
		AudioCacheService.putCacheMap("other.dat", null);
	}

	private AudioCacheService startCache() {
		AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
		// Naming the file starts the load, and deliver runs it, so the returned service already
		// holds the map read from FILE.
		created.setCurrentFile(FILE);
		deliver();
		return created;
	}

	/** Runs what was started as the system would: the downloader's work goes to its own worker thread. */
	private void deliver() {
		// Idling first runs posted work that may start services before the queue of started
		// services is drained.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			// Only the downloader goes through onStartCommand. The loader, saver and updater run
			// onHandleIntent on this thread, and any other service is only recorded.
			if (name.equals(FileDownloader.class.getName())) downloader.onStartCommand(intent, 0, ++startId);
			else if (name.equals(AudioCacheLoader.class.getName())) Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
			else if (name.equals(AudioCacheSaver.class.getName())) Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
			else if (name.equals(AudioCacheUpdater.class.getName())) Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
			else started.add(intent);
			// Replies that the finished work posts run here and may start more services, which the
			// loop then picks up.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void settle(Runnable deliver, BooleanSupplier done) throws InterruptedException {
		// The condition is polled every 10 ms for up to ten seconds. A last deliver runs whatever
		// the step that met the condition started.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			deliver.run();
		}
		deliver.run();
	}

	private CacheItem.CacheStatus status(String url) {
		// The status comes from the map that the service currently holds.
		return service.getCacheItem(url).status;
	}

	private Intent command(String action, String url) {
		// Builds an explicit intent for the service with the action CACHE + "action." + action and
		// the URL as FROM_URI.
		return new Intent(CACHE + "action." + action, null, app, AudioCacheService.class).putExtra(X + "FROM_URI", url);
	}

	@Test
	public void downloadAndPlayCachesTheTrackWithProgressThenPlaysAndTheMapSurvivesARestart() throws Exception {
		String url = base + "/ocean_waves.mp3";
		PendingIntent play = PendingIntent.getService(app, 1, new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 2), PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(command("DOWNLOAD", url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play), 0, 1);
		// The status is QUEUED as soon as the command returns, before any delivery.
		assertEquals(CacheItem.CacheStatus.QUEUED, status(url));
		settle(this::deliver, () -> status(url) == CacheItem.CacheStatus.DOWNLOADED);

		String path = service.getCachedPath(url);
		assertTrue(path.startsWith(new File(app.getCacheDir(), "audio").getPath()) && path.endsWith("ocean_waves.mp3"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isDownloaded(url));
		// Progress reached the notification, and the last report is the whole file.
		Intent last = null;
		for (Intent b : broadcasts) if (b.getAction().endsWith("PROGRESS")) last = b;
		// The last progress report counts all 200000 bytes of 200000.
		assertEquals(AUDIO.length, last.getLongExtra(X + "PROGRESS_BYTES", 0));
		assertEquals(AUDIO.length, last.getLongExtra(X + "TOTAL_BYTES", 0));
		assertEquals(AUDIO.length, (int) notifiedProgress.get(notifiedProgress.size() - 1));
		// The last broadcast carries the final file path.
		assertEquals(path, broadcasts.get(broadcasts.size() - 1).getStringExtra(X + "TO_PATH"));
		// The autoplay intent was sent once the file was there.
		assertEquals(1, started.size());
		assertEquals(AudioService.ACTION_PLAY, started.get(0).getAction());
		assertEquals(2, started.get(0).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));

		// The finished download saved the map; a new process loads it from the file.
		assertTrue(app.getFileStreamPath(FILE).exists());
		service.onDestroy();
		deliver();
		// Dropping the in-memory map makes the new service read FILE, as a fresh process would.
		AudioCacheService.putCacheMap(FILE, null);
		service = startCache();
		assertTrue(service.isDownloaded(url));
		assertEquals(path, service.getCachedPath(url));

		// Asked again, the file is already in the cache and nothing is fetched.
		assertTrue(service.downloadSimple(url));
		assertEquals(CacheItem.CacheStatus.READY, status(url));
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void aDownloadOfACachedTrackStartsNothingSoTheNextOneSavesTheMapAndEndsTheForeground() throws Exception {
		String cached = base + "/calm.mp3", other = base + "/rain.mp3";
		service.downloadSimple(cached);
		settle(this::deliver, () -> service.isDownloaded(cached));
		// The second DOWNLOAD names a track that is already cached and starts nothing; the
		// download that follows must still save the map and remove the notification.
		service.onStartCommand(command("DOWNLOAD", cached), 0, 2);
		service.onStartCommand(command("DOWNLOAD", other), 0, 3);
		settle(this::deliver, () -> service.isDownloaded(other));
		// Load reads the file itself, so this shows the save reached storage.
		assertTrue(AudioCacheMap.load(app, FILE).isDownloaded(other));
		assertEquals(null, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void cancelStopsADownloadInFlightAndLeavesNoFile() throws Exception {
		String url = base + "/slow.mp3";
		assertTrue(service.downloadSimple(url));
		deliver();
		// Waits until the server has sent its first 1000 bytes, so the download is really in
		// progress.
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
		settle(this::deliver, () -> status(url) == CacheItem.CacheStatus.DOWNLOADING);
		String path = service.getCachedPath(url);

		service.cancelDownload(url);
		deliver();
		// The rest of the body is released only after the cancel has been delivered.
		slowRelease.countDown();
		settle(this::deliver, () -> status(url) == CacheItem.CacheStatus.CANCELLED);
		assertFalse(new File(path).exists());
		// Neither the final file nor its .part file may remain.
		assertFalse(new File(path + ".part").exists());
		assertFalse(service.isDownloaded(url));
	}

	@Test
	public void deleteRemovesTheFileAndTheDownloadedFlag() throws Exception {
		String url = base + "/soft.mp3";
		service.downloadSimple(url);
		settle(this::deliver, () -> service.isDownloaded(url));
		String path = service.getCachedPath(url);

		service.onStartCommand(command("DELETE", url), 0, 2);
		settle(this::deliver, () -> !service.isDownloaded(url));
		assertFalse(new File(path).exists());
		// Deleting returns the entry to READY rather than removing it.
		assertEquals(CacheItem.CacheStatus.READY, status(url));
		Intent deleted = broadcasts.get(broadcasts.size() - 1);
		assertEquals(CACHE + "broadcast.DELETED", deleted.getAction());
		assertEquals(path, deleted.getStringExtra(X + "TO_PATH"));
	}

	@Test
	public void anHtmlPageOrAnHttpErrorEndsInError() throws Exception {
		// Three failures: an HTML page, a 404, and a connection to port 1 that nothing accepts.
		// Each one settles before the next starts, so the error messages arrive in this order.
		for (String url : new String[] {base + "/page", base + "/missing.mp3", "http://127.0.0.1:1/closed.mp3"}) {
			service.downloadSimple(url);
			settle(this::deliver, () -> status(url) == CacheItem.CacheStatus.ERROR);
			assertFalse(service.isDownloaded(url));
			assertFalse(new File(service.getCachedPath(url)).exists());
		}
		List<String> messages = new ArrayList<>();
		for (Intent b : broadcasts) if (b.getAction().endsWith("ERROR")) messages.add(b.getStringExtra(X + "ERROR_MESSAGE"));
		assertEquals(app.getString(R.string.download_error_type, "text/html"), messages.get(0));
		assertEquals(app.getString(R.string.download_error_http, 404, "Not Found"), messages.get(1));
		assertTrue(messages.get(2), messages.get(2).contains("ConnectException"));
	}

	@Test
	public void aDownloadFinishedAfterASwitchIsRecordedInItsOwnFile() throws Exception {
		String url = base + "/bells.mp3";
		service.downloadSimple(url);
		service.setCurrentFile("other.dat");
		// Waits until nothing is left unrun, the map held for FILE records the download and the
		// map for other.dat does not.
		settle(this::deliver, () -> started.isEmpty() && AudioCacheService.getCacheMap(FILE).isDownloaded(url) && !service.isDownloaded(url));
		AudioCacheMap saved = AudioCacheMap.load(app, FILE);
		assertTrue(saved.isDownloaded(url));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(url));
		assertTrue(new File(saved.getPath(url)).exists());
	}

	@Test
	public void aDownloadBeforeTheFirstFileIsSetAndAChangeDuringASaveReachTheFile() throws Exception {
		// The service is rebuilt without a current file, and the download finishes before
		// setCurrentFile(FILE); the finished download must still be in FILE afterwards.
		service.onDestroy();
		AudioCacheService.putCacheMap(FILE, null);
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		String url = base + "/early.mp3";
		service.downloadSimple(url);
		settle(this::deliver, () -> service.isDownloaded(url));
		service.setCurrentFile(FILE);
		deliver();
		assertTrue(service.isDownloaded(url));

		// The saver has written the map, but its SAVED has not come back when the status changes.
		service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class), 0, 2);
		Intent save = shadowOf(app).getNextStartedService();
		// The saver is run by hand and the main looper is not idled, so its SAVED reply is still
		// pending when the status changes below.
		Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		Thread.sleep(5);
		// The track is cached, so this changes its status to READY; that change must reach the
		// file written at onDestroy.
		service.downloadSimple(url);
		deliver();
		service.onDestroy();
		deliver();
		assertEquals(CacheItem.CacheStatus.READY, AudioCacheMap.load(app, FILE).getStatus(url));
	}

	@Test
	public void mapRulesMergeAndStatusChanges() throws Exception {
		// The maps are built with null and used only in memory.
		AudioCacheMap loaded = new AudioCacheMap(null), interim = new AudioCacheMap(null);
		List<String> changes = new ArrayList<>();
		loaded.statusListener = (key, status) -> changes.add(key + "=" + status);
		loaded.updateStatus("a", CacheItem.CacheStatus.DOWNLOADED);
		loaded.updateStatus("a", CacheItem.CacheStatus.DOWNLOADED);
		// A repeated status fires the listener once.
		assertEquals(List.of("a=DOWNLOADED"), changes);
		// A DOWNLOADED status without a path does not count as in the cache.
		assertFalse(loaded.isInCache("a"));
		loaded.setPath("a", "/cache/a.mp3");
		loaded.setDownloaded("a", true);
		loaded.setPath("b", "/cache/b.mp3");

		// A newer entry with no file keeps the known file and takes the newer status; one with a
		// file replaces the old entry.
		interim.updateStatus("a", CacheItem.CacheStatus.PLAYING);
		interim.setPath("b", "/cache/b2.mp3");
		interim.updateProgress("c", 7);
		loaded.mergeFrom(interim);
		assertEquals(CacheItem.CacheStatus.PLAYING, loaded.getStatus("a"));
		assertTrue(loaded.isDownloaded("a") && loaded.isInCache("a"));
		assertEquals("/cache/a.mp3", loaded.getPath("a"));
		assertEquals("/cache/b2.mp3", loaded.getPath("b"));
		assertEquals(7, loaded.getItem("c").progress);
		// Merging fires no status listener, so changes still holds one entry.
		assertEquals(List.of("a=DOWNLOADED"), changes);

		// A new path for a downloaded entry drops its old file and its downloaded flag.
		File old = new File(app.getCacheDir(), "old.mp3");
		Files.write(old.toPath(), AUDIO);
		List<String> deletes = new ArrayList<>();
		loaded.deleteListener = (key, path, result) -> deletes.add(key + " " + path + " " + result);
		loaded.setPath("a", old.getPath());
		loaded.setDownloaded("a", true);
		loaded.setPath("a", "/cache/a2.mp3");
		assertFalse(loaded.isDownloaded("a"));
		// The old file is deleted off the calling thread, and its result reaches deleteListener
		// through the main looper, so settle idles the looper until the report comes.
		settle(() -> shadowOf(Looper.getMainLooper()).idle(), () -> !deletes.isEmpty());
		assertEquals(List.of("a " + old.getPath() + " true"), deletes);
		assertFalse(old.exists());
	}
}
