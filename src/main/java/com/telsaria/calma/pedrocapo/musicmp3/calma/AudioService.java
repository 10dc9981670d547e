package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the current item of its playlist with a MediaPlayer. Screens bind it through LocalBinder
 * and drive it with the action intents below. State, title, position, track and error changes go
 * out as local broadcasts in the DEFAULT category.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PREFIX = "com.telsaria.calma.pedrocapo.musicmp3.calma.audio.action.";
	private static final String EXTRA_PREFIX = "com.telsaria.calma.pedrocapo.musicmp3.calma.extra.";
	private static final String BROADCAST_PREFIX = "com.telsaria.calma.pedrocapo.musicmp3.calma.broadcast.";

	static final String ACTION_START = ACTION_PREFIX + "START";
	static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	static final String ACTION_PREV = ACTION_PREFIX + "PREV";
	static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

	static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

	static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Playlists handed over by the playlist manager, by id. The manager calls in from its worker
	// thread.
	private static final Map<String, Playlist> playlists = new ConcurrentHashMap<String, Playlist>();

	/**
	 * The track that PLAY starts when its TRACK_INDEX is missing or not in the playlist, and that
	 * setAutoStart(true) starts.
	 */
	public int trackIndex;

	private Playlist playlist;
	// The item the player holds. It stays after a stop, so the last track can still be shared.
	private AudioItem currentItem;
	private MediaPlayer player;
	private boolean prepared;
	private int duration = -1;
	private PlaybackState state = PlaybackState.Stopped;
	// A PLAY intent waiting for the playlist manager to load the playlist it names.
	private Intent pendingPlay;
	private BroadcastReceiver loadReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	/**
	 * START only brings the service up. The other actions act on the playlist and the player.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;

		if (ACTION_PLAY.equals(action)) {
			this.play(intent);
		}
		else if (ACTION_PAUSE.equals(action)) {
			this.pause();
		}
		else if (ACTION_STOP.equals(action)) {
			this.stop();
		}
		else if (ACTION_PREV.equals(action)) {
			if (this.playlist != null && this.playlist.previous()) {
				this.playCurrent();
			}
		}
		else if (ACTION_NEXT.equals(action)) {
			if (this.playlist != null && this.playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				this.playCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		this.releasePlayer();
		if (this.loadReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.loadReceiver);
			this.loadReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * A PLAYLIST_ID the service does not hold is loaded first through PLAYLIST_LOAD_INTENT. The
	 * same track of a paused or playing player resumes; any other track is prepared anew.
	 */
	private void play(Intent intent) {
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

		if (playlistId != null && !isNamed(this.playlist, playlistId)) {
			Playlist stored = findPlaylist(playlistId);

			if (stored == null) {
				this.requestPlaylist(intent);
				return;
			}
			this.setPlaylist(stored);
		}
		if (this.playlist == null) {
			this.sendError(getString(R.string.error_no_playlist));
			return;
		}

		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		if (!this.playlist.isValidIndex(index)) {
			index = this.trackIndex;
		}
		this.playlist.setCurrentIndex(index);

		AudioItem item = this.playlist.getItem(index);
		if (this.prepared && item != null && item.isSameTrack(this.currentItem) && (this.state == PlaybackState.Paused || this.state == PlaybackState.Playing)) {
			this.player.start();
			this.setState(PlaybackState.Playing);
		}
		else {
			this.playCurrent();
		}
	}

	/**
	 * Sends the manager's load intent and plays once its PLAYLIST_LOADED broadcast arrives.
	 * PLAYLIST_NOT_LOADED, or a playlist still missing after the load, ends in ERROR.
	 */
	private void requestPlaylist(Intent intent) {
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

		if (this.loadReceiver != null) {
			broadcastManager.unregisterReceiver(this.loadReceiver);
			this.loadReceiver = null;
		}
		if (loadIntent == null || managerPrefix == null) {
			this.sendError(getString(R.string.error_no_playlist));
			return;
		}

		this.pendingPlay = intent;
		this.loadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent broadcast) {
				broadcastManager.unregisterReceiver(this);
				AudioService.this.loadReceiver = null;
				Intent play = AudioService.this.pendingPlay;
				AudioService.this.pendingPlay = null;

				Playlist loaded = play != null ? findPlaylist(play.getStringExtra(EXTRA_PLAYLIST_ID)) : null;
				if (loaded != null) {
					AudioService.this.setPlaylist(loaded);
					AudioService.this.play(play);
				}
				else {
					AudioService.this.sendError(getString(R.string.error_no_playlist));
				}
			}
		};
		IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(this.loadReceiver, filter);

		try {
			loadIntent.send();
		}
		catch (PendingIntent.CanceledException e) {
			broadcastManager.unregisterReceiver(this.loadReceiver);
			this.loadReceiver = null;
			this.pendingPlay = null;
			this.sendError(getString(R.string.error_no_playlist));
		}
	}

	/**
	 * Opens the playlist's current item in a new player and prepares it asynchronously. An asset
	 * is opened by file descriptor under the playlist's folder, anything else by its path or URL.
	 */
	private void playCurrent() {
		AudioItem item = this.playlist != null ? this.playlist.getCurrentItem() : null;

		this.releasePlayer();
		this.currentItem = item;
		this.duration = -1;
		this.broadcast(new Intent(BROADCAST_TRACK_CHANGED));

		if (item == null) {
			this.setState(PlaybackState.Stopped);
			return;
		}

		this.setState(PlaybackState.Preparing);
		Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		text.putExtra(EXTRA_NOW_PLAYING_TEXT, this.getCurrentTitle());
		this.broadcast(text);

		this.player = new MediaPlayer();
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
		this.player.setOnSeekCompleteListener(this);

		try {
			if (item.isAsset()) {
				String folder = this.playlist.folder;
				String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
				AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
				finally {
					fd.close();
				}
			}
			else {
				this.player.setDataSource(item.url);
			}
			this.player.prepareAsync();
		}
		catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			this.fail();
		}
	}

	private void pause() {
		if (this.state == PlaybackState.Playing) {
			this.player.pause();
			this.setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		this.releasePlayer();
		this.setState(PlaybackState.Stopped);
		this.stopSelf();
	}

	private void fail() {
		this.releasePlayer();
		this.setState(PlaybackState.Stopped);
		this.sendError(getString(R.string.error_unable_to_play, this.getCurrentTitle()));
	}

	private void releasePlayer() {
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
		this.prepared = false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		this.prepared = true;
		int length = mp.getDuration();
		this.duration = length > 0 ? length : -1;
		mp.start();
		this.setState(PlaybackState.Playing);
	}

	/**
	 * The playlist's repeat and shuffle modes pick the next track. Past the end with repeat OFF the
	 * service stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (this.playlist != null && this.playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
			this.playCurrent();
		}
		else {
			this.stop();
		}
	}

	/**
	 * Handled here, so the player does not also report completion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		this.fail();
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, this.getPosition());
		this.broadcast(intent);
	}

	private void setState(PlaybackState state) {
		this.state = state;
		if (this.playlist != null) {
			this.playlist.playbackState = state;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		this.broadcast(intent);
	}

	private void sendError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		this.broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return this.playlist;
	}

	/**
	 * With start true, a stopped service plays its playlist's trackIndex at once.
	 */
	public void setAutoStart(boolean start) {
		if (start && this.state == PlaybackState.Stopped && this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
			this.playlist.setCurrentIndex(this.trackIndex);
			this.playCurrent();
		}
	}

	/**
	 * Acts only on a prepared player. POSITION_CHANGED follows when the seek completes.
	 */
	public void seekTo(int millis) {
		if (this.prepared) {
			this.player.seekTo(millis);
		}
	}

	public boolean hasTrack() {
		return this.currentItem != null;
	}

	public String getCurrentTitle() {
		return this.currentItem != null ? this.currentItem.title : getString(R.string.no_track);
	}

	public AudioItem getCurrentItem() {
		return this.currentItem;
	}

	public PlaybackState getState() {
		return this.state;
	}

	public boolean isPlaying() {
		return this.state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return this.state == PlaybackState.Paused;
	}

	/**
	 * True while a track is preparing or playing. Paused does not count: Audio470077.refreshAdapter
	 * tests a pause on another playlist separately.
	 */
	public boolean isActive() {
		return this.state == PlaybackState.Preparing || this.state == PlaybackState.Playing;
	}

	/**
	 * True when the current track comes over the network (remote or live).
	 */
	public boolean isStreaming() {
		return this.currentItem != null && this.currentItem.isRemote();
	}

	/**
	 * @return the position in milliseconds, or -1 when no track is prepared.
	 */
	public int getPosition() {
		return this.prepared ? this.player.getCurrentPosition() : -1;
	}

	/**
	 * @return the length in milliseconds, or -1 when unknown (not prepared yet, or a live stream).
	 */
	public int getDuration() {
		return this.duration;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * Keeps a playlist the manager loaded, so a PLAY naming it needs no load.
	 */
	public static void storePlaylist(Playlist playlist) {
		if (playlist != null && playlist.id != null) {
			playlists.put(playlist.id, playlist);
		}
	}

	/**
	 * Called after the manager expanded a playlist again. One with tracks replaces the kept copy;
	 * an unexpanded one (no tracks) drops it, so the next PLAY naming it loads the saved file.
	 */
	public static void updatePlaylistCache(Playlist playlist) {
		if (playlist != null && playlist.id != null) {
			if (playlist.size() > 0) {
				playlists.put(playlist.id, playlist);
			}
			else {
				playlists.remove(playlist.id);
			}
		}
	}

	/**
	 * Callers name a playlist by its id or, as Audio470077 does, by its class name.
	 */
	private static boolean isNamed(Playlist playlist, String name) {
		return playlist != null && (name.equals(playlist.id) || name.equals(playlist.className));
	}

	private static Playlist findPlaylist(String name) {
		if (name != null) {
			for (Playlist playlist : playlists.values()) {
				if (isNamed(playlist, name)) {
					return playlist;
				}
			}
		}
		return null;
	}
}
