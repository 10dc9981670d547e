package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles the queued intents one at a time on a single worker thread. Progress is
 * mirrored into shared preferences, and results go out as local broadcasts within this process.
 */
public class Audio470077_PlaylistManager extends IntentService {
	/*
	 * The package prefix for all PlaylistManager actions.
	 */
	private final static String ACTION_PREFIX="com.telsaria.calma.pedrocapo.musicmp3.calma.Audio470077.PlaylistManager.";
	
	/*
	 * The prefix for all PlaylistManager extras.
	 */
	private final static String EXTRA_PREFIX="com.telsaria.calma.pedrocapo.musicmp3.calma.PlaylistManager.";
	
	/*
	 * Action flags used by this service.
	 */
	private static final String ACTION_LOAD=ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_SAVE=ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL=ACTION_PREFIX+"action.CANCEL";
	private static final String ACTION_EXPAND=ACTION_PREFIX+"action.EXPAND";
	
	/*
	 * Broadcast flags sent by this service.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED=ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED=ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED=ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED=ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR=ACTION_PREFIX+"broadcast.ERROR";
	
	/*
	 * Data flags used by Intents received and sent by this service.
	 */
	public static final String EXTRA_FILENAME=EXTRA_PREFIX+"extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID=EXTRA_PREFIX+"extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID=EXTRA_PREFIX+"extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID=EXTRA_PREFIX+"extra.PLAYLIST_ID";
	/**
	 * Holds the PlaylistStatus name() string that is current when a broadcast is sent.
	 */
	private static final String EXTRA_STATUS=EXTRA_PREFIX+"extra.STATUS";
	
	/*
	 * The default maximum playlist age when loading: one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS=DateUtils.DAY_IN_MILLIS;
	
	/*
	 * The name of this service's shared preferences store.
	 */
	private static final String PREFS_NAME="com.telsaria.calma.pedrocapo.musicmp3.calma.Audio470077.PlaylistManager";
	private static final String PREF_STATUS="STATUS";

