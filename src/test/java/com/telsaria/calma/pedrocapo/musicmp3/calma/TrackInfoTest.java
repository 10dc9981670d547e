/*
 * Robolectric tests for the track-info action in the playlist screen's row context menu. A local
 * HttpServer on a random loopback port serves canned status pages, an audio file, a 404 and a
 * blocking path, and each test points a playlist item's url at one of them. The tests open the
 * screen, choose menu group 6 on a row, and wait for the fetch task on the activity. They then
 * check the wait dialog (3) and the info dialog (2) the task leaves behind. The last test calls
 * the parsing helpers and runs the fetch tasks directly.
 */
package com.telsaria.calma.pedrocapo.musicmp3.calma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private HttpServer server;
	private ActivityController<Audio470077> controller;
	/**
	 * Holds every /slow request open until a test or tearDown counts it down, so a fetch can be
	 * cancelled while still in flight.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; url() reads the actual one back from the server
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		// Only the text inside the body counts: 12 listeners of 100, peak 40 and 128 kbps are
		// shown. "&amp;" becomes "&", and the comma in "Mist & Rain, Part 2" stays in the
		// now-playing text because it follows the sixth field.
		reply("/7.html", 200, "text/html; charset=ISO-8859-1", "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,30,128,Mist &amp; Rain, Part 2</body></html>");
		// Sent as ISO-8859-1, so é is the single byte 0xE9. The parsed now-playing text matches
		// only if the fetch decodes with the charset named in Content-Type.
		reply("/status.txt", 200, "text/plain; charset=ISO-8859-1", "3,0,5,50,4,64,Caf\u00e9");
		reply("/welcome.html", 200, "text/html", "<html><body>Welcome, listener</body></html>");
		reply("/waves.mp3", 200, "audio/mpeg", "ID3 not text");
		reply("/gone", 404, "text/plain", "no");
		server.createContext("/slow", exchange -> {
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// A length of -1 sends the 404 with no body once the latch is released or ten seconds
			// pass.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Unblocks any /slow handler still waiting before the server stops, so no handler thread
		// stays parked for ten seconds.
		release.countDown();
		server.stop(0);
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	private void reply(String path, int status, String type, String body) {
		server.createContext(path, exchange -> {
			// The body is encoded with the same charset the canned Content-Type names, so each
			// test controls exactly which bytes arrive.
			byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
			exchange.getResponseHeaders().add("Content-Type", type);
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screen without a player, its list built by the playlist manager. */
	static ActivityController<Audio470077> startScreen() {
		// Must run before the screen starts, because the list is built as the activity is created.
		PlaylistScreenTest.withoutPlayer(RuntimeEnvironment.getApplication());
		return PlaylistScreenTest.startScreen(RuntimeEnvironment.getApplication());
	}

	static AudioItem item(Audio470077 activity, int position) {
		return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
	}

	/** Opens the row's context menu and chooses the item of the group, without idling; false when it is not offered. */
	static boolean choose(Audio470077 activity, int group, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		AppHost.row(activity, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);
			if (menuItem.getGroupId() == group) {
				assertTrue(activity.onContextItemSelected(menuItem));
				return true;
			}
		}
		return false;
	}

	/** Waits for the running fetch and the dialogs it opens. */
	private static void finishTask(Audio470077 activity) throws Exception {
		TrackInfoTask task = activity.currentTask;
		assertNotNull(task);
		task.get(10, TimeUnit.SECONDS);
		idle();
		idle();
	}

	/** The wait dialog (3) while the activity keeps it; removeDialog drops it. */
	private static Dialog waitDialog(Audio470077 activity) {
		return shadowOf(activity).getDialogById(3);
	}

	private static AlertDialog infoDialog(Audio470077 activity) {
		Dialog dialog = shadowOf(activity).getDialogById(2);
		assertTrue(dialog.isShowing());
		return (AlertDialog) dialog;
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// Hidden rows read as null, so passing null to assertRows means "this row is not visible",
		// not "this row is empty".
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static void assertRows(Dialog dialog, String title, String shoutcast, String description) {
		assertEquals(title, text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.artist_text));
		assertNull(text(dialog, R.id.album_text));
		assertNull(text(dialog, R.id.year_text));
		assertEquals(shoutcast, text(dialog, R.id.shoutcast_text));
		// The line and heading containers must hide together with their text; otherwise an empty
		// labelled block would be left showing.
		assertEquals(shoutcast == null ? View.GONE : View.VISIBLE, dialog.findViewById(R.id.shoutcast_line).getVisibility());
		assertEquals(description, text(dialog, R.id.description_text));
		assertEquals(description == null ? View.GONE : View.VISIBLE, dialog.findViewById(R.id.description_heading).getVisibility());
	}

	@Test
	public void trackInfoOnBundledAndRemoteFilesShowsTitleAndDescription() throws Exception {
		Audio470077 activity = (controller = startScreen()).get();
		assertTrue(choose(activity, 6, 0));
		assertTrue(waitDialog(activity) instanceof ProgressDialog);
		assertTrue(waitDialog(activity).isShowing());
		assertTrue(activity.currentTask instanceof AssetInfoTask);
		finishTask(activity);
		assertNull(waitDialog(activity));
		AlertDialog info = infoDialog(activity);
		assertRows(info, "Calm Morning", null, "A slow tone to start the day.");
		info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Pressing OK must clear the flag; otherwise the next track-info request would be treated
		// as already showing.
		assertFalse(activity.showingTrackInfo);
		// Robolectric prepares a managed dialog only when it creates it; Android prepares it on each show.
		activity.removeDialog(2);

		// Row 4 has no description, so its heading must be gone as well as its text.
		assertTrue(choose(activity, 6, 4));
		finishTask(activity);
		assertRows(infoDialog(activity), "Evening Bells", null, null);
		activity.removeDialog(2);

		// A remote file serves audio, which is not read as a page.
		item(activity, 2).url = url("/waves.mp3");
		assertTrue(choose(activity, 6, 2));
		assertTrue(activity.currentTask instanceof HtmlFetchTask);
		finishTask(activity);
		assertRows(infoDialog(activity), "Ocean Waves", null, "Waves on the shore, downloaded from the web.");
	}

	@Test
	public void trackInfoOnLiveItemShowsNowPlayingAndStreamFigures() throws Exception {
		Audio470077 activity = (controller = startScreen()).get();
		// A url whose path starts with ";" selects MetadataTask. That task asks the same server
		// for /7.html rather than reading the stream itself.
		item(activity, 3).url = url("/;stream.mp3");
		assertTrue(choose(activity, 6, 3));
		assertTrue(activity.currentTask instanceof MetadataTask);
		finishTask(activity);
		// The title row joins the station name and the now-playing text with a blank line, using
		// the platform separator.
		String nl = System.getProperty("line.separator");
		assertRows(infoDialog(activity), "Calma Radio" + nl + nl + "Mist & Rain, Part 2",
				"Status: online" + nl + "Listeners: 12 of 100" + nl + "Peak listeners: 40" + nl + "Max listeners: 100" + nl + "Bitrate: 128 kbps",
				"Live calm music, around the clock.");
	}

	@Test
	public void cancellingTheWaitDialogCancelsTheTask() throws Exception {
		Audio470077 activity = (controller = startScreen()).get();
		// /slow keeps the task blocked, so the cancel below reaches a task that has not finished.
		item(activity, 2).url = url("/slow");
		assertTrue(choose(activity, 6, 2));
		TrackInfoTask task = activity.currentTask;
		Dialog wait = waitDialog(activity);
		wait.cancel();
		idle();
		assertTrue(task.isCancelled());
		assertNull(activity.currentTask);
		assertNull(activity.pendingItem);
		assertFalse(wait.isShowing());
		assertNull(waitDialog(activity));

		release.countDown();
		// Polls for up to 500 × 10 ms = 5 s after releasing the handler. This way the cancelled
		// task's completion is actually observed before the check that no info dialog opened.
		for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
		idle();
		assertNull(shadowOf(activity).getDialogById(2));
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	public void unreachableUrlStillClosesTheWaitDialog() throws Exception {
		Audio470077 activity = (controller = startScreen()).get();
		// Binds a free loopback port and closes it before the fetch, so the connection is refused
		// rather than left to time out.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		item(activity, 3).url = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
		closed.close();
		assertTrue(choose(activity, 6, 3));
		assertTrue(waitDialog(activity).isShowing());
		finishTask(activity);
		assertNull(waitDialog(activity));
		// A failed fetch still shows the item's own title and description, with no stream rows.
		assertRows(infoDialog(activity), "Calma Radio", null, "Live calm music, around the clock.");
	}

	/**
	 * The one-element array lets the callback lambda store its result; idle() delivers that
	 * callback on the main looper before it is read.
	 */
	private static StreamMetadata run(TrackInfoTask<String> task, StreamMetadata[] result, String url) throws Exception {
		task.execute(url);
		task.get(10, TimeUnit.SECONDS);
		idle();
		return result[0];
	}

	@Test
	public void statusPageParsingAndErrorPaths() throws Exception {
		// The path and query are replaced by /7.html on the same scheme, host and port. Schemes
		// other than http and https, and bare file names, give null.
		assertEquals("http://radio.example.com:8000/7.html", MetadataTask.getStatusUrl("http://radio.example.com:8000/;stream.mp3"));
		assertEquals("https://radio.example.com/7.html", MetadataTask.getStatusUrl("https://radio.example.com/stream?type=.mp3"));
		assertNull(MetadataTask.getStatusUrl("rtsp://radio.example.com/stream"));
		assertNull(MetadataTask.getStatusUrl("calm_morning.wav"));

		// Four fields are too few, and a non-numeric field ("forty") rejects the whole line. Six
		// fields with surrounding spaces parse, giving current 7 and bitrate 96, with an empty
		// now-playing text.
		assertNull(MetadataTask.parseStatus("1,1,40,100"));
		assertNull(MetadataTask.parseStatus("<html><body>12,1,forty,100,30,128,Song</body></html>"));
		StreamMetadata plain = MetadataTask.parseStatus(" 7,1,9,20,8,96 ");
		assertEquals(7, plain.currentListeners);
		assertEquals(96, plain.bitrate);
		assertEquals("", plain.getNowPlaying());

		// The live screen test above covers MetadataTask; HtmlFetchTask reads the item's own URL, and a
		// status page there gives its figures.
		StreamMetadata[] result = new StreamMetadata[1];
		StreamMetadata page = run(new HtmlFetchTask(m -> result[0] = m), result, url("/status.txt"));
		// From "3,0,5,50,4,64,Café": the second field 0 is online and the sixth, 64, is the
		// bitrate.
		assertEquals(0, page.online);
		assertEquals(64, page.bitrate);
		assertEquals("Caf\u00e9", page.getNowPlaying());
		// A page without figures, a 404 and a non-http URL all return the shared empty instance,
		// hence assertSame.
		assertSame(StreamMetadata.empty(), run(new HtmlFetchTask(m -> result[0] = m), result, url("/welcome.html")));
		assertSame(StreamMetadata.empty(), run(new HtmlFetchTask(m -> result[0] = m), result, url("/gone")));
		assertSame(StreamMetadata.empty(), run(new MetadataTask(m -> result[0] = m), result, "file:///stream"));
	}
}
