/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread and
 * reports each outcome as a LocalBroadcastManager broadcast carrying a filename, playlist ID or
 * status name. Every status change goes through setStatus into private SharedPreferences, and the
 * static is... helpers read it there, so other components can check progress without a service
 * instance. The static currentPlaylist links the requests: a successful load or expansion stores
 * its result there, and save and expand read from it. Cancel requests act on the main thread in
 * onStartCommand and flag the running storage or expander through volatile fields.
 */
package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import com.telsaria.calma.pedrocapo.musicmp3.calma.Playlist.PlaylistExpander;
import com.telsaria.calma.pedrocapo.musicmp3.calma.Playlist.PlaylistStorage;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio470075_PlaylistManager extends IntentService {
  
  /**
   * SharedPreferences file that holds the persisted status under the key STATUS.
   */
  protected static final String STATUS_PREFS_FILE_NAME = "com.telsaria.calma.pedrocapo.musicmp3.calma.Audio470075.PlaylistManager";
  protected static final String ACTION_PREFIX = "com.telsaria.calma.pedrocapo.musicmp3.calma.Audio470075.PlaylistManager.";
  protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  protected static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  protected static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  protected static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  protected static final String BROADCAST_EXPANSION = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  protected static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  protected static final String EXTRA_PREFIX = "com.telsaria.calma.pedrocapo.musicmp3.calma.PlaylistManager.extra.";
  protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  protected static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  /**
   * Volatile because the worker thread writes these fields while onStartCommand and onDestroy read
   * them on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so the playlist outlives a single service instance within the process; it is assigned
   * in setCurrentPlaylist and after a successful load or expansion.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Only ever set to true, so once a cancel arrives, every later load or expand handled by this
   * instance takes its cancelled path.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistExpander expander;
  private volatile PlaylistStorage storage;

  public Audio470075_PlaylistManager() {
    super("Audio470075_PlaylistManager");
  }

  /**
   * A max age of 0 accepts a stored playlist of any age; an intent without this extra gets the
   * one-day default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent loadIntent = new Intent(Audio470075_PlaylistManager.ACTION_LOAD, null, context, Audio470075_PlaylistManager.class);
    loadIntent.putExtra(Audio470075_PlaylistManager.EXTRA_FILENAME, filename);
    loadIntent.putExtra(Audio470075_PlaylistManager.EXTRA_MAX_AGE, 0L);
    return loadIntent;
  }

  /**
   * Returns a playlist only when storage reads one. A stale, missing or unreadable file returns
   * null with STALE, NOT_FOUND or ERROR_LOADING recorded. If storage reports done or failed after
   * load, nothing is read and the status is left unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    // Kept in a field so onStartCommand and onDestroy can mark it cancelled while this worker call
    // runs.
    storage = new PlaylistStorage();
    if (storage != null) {
      try {
        long now = System.currentTimeMillis();
        storage.load(this, filename);
        if (!storage.isDone() && !storage.isFailed()) {
          long age = now - storage.timestamp;
          // Example: with the one-day default, a playlist saved two hours ago is FRESH, while a
          // future timestamp gives a negative age and is STALE; a max age of 0 or less skips the
          // check.
          if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
            playlist = storage.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.storePlaylist(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Returns UNKNOWN when nothing is stored; the stored name must match a PlaylistStatus constant,
   * since Enum.valueOf throws IllegalArgumentException otherwise.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS_FILE_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS"))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  /**
   * Like isExpanding and isSavingOrExpanding, this reads only the persisted status, so it reflects
   * the latest setStatus call rather than the live field.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename is refused with ERROR_SAVING and an error
   * broadcast. Otherwise status goes from SAVING to SAVED with a BROADCAST_SAVED, or to
   * ERROR_SAVING on an IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      storage = new PlaylistStorage(playlist);
      if (storage != null) {
        try {
          storage.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction(Audio470075_PlaylistManager.BROADCAST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(Audio470075_PlaylistManager.EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Sends the current status name, so callers must call setStatus first to report the right
   * reason; filename and playlist ID are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(Audio470075_PlaylistManager.BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(Audio470075_PlaylistManager.EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(Audio470075_PlaylistManager.EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(Audio470075_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * commit writes synchronously on the calling thread, so the new value is persisted before any
   * broadcast that follows it.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_FILE_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /* (non-Javadoc)
   * @see android.app.Service#onCreate()
   */
  @Override
  public void onCreate() {
    super.onCreate();
    // Created here because onCreate runs before any onStartCommand, so every handler below can
    // broadcast.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /* (non-Javadoc)
   * @see android.app.Service#onDestroy()
   */
  @Override
  public void onDestroy() {
    // A save in progress is not marked cancelled, while a running or pending load or expander is.
    if (status != PlaylistStatus.SAVING && storage != null)
      if (storage.isRunning() || storage.isPending())
        storage.cancelState = PlaylistStorage.CancelState.CANCELLED;
    if (expander != null)
      if (expander.isRunning() || expander.isPending())
        expander.cancel();
    super.onDestroy();
  }
  
  /* (non-Javadoc)
   * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel reaches work that
    // onHandleIntent is still doing; the cancel intent is still passed on to super.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (storage != null)
          storage.cancelState = PlaylistStorage.CancelState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /* (non-Javadoc)
   * @see android.app.IntentService#onHandleIntent(android.content.Intent)
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        Playlist playlist = null;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // defaults to one day
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
        // A missing or empty filename fails at once with ERROR_LOADING, without touching storage.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          playlist = loadPlaylist(filename, maxAge);
          // Proceeds only if no cancel arrived, storage did not report done, and no expander from
          // an earlier request in this instance was cancelled; otherwise CANCELLED_LOADING is
          // reported.
          if (!cancelled && (storage == null || !storage.isDone()) && (expander == null || !expander.isCancelled())) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(Audio470075_PlaylistManager.BROADCAST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast is sent, so a receiver calling getCurrentPlaylist gets
              // this playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(Audio470075_PlaylistManager.EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(Audio470075_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(Audio470075_PlaylistManager.BROADCAST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when storage
              // reported failure.
              broadcastIntent.putExtra(Audio470075_PlaylistManager.EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(Audio470075_PlaylistManager.EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            playlist = null;
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever currentPlaylist holds, so a save needs an earlier load, expansion or
        // setCurrentPlaylist; with none, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion builds on currentPlaylist; with none, the request ends in ERROR_EXPANDING with
        // neither filename nor ID.
        Playlist base = currentPlaylist;
        if (base != null) {
          Playlist playlist = null;
          String baseId = base.id;
          // Each of the four IDs must name a string-array resource, because a missing extra gives
          // 0 and getStringArray cannot resolve 0.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, so if the flag is set, savePlaylist later refuses it
          // with ERROR_SAVING after the expansion broadcast.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            playlist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, base.id);
          }
          else {
            if (base != null) {
              Resources resources = getResources();
              if (resources != null) {
                expander = new PlaylistExpander(base.id, base.name);
                if (expander != null) {
                  String[] locations = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  // The expander takes the base playlist's ID, name, description, version, author
                  // and link, and takes its tracks from the four resource arrays.
                  expander.description = base.description;
                  expander.version = base.version;
                  expander.author = base.author;
                  expander.link = base.link;
                  playlist = expander.setTracks(locations, titles, descriptions, trackTypes).build();
                } else
                  playlist = null;
              } else
                playlist = null;
            } else
              playlist = null;
          }
          // A cancel that reached the expander wins even if build returned a playlist.
          if (expander != null && expander.isCancelled()) {
            playlist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, baseId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // On success the playlist goes to AudioService, becomes current before the broadcast
            // and is saved last when requested, in which case status ends at SAVED or
            // ERROR_SAVING.
            AudioService.updatePlaylistCache(playlist);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Audio470075_PlaylistManager.BROADCAST_EXPANSION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(Audio470075_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
            if (saveAfterExpanding)
              savePlaylist(playlist, filename);
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, baseId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand, should be covered by the stopSelf()
      }
    }
  }
  
}