	/*
	 * The LocalBroadcastManager used to send this service's broadcasts.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	/*
	 * State of this service instance, read from more than one thread.
	 */
	private volatile boolean cancelled;	
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	// The current playlist, shared across service instances.
	private static Playlist playlist;
	// These objects are volatile because they are referenced by all threads 
	// that spawn from this service instance's Service.onHandleIntent() method.
	private volatile Playlist.PlaylistStorage playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio470077_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio470077_PlaylistManager.class.getSimpleName());	
	}

    @Override
    public void onCreate() {
		super.onCreate();
		
		// onCreate runs before any intent is handled, so the broadcast manager is set before any
		// broadcast is sent.
		this.localBroadcastManager=LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
		// If a playlistStorage hasn't yet been asked to save a playlist, 
		// cancel it.
    	if (status!=PlaylistStatus.SAVING && playlistStorage!=null
    			&& (playlistStorage.isRunning() || playlistStorage.isPending())) {
    		playlistStorage.cancelState=Playlist.PlaylistStorage.CancelState.CANCELLED;
    	}
    	// If a playlistExpander hasn't yet expanded all the playlistExpander's 
    	// tracks, cancel it.
    	if (playlistExpander!= null && (playlistExpander.isRunning() 
    			|| playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
    	
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action=intent.getAction();
    		
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename=intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// A missing or empty filename ends the load at once. The error broadcast includes
				// the filename extra only when it is non-null.
				if (filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist loadedPlaylist=loadPlaylist(filename, maxAgeMillis);
					
					if (cancelled || (playlistStorage!=null && playlistStorage.isDone())
							|| (playlistExpander!=null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);						
					} else if (loadedPlaylist != null) {
						// Broadcast the loaded playlist.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast, so receivers that
						// call getCurrentPlaylist() see the loaded one.
						setCurrentPlaylist(loadedPlaylist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);				
				// The static playlist is copied once so the whole expansion works on the same
				// instance, even if setCurrentPlaylist runs meanwhile.
				final Playlist unexpandedPlaylist=playlist;
				
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				} else {
					final String playlistId=unexpandedPlaylist.id;
					// A missing resource id defaults to 0, and Resources.getStringArray(0) throws
					// Resources.NotFoundException. Callers must supply all four ids.
					final int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename=intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. With the flag set, savePlaylist then
					// rejects it and broadcasts ERROR_SAVING after EXPANDED has been reported.
					final boolean saveAfterExpanding=!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					final Playlist expandedPlaylist;
					
					if (cancelled) {
						expandedPlaylist=null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					} else if (unexpandedPlaylist!=null) {
						expandedPlaylist=expandPlaylist(unexpandedPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					} else {
						expandedPlaylist=null;
					}
					
					if (playlistExpander!=null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					} else if (expandedPlaylist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Pass the unexpanded playlist to AudioService.
						AudioService.updatePlaylistCache(unexpandedPlaylist);
						
						// Broadcast the expanded playlist.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so receivers
						// that call getCurrentPlaylist() get the expanded version.
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
						
						if (saveAfterExpanding) {
							// savePlaylist moves the status on to SAVING and then to SAVED or
							// ERROR_SAVING, so EXPANDED does not persist.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist. If it is null, or the filename is null or
				// empty, the result is ERROR_SAVING and an error broadcast.
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
    	}    	
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker thread. The
		// flags are set here so running work can see the cancel at once, rather than after the
		// queued intents ahead of it.
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
			// Client requesting cancellation.
			cancelled=true;
			
			if (playlistStorage!=null) {
				playlistStorage.cancelState=Playlist.PlaylistStorage.CancelState.CANCELLED;
			}

			if (playlistExpander!=null) {
				playlistExpander.cancel();
			}
			
            // stopSelf() without a start id stops the service even when intents are still queued.
            // onDestroy then runs its own cancellation.
            stopSelf();
		}
		
        // The super call is still needed so IntentService queues the intent. A CANCEL intent that
        // reaches onHandleIntent does nothing there.
        return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Read a playlist from a file. This method should be invoked only from 
	 * within {@link #onHandleIntent(Intent)}, on the worker thread, not the 
	 * main thread.
	 * 
	 * @param filename - the name of the file from which to read the playlist.
	 * @param maxAgeMillis - the maximum time, in milliseconds, which the 
	 * playlist can remain valid. If its timestamp is older than this, this 
	 * method returns null.
	 * @return the Playlist instance read from file, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result=null;
		// A new storage object is kept in the field so onStartCommand and onDestroy can cancel it
		// while the load runs.
		playlistStorage = new Playlist.PlaylistStorage();
		
		if (playlistStorage!=null) {
			try {
				// Now is taken before the load, so the time spent reading the file does not count
				// toward the playlist's age.
				final long now=System.currentTimeMillis();
				playlistStorage.load(this, filename);
				
				if (!playlistStorage.isDone() && !playlistStorage.isFailed()) {
					// Is the playlist current? - return null if it's too old.
					final long timestamp=playlistStorage.timestamp;
					final long age=now-timestamp;
					
					// A max age of zero or less disables the check. A negative age means the
					// stored timestamp is later than now, and it is treated as stale too. Example:
					// with the one-day default, now=100000000 and timestamp=10000000 give an age
					// of 90000000, which is over 86400000, so the status becomes STALE.
					if (maxAgeMillis>0 && (age<0 || age>maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					result=playlistStorage.read(this);
					
					// Record that a fresh playlist was loaded.
					setStatus(PlaylistStatus.FRESH);
					// Hand the loaded playlist to AudioService.
					AudioService.storePlaylist(result);
					return result;
				}
				return result;
			} catch (FileNotFoundException ex) {
				// The playlist file does not exist.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio470077_PlaylistManager.playlist=playlist;
	}

	static Playlist getCurrentPlaylist() {
		return playlist;
	}

	/**
	 * Explode the indexes in 'playlist' into strings by looking them up in the
	 * arrays.
	 * 
	 * @param playlist - the playlist to expand.
	 * @param filesResId - the resource id of the String[] containing the track 
	 * file Uri strings to be indexed.
	 * @param titlesResId - the resource id of the String[] containing the 
	 * titles of the tracks.
	 * @param descriptionsResId - the resource id of the String[] containing the 
	 * descriptions of the tracks.
	 * @param trackTypesResId - the resource id of the String[] containing the 
	 * type strings of the tracks.
	 * @return the newly created Playlist instance, or null.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, 
			int descriptionsResId, int trackTypesResId) {
		Playlist result=null;
		final Resources resources = getResources();
		
		if (resources != null) {
			// A new expander is kept in the field so onStartCommand and onDestroy can cancel it
			// while the expansion runs.
			playlistExpander=new Playlist.PlaylistExpander(playlist.id, playlist.name);
			
			if (playlistExpander!=null) {
				final String[] fileNames=resources.getStringArray(filesResId);
				final String[] titleStrings=resources.getStringArray(titlesResId);
				final String[] descriptionsStrings=resources.getStringArray(descriptionsResId);
				final String[] trackTypesStrings=resources.getStringArray(trackTypesResId);
				
				final Playlist.PlaylistExpander expander=playlistExpander;
				expander.fileIndexes=playlist.fileIndexes;
				expander.descriptionIndexes=playlist.descriptionIndexes;
				expander.titleIndexes=playlist.titleIndexes;
				expander.trackTypeIndexes=playlist.trackTypeIndexes;
				
		        // Explode the indexes into strings by looking them up 
				// in the arrays.
				result=expander
						.setTracks(fileNames, titleStrings, descriptionsStrings, trackTypesStrings)
						.build();
			}
		}
		return result;
	}
	
	/**
	 * Write 'playlist' to the file named 'filename' and broadcast the result.
	 * 
	 * @param playlist - the playlist to save.
	 * @param filename - the name of the file to write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success=false;
		
		if (playlist!=null && filename!=null && !"".equals(filename)) {
			// Only an IOException from save() clears this flag. Any other failure of the
			// preconditions leaves it false from the start.
			success=true;
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistStorage(playlist);
			
			if (playlistStorage!=null) {
				try {
					playlistStorage.save(this, filename);

					// Record that the playlist was saved.
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast the saving of the playlist.
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intent);
				} catch (IOException ex) {
					success=false;
					ex.printStackTrace();
				}
			}
		}
		
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/*
	 * Methods for interacting with other application components.
	 */
	
	/**
	 * @param contextWrapper
	 * @return true if the playlist is expanding.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper)==PlaylistStatus.EXPANDING;
	}

	/**
	 * @param contextWrapper
	 * @return true if the playlist is loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus=readStatus(contextWrapper); 
		return currentStatus==PlaylistStatus.LOADING 
				|| currentStatus==PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param contextWrapper
	 * @return true if the playlist is saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus=readStatus(contextWrapper); 
		return currentStatus==PlaylistStatus.SAVING
				|| currentStatus==PlaylistStatus.EXPANDING;
	}

	/**
	 * @param contextWrapper
	 * @return an enum indicating the status of playlist loading, expanding, etc
	 * 
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Retrieve the status of the loading process.
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		// Status is read from shared preferences rather than from a service instance. It can
		// therefore be queried while the service is not running, and it keeps the last committed
		// value after the process ends.
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (preferences!=null && preferences.contains(PREF_STATUS)) {					
			// valueOf throws IllegalArgumentException for a string that is not a constant name.
			// setStatus stores only name() values, so its own writes round-trip.
			status=PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * Sets the status of the playlist manager, both in the service instance and
	 * in shared preferences.
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status=status;
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (preferences!=null) {		
			final SharedPreferences.Editor editor = preferences.edit();
			
			if (editor!=null) {
				// commit() writes synchronously on the worker thread, so readStatus in other
				// components sees the new value as soon as this returns.
				editor.putString(PREF_STATUS, status.name()).commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error status to the LocalBroadcastManager.
	 * @param filename - optional filename to broadcast with the status.
	 * @param playlistId - optional playlistId to broadcast with the status.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename!=null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId!=null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
				
		localBroadcastManager.sendBroadcast(intent);
	}

	
	/*
	 * Static factories and utility methods to create and send Intents to the 
	 * repository service.
	 */
	
	/**
	 * Creates an intent asking this service to load the playlist from a file.
	 * @param context
	 * @param filename - the name of the file to load.
	 * @return the load Intent. 
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio470077_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 switches off the staleness check in loadPlaylist, so a load started from
		// this factory accepts a playlist file of any age. The one-day default applies only when
		// the extra is absent.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
}
