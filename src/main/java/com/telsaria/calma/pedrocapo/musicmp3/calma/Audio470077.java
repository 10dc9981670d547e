package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio470077 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	
	private static boolean enabled = true;
	/**
	 * Static, so it is shared by every instance; isParentReachable asks it whether the parent
	 * screen can be reached for the "material" style.
	 */
	private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();
	/**
	 * Default until the first onStart, which replaces it with the value from PodcastPreferences
	 * each time the activity starts.
	 */
	private StreamType streamType = StreamType.STREAM;
	
	private int toolbarColor;
	
	private AudioService audioService;
	private AudioCacheService audioCacheService;	
	/**
	 * serviceStarted is set as soon as onStart or playTrack asks for the binding, and serviceBound
	 * only once onServiceConnected runs; onStart checks both so a second start before the
	 * connection arrives does not bind again, and onStop clears both.
	 */
	private boolean serviceBound = false, serviceStarted = false;
	/**
	 * True between the cache connection's onServiceConnected and onStop or onServiceDisconnected;
	 * onStart binds the cache service whenever it is false.
	 */
	private boolean cacheBound;
	private CacheListener cacheListener;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each flag gates one context menu entry and the matching branch of onContextItemSelected;
	 * shareIconEnabled also decides whether the share options item is pinned to the toolbar or
	 * removed.
	 */
	private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareIconEnabled = true;	
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Each tick sets the current time view from blinkVisible and then flips the flag, so
	 * successive ticks alternate visible and invisible; startBlink starts the timer and the Paused
	 * state stops it. Ticks do nothing while currentTimeView has not been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private MenuItem refreshItem;

	/**
	 * True only for an expandable playlist; onCreateOptionsMenu keeps the refresh item when it is
	 * set and removes it otherwise. Saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * playlistExpandable decides whether the playlist comes from Audio470077_PlaylistManager
	 * (load, expand, save) or straight from resource arrays. autoPlayPending asks refreshAdapter
	 * or onServiceConnected to start track 0; onCreate clears it.
	 */
	private boolean playlistExpandable, autoPlayPending;
	/**
	 * Latest background cache reconciliation; onStop cancels it.
	 */
	private SyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Track info dialog state (dialog 2): whether it is showing, its scroll offset and the text of
	 * each section. All of it is written in onSaveInstanceState and read back in onCreate, so the
	 * dialog reappears with the same content after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (dialog 3) is up; currentTask is
	 * that fetch. Both are cleared when the fetch finishes, is cancelled or cannot start.
	 */
	AudioItem pendingItem;
	TrackInfoTask currentTask;
	/**
	 * Compared with an item's url in hasNewHtml to decide whether a live stream's metadata is
	 * fetched again; volatile makes each read see the latest write from any thread.
	 */
	volatile String lastHtml;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is played
	 * once, by refreshAdapter or onServiceConnected, whichever finds both the playlist and the
	 * service, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Last text given to setTrackTitle; kept even when the title view is missing, saved across
	 * recreation, and compared with the no_track string to tell the empty display from a real
	 * title.
	 */
	private String statusText;
	private Toast toast = null;
	/**
	 * Remembers a refresh spinner requested before the options menu existed; onCreateOptionsMenu
	 * starts the spinner once the refresh item is there.
	 */
	private boolean refreshInProgress;
	/**
	 * Set when the instance is retained across a configuration change and cleared in onPause.
	 */
	private boolean retainingInstance;
	private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    private int activeColor = -536870913, inactiveColor = -536870913;
	/**
	 * Display rotation read in onCreate; -1 until then or when no display is returned.
	 */
	private int rotation = -1;
	/**
	 * String resource naming the app in share messages that have nothing else to say; looked up
	 * once in onCreate while still -1.
	 */
	int shareTitleResId = -1;
	/**
	 * pendingSoundType holds the sound type chosen in the context menu (1 ringtone, 2
	 * notification, 3 alarm), and pendingTrackPosition holds the track position. -1 in both means
	 * nothing is pending. Together they carry the request across the system settings screen and
	 * the permission prompt.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackPosition = -1;
	private SeekBar seekBar;

	/**
	 * Negative positions are ignored; any other position goes to playTrack, which hands the
	 * playlist to the service and starts that track.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}        
		
		playTrack(position);
		getLogEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Each entry is added with its action code as group id and the track position as item id, so
	 * onContextItemSelected can recover both. Codes: 1 ringtone, 2 notification, 3 alarm, 4 share,
	 * 6 track info, 11 download and play, 12 download, 13 cancel download, 14 play, 15 resume, 16
	 * pause, 17 stop, 18 start over, 19 delete download. Nothing is added for an invalid position.
	 */
	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only for a real item; a null item just gets the generic
				// header and the sound and share entries.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
	        // The ringtone entry also needs a phone radio, as hasTelephony reports.
	        if (this.ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

	        if (this.notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

	        if (this.alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);			
			}

			// Cache and player items, each where its handler in onContextItemSelected applies.
			if (item != null) {
				// Without a bound cache service the item counts as not cached and not downloading,
				// so only the download entries can appear.
				CacheItem.CacheStatus status = this.audioCacheService != null ? this.audioCacheService.getCacheItem(item.url).status : CacheItem.CacheStatus.NONE;
				boolean downloading = status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
				boolean downloaded = this.audioCacheService != null && this.audioCacheService.isDownloaded(item.url);
				// True when the service is bound, holds a playlist matching this one and the
				// position is selectable. It short-circuits on a null service, so the audioService
				// calls guarded by onPlaylist below are never reached with a null service.
				boolean onPlaylist = this.audioService != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isSelectable(position);
				// Downloads are offered only for remote, non-live tracks that are neither cached
				// nor queued or downloading. Example: a remote track with status QUEUED gets
				// Cancel download (13) instead.
				if (item.isRemote() && !item.source.isLive() && !downloaded && !downloading) {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
				if (downloading) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				// Resume replaces Play only when the service is paused on this very track of this
				// playlist; every other case shows Play, which starts the track through playTrack.
				if (onPlaylist && this.audioService.isPaused() && item.isSameTrack(this.audioService.getCurrentItem())) {
					menu.add(15, position, 0, R.string.audio_context_menu_resume);
				} else {
					menu.add(14, position, 0, R.string.audio_context_menu_play);
				}
				if (onPlaylist && this.audioService.isActive()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				if (onPlaylist && (this.audioService.isActive() || this.audioService.isPaused())) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				}
				// Start over needs the player service plus either this playlist on it or the cache
				// service, matching the two branches of case 18 below.
				if (this.audioService != null && (onPlaylist || this.audioCacheService != null)) {
					menu.add(18, position, 0, R.string.audio_context_menu_start_over);
				}
				if (downloaded) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio470077_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes back from the system write-settings screen opened by
	 * requestWriteSettings. If writing is now allowed the stored sound request is resumed through
	 * requestSetSound; if not, the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (this.pendingSoundType != -1 && this.pendingTrackPosition != -1) {
						this.requestSetSound(this.pendingSoundType, this.pendingTrackPosition);
					}
				}
				else {
					this.pendingSoundType = -1;
					this.pendingTrackPosition = -1;
				}

				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the transport buttons by view id. Play, pause and stop go to the service as start
	 * intents carrying its own action strings; previous and next move the service when it is on
	 * this playlist and otherwise only move the local selection, which plays nothing.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int viewId = view.getId();		
		Intent intent = null;
    	    	
    		if (viewId == R.id.play) {
    			if (this.audioService != null) {
	    			// The service is given this playlist first so the TRACK_INDEX extra refers to
	    			// it; player type 0 is the only type this activity sends.
	    			this.audioService.setPlaylist(this.playlist);
	    			this.audioService.trackIndex = 0;
				
	    			intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
	    			int trackIndex = 0;
	    			if (this.playlist != null) {
	    				trackIndex = this.playlist.getCurrentIndex();
	    			}
	    			intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.TRACK_INDEX", trackIndex);    			
	    			intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.PLAYER_TYPE", 0);
				
	    			this.startService(intent);	    					
	    			getLogEventName();
	    			this.getActivityTitleForAnalytics();
    			}
    		}
    		else if (viewId == R.id.pause) {
    			if (this.audioService != null) {
	    			intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
    				this.startService(intent);
    			}
    		}
    		else if (viewId == R.id.stop) {
    			if (this.audioService != null) {
	    			intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
    				this.startService(intent);
    			}
    		}
    		else if (viewId == R.id.prev) {
	    		if (this.isPlayingPlaylist()) {
	    			intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
			    	this.startService(intent);    			
	    		}
	    		else if (playlist != null) {
	    			// Not playing this playlist: only the highlighted row moves, so the list is
	    			// redrawn to show it.
	    			playlist.previous();
	    			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
	    			if (adapter != null) adapter.notifyDataSetChanged();
	    		}
	    		else {
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
    		}
    		else if (viewId == R.id.next) {
	    		if (isPlayingPlaylist()) {
			    	intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
			    	this.startService(intent);    			
	    		}
	    		else if (playlist != null) {
	    			playlist.advance(Playlist.AdvanceReason.MANUAL);

	    			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
	    			if (adapter != null) adapter.notifyDataSetChanged();
	    		}
	    		else {
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}    		
    		}
    		else if (viewId == R.id.indicator_shuffle) {
    			// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
    			// ALL_TRACKS and back to OFF, each step with a toast naming the new mode.
    			Playlist.ShuffleMode shuffleMode = this.getPlaylistMode();
    			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
    				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));    				
    			}
    			else {
    				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));    				    				    				
    			}
    		}
    		else if (viewId == R.id.indicator_repeat) {
    			Playlist.RepeatMode repeatMode = getRepeatMode();
    			
    			switch(repeatMode) {
    			
    				case OFF:
    					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));    					
    					break;
    					
    				case ONE_TRACK:
    					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));    					
    					break;
    					
    				case ALL_TRACKS:
    					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));		
    					break;    					
    					
    				default:
    					break;
    			}
    		}
	}

	/**
	 * Reverses onItemContextMenu: the group id selects the action and the item id is the track
	 * position. Position -1 and unknown groups go to the base class. Branches whose condition
	 * fails break out of the switch and still report the item as handled at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {		
		final int position = item.getItemId();
		int group = item.getGroupId();
		
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		
		Intent intent;
		
		switch (group) {
			// Sound entries 1 to 3 set the track directly when settings may be written, and
			// otherwise ask for that right first; the sound type number is carried through both
			// paths.
			case 1:
				if (this.ringtoneEnabled) {
					if (canWriteSettings()) {
						this.requestSetSound(1, position);
					}
					else {
						this.requestWriteSettings(1, position);
	    			}

					return true;
				} else break;
			case 2:
				if (this.notificationEnabled) {
					if (canWriteSettings()) {
						this.requestSetSound(2, position);
					}
					else {
						this.requestWriteSettings(2, position);
	    			}

					return true;
				} else break;
				 
			case 3:
				if (this.alarmEnabled) {
					if (canWriteSettings()) {
						this.requestSetSound(3, position);
					}
					else {
						this.requestWriteSettings(3, position);
	    			}

					return true;
				} else break;
				 
			case 4:
				if (this.shareEnabled) {					
					intent = null;

					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						
						if (audioItem != null) {
							// describeTrack builds the "listening to" text from title, artist,
							// album, year and url; the fallback below names the app instead.
							String message = describeTrack(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, StringResolver.resolve(this, this.shareTitleResId));								
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						this.startActivity(intent);

						return true;
					}
				}
				break;
				 
			case 6:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);

					if (audioItem != null) {
						// Only the item is recorded here; showing dialog 3 calls onPrepareDialog,
						// which starts the fetch for pendingItem.
						pendingItem = audioItem;
	    				showDialog(3);		    				
					}            		
				}            	
				
				return true;

			case 11:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);

					if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
						// Download and play: the cache service receives a PendingIntent for
						// AudioService's PLAY action carrying the position, this playlist's class
						// name and a second PendingIntent that reloads the saved playlist file, so
						// playback can start once the download finishes.
						int id = IdGenerator.next();
						String title = audioItem.title;
						Intent playIntent = new Intent("com.telsaria.calma.pedrocapo.musicmp3.calma.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.PLAYER_TYPE", 0);
						playIntent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.PLAYLIST_ID", this.playlist.className);
						playIntent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.PLAYLIST_MANAGER_PREFIX", Audio470077_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.TITLE", title);
						}

						intent = Audio470077_PlaylistManager.createLoadIntent(this, "Audio470077_playlist.json");
						// Each PendingIntent gets its own request code from IdGenerator.next().
						// Android treats PendingIntents whose intents differ only in extras and
						// share a request code as one, and with flags 0 the first one's extras
						// would be reused.
						playIntent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, id, playIntent, 0);
						
						if (pendingIntent != null) {
							// With the cache service bound the call is direct; otherwise the same
							// request goes out as a DOWNLOAD intent with the autoplay extras,
							// which starts the service.
							if (this.audioCacheService != null) {
				    			this.audioCacheService.download(audioItem.url, false, true, pendingIntent);
							} 
							else {
								intent = new Intent("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.AUTOPLAY", true);
								intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(intent);
							}
						} 
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

							return true;
						}
						
						getLogEventName();
						this.getActivityTitleForAnalytics();
						return true;
					}
				} 
				
				break;

			case 12:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);

					// Plain download (12) mirrors case 11 without any autoplay intent.
					if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {							
						if (this.audioCacheService != null) {
							this.audioCacheService.downloadSimple(audioItem.url);	
	
							return true;
						} else {
							intent = new Intent("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.AUTOPLAY", false);
							this.startService(intent);	
	
							return true;
						}
					}
				}
	
				break;
				
			case 13:
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem audioItem = this.playlist.getItem(position);
			
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.url);	
	
						return true;
					}
				}
			
				break;

				case 14:
				case 15:
					this.playTrack(position);

					getLogEventName();
					this.getActivityTitleForAnalytics();
					return true;

				case 16:
					if (this.audioService != null && this.playlist != null) {
						// Pause (16) and stop (17) act only when the service is on this playlist
						// at a selectable position; auto start is turned off before the command is
						// sent.
						boolean onPlaylist = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isSelectable(position);
						if (onPlaylist) {
							this.audioService.trackIndex = 0;
							this.audioService.setAutoStart(false);

							intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());    					    		
							this.startService(intent);			            	

							return true;
						}
					}

					break;

				case 17:
					if (this.audioService != null && this.playlist != null) {
						boolean onPlaylist = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isSelectable(position);
						if (onPlaylist) {
							this.audioService.trackIndex = 0;
							this.audioService.setAutoStart(false);

							intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());    					    		
							this.startService(intent);	            	

							return true;
						}
					}

					break;

				case 18:
					// Start over (18): on this playlist the player seeks to 0 and the saved cache
					// progress for the track is reset; off this playlist only the cache progress
					// is reset, which needs the cache service. The list is redrawn after either
					// reset.
					if (this.audioService != null && this.playlist != null) {
						boolean onPlaylist = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isSelectable(position);
						boolean reset = false;	            

						if (onPlaylist) {
							this.audioService.trackIndex = 0;
							this.audioService.setAutoStart(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.updateProgress(this.playlist.getUrl(position), 0);
							}
							reset = true;
						} 
						else {
							if (this.audioCacheService != null) {
								this.audioCacheService.updateProgress(this.playlist.getUrl(position), 0);							
								reset = true;
							}
						}

						if (reset) {
							 RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

							 if (adapter != null) {
								 adapter.notifyDataSetChanged();
								 return true;
							 }
						}
					}

					break;

				// Delete download (19) is direct with the cache service bound, or sent as a DELETE
				// intent that starts the service otherwise.
				case 19:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);

						if (audioItem != null) {
							if (this.audioCacheService != null) {
				    			this.audioCacheService.deleteCached(audioItem.url);		    		
				    			return true;
							} 
							else {
								intent = new Intent("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.FROM_URI", audioItem.url);
								this.startService(intent);
								return true;
							}
						}
					} 

					return true;

				default:
					return super.onContextItemSelected(item);
		}

		return true;
	}
	
	/**
	 * Order matters: the control stub is inflated before the buttons are looked up, the saved
	 * state is read before the playlist is set up, and theme colors are applied last so every
	 * control already exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio470077_activity_title);
		
		ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.music_controls);
        	// The inflated view keeps the id from its own layout.
        	stub.setInflatedId(View.NO_ID);
			// If inflation gives no view the stub is hidden, and the button lookups below find
			// nothing and skip their listeners.
			View view = stub.inflate();
			
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
        }
        
        // Buttons are looked up only when not already cached; each control found reports to
        // onClick.
        if (this.playButton == null) {
        	this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
        	this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
           	this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
        	this.pauseButton.setOnClickListener(this);
        }
	    ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
        	prev.setOnClickListener(this);
        }
	    ImageButton stop = findViewById(R.id.stop);
        if (stop != null) {
        	stop.setOnClickListener(this);
        }
	    ImageButton next = findViewById(R.id.next);
        if (next != null) {
        	next.setOnClickListener(this);
        }
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
        	indicator.setOnClickListener(this);
        }
        indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
        	indicator.setOnClickListener(this);
        }
				
		this.recyclerView = findViewById(R.id.recycler);
		// Row changes do not change the RecyclerView's own size, so it can skip remeasuring itself
		// on adapter updates.
		this.recyclerView.setHasFixedSize(true);
		
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		
		if (this.shareTitleResId == -1) {
			this.shareTitleResId = StringResolver.getShareTitleId(this);		
		}

		// fetchPending is set when a track info fetch was in flight, and it feeds the max age
		// chosen below.
		boolean fetchPending = false;
		// Restores the track info dialog, any fetch that was in progress, the status title and the
		// refresh state written by onSaveInstanceState.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				fetchPending = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}			
			
			this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");			
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// A non-negative AutoPlayTrack extra requests that track once both the playlist and the
		// service are ready.
		Intent intent = this.getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		this.autoPlayPending = false;
				
		// When Audio470077_PlaylistManager is idle, an expandable playlist is requested from its
		// saved file and any other playlist is built here and shown at once. When it is busy, its
		// coming broadcast delivers the playlist, so only the flags and the spinner are set.
		if (!Audio470077_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio470077_track_types, R.array.Audio470077_track_files);
			if (this.playlistExpandable) {
					this.needRefreshAction = true;						
					// One day is the max age passed on a plain start. With the track info dialog up
					// or a fetch pending, 0 is passed instead.
					this.startPlaylistLoad(!this.showingTrackInfo && !fetchPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
					// Non-expandable playlist: built synchronously from the resource arrays with
					// the persisted shuffle and repeat modes and this class's name.
					Playlist.Builder builder = new Playlist.Builder(this);
					builder.key = "Audio470077/playlist_898982_702461_470077";
					Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio470077_track_files, R.array.Audio470077_track_titles, R.array.Audio470077_track_descriptions, R.array.Audio470077_track_types);
					resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
					resourceBuilder.shuffleMode = this.getPlaylistMode();
					resourceBuilder.repeatMode = this.getRepeatMode();
					resourceBuilder.className = this.getClass().getName();
					this.playlist = resourceBuilder.build();
					this.refreshAdapter();
			}
		}
		else {			
				// On recreation the saved flags already hold these values, so they are recomputed
				// only on a fresh start.
				if (savedInstanceState == null) {
					this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio470077_track_types, R.array.Audio470077_track_files);
					this.needRefreshAction = playlistExpandable;
				}
				if (Audio470077_PlaylistManager.isExpanding(this)) {
					this.startRefreshIndicator();
				}				
		}						
			
		// Volume keys adjust the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, this.findViewById(R.id.contentAdLayout));
				
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the active color from the toolbar theme.
		this.applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 the progress shown while that info is fetched.
	 * The inflated info view is kept in trackInfoView so onPrepareDialog and the helpers below can
	 * fill it; both ways of leaving dialog 2 clear showingTrackInfo so it is not reopened after
	 * recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return (new android.support.v7.app.AlertDialog.Builder(this))
						.setCancelable(true)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();	             
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and removes the dialog,
				// so the next request builds a fresh one.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialogInterface) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						} 
					}
				});
				return progress;
			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * The share item is pinned to the toolbar when shareIconEnabled is set and removed otherwise.
	 * The refresh item exists only for expandable playlists; its reference is kept for
	 * startRefreshIndicator and stopRefreshIndicator, and a spinner requested before the menu
	 * existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (this.shareIconEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} 		
		else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshInProgress) {
				this.startRefreshIndicator();
			}          
		} 
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels any track info fetch and drops the pending item and the service reference held by
	 * this activity.
	 */
	@Override
	protected void onDestroy() {		
		if (this.currentTask != null) {
			this.currentTask.cancel(true);
			this.currentTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Go to current track scrolls to the playlist's current index; refresh saves the scroll
	 * position and expands the playlist again; repeat entries need a playlist; stop goes to the
	 * service. Items not marked handled are passed to the base class as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		
			case R.id.goto_current_track:           	
				if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
                
			case R.id.refresh:                
				this.savePosition();
				this.expandPlaylist();

				getLogEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;            

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
            
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}                	

				break;
	                
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}                	
				
				break;
				
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);				
				break;
				
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null); 
				break;

			// Share text prefers what the service is playing: "listening to" plus the title unless
			// it is empty or the no_track text, then the track url. Without a service track it
			// describes the playlist's current item, and with nothing at all it names the app.
			case R.id.share: {
				String message = "";
				
				if (this.audioService != null && this.audioService.hasTrack()) {
					String title = this.audioService.getCurrentTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					
					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						
						message = message + audioItem.url;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = this.playlist.getCurrentItem();
					message = describeTrack(audioItem);
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to, StringResolver.resolve(this, this.shareTitleResId));							
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				this.startActivity(intent);
				handled = true;

				break;
			}
				
			case R.id.stop:
				if (this.audioService != null) {		
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}

				handled = true;
				break;
				
				default:
					break;
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Saves scroll position, playback state and current track each time the screen is left.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePosition();
		this.retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields. Each of the artist, album, year, stream status
	 * and description sections has a heading, a divider line and a text view, shown together when
	 * its text is non-empty and hidden together otherwise. Dialog 3 starts the fetch for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Nothing to fill when the dialog is not meant to be showing or its view was never
			// inflated.
			if (!this.showingTrackInfo || this.trackInfoView == null) {              
				return;
			}

			TextView textView = this.trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
			}              

			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(this.trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} 
			else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}

			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(this.trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} 
			else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}              

			View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(this.trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} 
			else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}              

			View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(this.trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} 
			else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}              

			View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(this.trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// Posted so the scroll runs after the dialog has laid out, when the
					// description's height is known; restores the offset saved by
					// onSaveInstanceState.
					final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} 
			else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}     
		} 
		else if (id == 3) {
			// Copied to a final local so the listeners below keep this item even after the field
			// is cleared.
			final AudioItem pendingItem = this.pendingItem;
        
			if (pendingItem != null) {
				// Live streams fetch metadata only for a url other than lastHtml; for the same url
				// the dialog opens with empty metadata. Other items go through AssetInfoTask for
				// bundled assets and HtmlFetchTask for anything else, and each finishes through
				// loadTrackInfo.
				if (pendingItem.source.isLive()) {
					if (this.hasNewHtml(pendingItem.url)) {
						TrackInfoTaskListener listener = new TrackInfoTaskListener() {
							public final void onTrackInfoTaskComplete(StreamMetadata metadata) {
								loadTrackInfo(pendingItem, metadata);
							}
						};
						MetadataTask metadataTask = new MetadataTask(listener);
						currentTask = metadataTask;
						metadataTask.execute(pendingItem.url);
					} 
					else {
						this.loadTrackInfo(pendingItem, StreamMetadata.empty());
					}
				} 
				else {
					TrackInfoTaskListener listener = new TrackInfoTaskListener() {
						public final void onTrackInfoTaskComplete(StreamMetadata metadata) {
							loadTrackInfo(pendingItem, metadata);
						}
					};

					if (pendingItem.isAsset()) {                	
                		AssetInfoTask assetTask = new AssetInfoTask(listener);
                	 	currentTask = assetTask;
                	 	try {
                	 		String sourceUrl = pendingItem.url;
                	 		String folder = playlist.folder;
                	 		// Assets are opened relative to the playlist folder: folder "music"
                	 		// and url "a.mp3" open "music/a.mp3"; a null or empty folder leaves
                	 		// the url unchanged.
                	 		if (folder != null && !"".equals(folder)) {
                	 			sourceUrl = folder + "/" + sourceUrl;
                	 		}                	 		
                	 		assetTask.execute(getAssets().openFd(sourceUrl));
                	 	} 
                	 	catch (IOException e) {
							// The asset could not be opened: the fetch state is cleared and the
							// progress dialog is removed in a posted step, outside this prepare
							// callback.
							e.printStackTrace();
							this.currentTask = null;
							this.pendingItem = null;
							if (handler != null) handler.post(new Runnable() {
								public final void run() {
									removeDialog(3);                                                    
								}
							});
                	 	}
                	} 
					else {
						HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
						currentTask = fetchTask;
						fetchTask.execute(pendingItem.url);
					}
				}                
			} 
			else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed in a posted step.
				if (handler != null) handler.post(new Runnable() {
					public final void run() {                        	
						removeDialog(3);
       	    		}
    			});
			}        	            	
		}                    
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the persisted modes each time the
	 * menu is prepared; any repeat mode other than ONE_TRACK and ALL_TRACKS checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			Menu subMenu = shuffleItem.getSubMenu();
			
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getPlaylistMode();
				int resourceId = R.id.shuffle_mode_on;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					resourceId = R.id.shuffle_mode_off;
				}
				
				MenuItem menuItem = subMenu.findItem(resourceId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			Menu subMenu = repeatItem.getSubMenu();
			
			if (subMenu != null) {
				int resourceId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				
				switch (mode) {
				
					case ONE_TRACK:
						resourceId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resourceId = R.id.repeat_mode_all;
						break;						
				}
				
				MenuItem menuItem = subMenu.findItem(resourceId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}				
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
		    String[] permissions, int[] grantResults) {
		    
		    // Request codes 1, 2 and 3 are the sound types passed by requestSetSound. A grant sets
		    // the pending track as ringtone, notification or alarm sound; a denial or empty result
		    // sets nothing. The pending request is cleared afterwards in every case.
		    switch (requestCode) {
		    	
		        case 1: {
		            // If request is cancelled, the result arrays are empty.
		            if (grantResults.length > 0
		                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

		            	setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
		            } 
		            break;
		        }
		        
		        case 2: {
		            // If request is cancelled, the result arrays are empty.
		            if (grantResults.length > 0
		                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

		            	setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
		            } 
		            break;
		        }
		        
		        case 3: {
		            // If request is cancelled, the result arrays are empty.
		            if (grantResults.length > 0
		                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

		            	setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
		            } 
		            break;
		        }
		        
		        default:
		        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		        	break;  
		    }
		    this.pendingSoundType = -1;
			this.pendingTrackPosition = -1;		    		    
		}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Coming back to an expandable playlist refreshes ads and follows the manager's saved
		// status: EXPANDED expands again and SAVED reloads the file. Any other status leaves the
		// current playlist as it is.
		if (this.playlistExpandable) {
			AdHelper.refresh();
			
			PlaylistStatus status = Audio470077_PlaylistManager.readStatus(this);
			
			// On return, an expanded playlist is expanded again, and a saved one is reloaded with
			// the one-day max age.
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();        			
			} 			
			else if (status == PlaylistStatus.SAVED) {
				this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);	
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
	}

	@Override
	protected void onResume() {
		super.onResume();		
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being kept across a configuration change; onPause clears the
		// mark.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes every key onCreate reads back. The description scroll offset is taken from the
		// live view only while dialog 2 is showing; otherwise no offset is written.
		super.onSaveInstanceState(outState);
		
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		// Must match the key onCreate reads.
		outState.putString("LastBad7Html", this.lastHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);		
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {

		// Binds AudioService with the START action and player type 0, then AudioCacheService, then
		// registers the three local receivers.
		super.onStart();
		
		this.streamType = PodcastPreferences.getStreamType(this);	
		
		if (!this.serviceBound && !this.serviceStarted) {
			// Marked before the connection arrives so a repeated onStart does not request a second
			// binding.
			serviceStarted = true;
			Intent intent = new Intent("com.telsaria.calma.pedrocapo.musicmp3.calma.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.PLAYER_TYPE", 0);
			this.bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			this.bindService(new Intent("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
        
		// Each receiver is created here and set to null in onStop, so the null checks pair each
		// registration with exactly one unregistration.
		if (this.audioServiceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("com.telsaria.calma.pedrocapo.musicmp3.calma.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.telsaria.calma.pedrocapo.musicmp3.calma.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.telsaria.calma.pedrocapo.musicmp3.calma.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.telsaria.calma.pedrocapo.musicmp3.calma.broadcast.TRACK_CHANGED");            
			serviceFilter.addAction("com.telsaria.calma.pedrocapo.musicmp3.calma.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}
		
		if (this.setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.telsaria.calma.pedrocapo.musicmp3.calma.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.telsaria.calma.pedrocapo.musicmp3.calma.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.telsaria.calma.pedrocapo.musicmp3.calma.Audio470077.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.telsaria.calma.pedrocapo.musicmp3.calma.Audio470077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.telsaria.calma.pedrocapo.musicmp3.calma.Audio470077.PlaylistManager.broadcast.PLAYLIST_SAVED");            
			playlistFilter.addAction("com.telsaria.calma.pedrocapo.musicmp3.calma.Audio470077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.telsaria.calma.pedrocapo.musicmp3.calma.Audio470077.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
		
		// Runs before the bindings complete; onServiceConnected runs refreshControls again with
		// the connected service.
		this.refreshControls();
	}

	@Override
	protected void onStop() {
		// Undoes onStart: saves an expandable playlist unless the manager is already saving or
		// expanding, cancels cache reconciliation, unbinds both services, unregisters the
		// receivers, forgets cached views and stops the spinner.
		super.onStop();
		
		if (this.playlistExpandable && !Audio470077_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A requested binding is released too, connected or not: onStart always binds the cache.
		// The flags are reset so that the next onStart binds again.
		if (this.serviceBound || this.serviceStarted) {
			this.unbindService(audioConnection);
			this.serviceBound = false;
			this.serviceStarted = false;
		}
		this.unbindService(cacheConnection);
		this.cacheBound = false;
		if (this.audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		
		if (this.playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		
		// Forgotten so the next use looks these views up again.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshIndicator();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A color of -1 means the swatch has no toolbar color; the control bar then keeps its
		// background and only the text colors are applied.
		if (color != -1) {
			this.toolbarColor = color;
			LinearLayout layout = this.findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(this.toolbarColor);
		}		
		
		this.applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
	
	/**
	 * Builds "audio_event" from the activity type.
	 */
	private static String getLogEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Mirrors service broadcasts onto the controls, but only while the service is playing this
	 * playlist, so playback of any other playlist does not change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.telsaria.calma.pedrocapo.musicmp3.calma.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.STATE");
    	    		
				// The STATE extra has to name a PlaybackState constant; valueOf throws for a
				// missing or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
				switch (state) {

					// Preparing shows the title of the track being prepared and resets the seek
					// bar and time to zero.
					case Preparing:   
						if (Audio470077.this.audioService != null) {
							Audio470077.this.setTrackTitle(Audio470077.this.audioService.getCurrentTitle());
						}
						Audio470077.this.updatePlayPauseButtons(true);
						Audio470077.this.startBlink();
						if (Audio470077.this.seekBar != null) {
							Audio470077.this.seekBar.setProgress(0);
						}
						Audio470077.this.setCurrentTime("0:00");
						break;

					// Stopped zeroes the controls and clears the title unless it already reads
					// no_track; the seek bar is looked up again because onStop may have dropped
					// it.
					case Stopped:        	    			    	    			
						if (Audio470077.this.seekBar == null) {
							Audio470077.this.seekBar = findViewById(R.id.seekbar);
						}
						if (Audio470077.this.seekBar != null) {
							Audio470077.this.seekBar.setProgress(0);
						}
						Audio470077.this.setCurrentTime("0:00");    	    					
						Audio470077.this.updatePlayPauseButtons(false);
						Audio470077.this.startBlink();
						
						if (Audio470077.this.statusText != null && !Audio470077.this.statusText.equals(getString(R.string.no_track))) {
							Audio470077.this.setTrackTitle("");
						}
						
						break;

					// Playing runs the full refreshControls, which also sets the seek range and
					// starts the once-a-second progress updates.
					case Playing:
						Audio470077.this.refreshControls();	
						Audio470077.this.updatePlayPauseButtons(true);
						Audio470077.this.startBlink();
						break;

					case Paused:
						Audio470077.this.updatePlayPauseButtons(false);	    	    				    	    			
						if (Audio470077.this.blinkTimer != null) {
							Audio470077.this.blinkTimer.stop();
						}
						break;
						
					default:
						break;
				}

				// Every state change redraws the rows so the current row's state shows.
				RecyclerView.Adapter adapter = Audio470077.this.recyclerView.getAdapter();  
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} 
			else if ("com.telsaria.calma.pedrocapo.musicmp3.calma.broadcast.POSITION_CHANGED".equals(action)) {
				// Ignored until refreshControls has found the seek bar; the label shows the same
				// position value the bar is set to.
				if (Audio470077.this.seekBar != null) {
					int time = intent.getIntExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.SEEK_POSITION", 0);
					
					Audio470077.this.seekBar.setProgress(time);    					
					Audio470077.this.setCurrentTime(TimeFormatter.format(time));
				}

			} 
			else if ("com.telsaria.calma.pedrocapo.musicmp3.calma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A real text is blanked while the service is
				// stopped and the title does not already read no_track, which keeps the stopped
				// display empty.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} 
				else if (Audio470077.this.audioService != null) {
					 if (Audio470077.this.audioService.getState() == AudioService.PlaybackState.Stopped && 
							 Audio470077.this.statusText != null && !Audio470077.this.statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
				}
				
				Audio470077.this.setTrackTitle(title);    				
			} 
			else if (!"com.telsaria.calma.pedrocapo.musicmp3.calma.broadcast.TRACK_CHANGED".equals(action) && "com.telsaria.calma.pedrocapo.musicmp3.calma.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.ERROR_MESSAGE");
				if (error != null) {
					Audio470077.this.setTrackTitle(error);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}		
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context , Intent intent) {
			String action = intent.getAction();
									
			if ("com.telsaria.calma.pedrocapo.musicmp3.calma.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} 
			else if ("com.telsaria.calma.pedrocapo.musicmp3.calma.SetRingtoneService.ERROR".equals(action)) {				
				
			}
			
		}		
	}
	
	/**
	 * Installs playlists produced by Audio470077_PlaylistManager. LOADED and EXPANDED swap in the
	 * manager's current playlist with the persisted modes, hand it to the service and refresh the
	 * list and indicators; NOT_LOADED falls back to expanding; ERROR with ERROR_EXPANDING only
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;            		
    		
    		if ("com.telsaria.calma.pedrocapo.musicmp3.calma.Audio470077.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			// Reads as: service unbound, or service holding a non-null playlist that does not
    			// match this one; in either case the service keeps what it has. Example: a service
    			// playing a different playlist gives updateService false.
    			if (Audio470077.this.audioService == null || Audio470077.this.audioService.getPlaylist() != null && 
    					!Audio470077.this.audioService.getPlaylist().matches(Audio470077.this.playlist)) {
    				updateService = false;
    			}
    			
    			// Read before the swap so the loaded playlist is given the persisted modes.
    			Playlist.RepeatMode repeatMode = getRepeatMode();
    			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
    			
    			Playlist currentPlaylist = Audio470077_PlaylistManager.getCurrentPlaylist();
    			
    			if (currentPlaylist != null) {
    				Audio470077.this.playlist = currentPlaylist;
    				Audio470077.this.playlist.repeatMode = repeatMode;
    				Audio470077.this.playlist.shuffleMode = shuffleMode;
    				
    				// Done before refreshAdapter so the new playlist already carries the service's
    				// current track and playback state when the rows are drawn.
    				Audio470077.this.syncServicePlaylist(Audio470077.this.playlist);

    				Audio470077.this.refreshAdapter();
    				Audio470077.this.updateShuffleIndicator(getPlaylistMode());
    				Audio470077.this.updateRepeatIndicator(getRepeatMode());
    				// A loaded playlist is saved back at once; after EXPANDED saving is left to
    				// the manager, which was asked to save after expanding.
    				Audio470077.this.savePlaylist();
    				
    				if (updateService) {
    					Audio470077.this.audioService.setPlaylist(Audio470077.this.playlist);
    					Audio470077.this.audioService.trackIndex = 0;
    				}	            					
					
    				Audio470077.this.refreshControls();
    				if (Audio470077.this.audioService != null && Audio470077.this.isPlayingPlaylist()) {
    					if (Audio470077.this.audioService.getState() == AudioService.PlaybackState.Paused) {            						
        					if (Audio470077.this.blinkTimer != null) {
        						Audio470077.this.blinkTimer.stop();
        					}
    					}
    				}        				
    			}
    		} 
    		else if ("com.telsaria.calma.pedrocapo.musicmp3.calma.Audio470077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// Nothing usable was loaded, so the playlist is rebuilt from the resource arrays.
    			Audio470077.this.expandPlaylist();
    		} 
    		else if ("com.telsaria.calma.pedrocapo.musicmp3.calma.Audio470077.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			if (Audio470077.this.audioService == null || Audio470077.this.audioService.getPlaylist() != null && 
    					!Audio470077.this.audioService.getPlaylist().matches(Audio470077.this.playlist)) {
    				updateService = false;
    			}
    			
    			Playlist.RepeatMode repeatMode = getRepeatMode();
    			Playlist.ShuffleMode shuffleMode = getPlaylistMode();  
    			
    			Playlist currentPlaylist = Audio470077_PlaylistManager.getCurrentPlaylist();
    			
    			if (currentPlaylist != null) {
    				Audio470077.this.playlist = currentPlaylist;
    				Audio470077.this.playlist.repeatMode = repeatMode;
    				Audio470077.this.playlist.shuffleMode = shuffleMode;
    				
    				Audio470077.this.syncServicePlaylist(Audio470077.this.playlist);
    				
    				Audio470077.this.refreshAdapter();
    				Audio470077.this.updateShuffleIndicator(getPlaylistMode());
    				Audio470077.this.updateRepeatIndicator(getRepeatMode());
    				
    				if (updateService) {
    					Audio470077.this.audioService.setPlaylist(Audio470077.this.playlist);
    					Audio470077.this.audioService.trackIndex = 0;
    				}
    			}
    			
    			Audio470077.this.stopRefreshIndicator();
    		} 
    		else if (!"com.telsaria.calma.pedrocapo.musicmp3.calma.Audio470077.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) 
    				&& "com.telsaria.calma.pedrocapo.musicmp3.calma.Audio470077.PlaylistManager.broadcast.ERROR".equals(action)) {
    			// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
    			// changes anything, by stopping the spinner.
    			String statusValue = intent.getStringExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.PlaylistManager.extra.STATUS");
    			if (statusValue != null) {
    				PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
    				
	    			switch (status) {	    			
		    			case ERROR_LOADING:
		    				break;
		    				
		    			case ERROR_SAVING:
		    				break;
		    				
		    			case ERROR_EXPANDING:    				
		    				Audio470077.this.stopRefreshIndicator();	    				
		    				break;
		    				
	    				default:
	    					break;
	    			}
    			}
    		}
		}		
	}
	
	/**
	 * Reconciles the cache service's records for each playlist item with the files on disk and
	 * with the player's state, off the main thread, and returns true when any record changed so
	 * onPostExecute redraws the list. The loop checks isCancelled on each pass, so onStop's cancel
	 * stops it between items. Without a playlist or a cache service nothing is checked and false
	 * is returned.
	 */
	final class SyncTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected final Boolean doInBackground(Void... args) {
    		
    		boolean update = false;
    		
    		if (Audio470077.this.playlist != null && Audio470077.this.audioCacheService != null) {
				boolean automatic = CachePreferences.isAutomatic();
				boolean autodownload = CachePreferences.isAutoDownload();
				
				if (Audio470077.this.audioService != null) {
					// The service's current item is compared only when the service is on this
					// playlist; otherwise an empty item is used, so no row counts as current.
					boolean matches = Audio470077.this.playlist.matches(Audio470077.this.audioService.getPlaylist());
					AudioItem currentItem = matches ? Audio470077.this.audioService.getCurrentItem() : AudioItem.empty();
					
		            int size  = Audio470077.this.playlist.size();        		  
		            
		            for (int i = 0; i < size && !this.isCancelled(); i++) {
		            	
		        		AudioItem item = Audio470077.this.playlist.getItem(i);
						
		        		if (item != null) {
							String url = item.url;
							boolean isCurrent = item.isSameTrack(currentItem);
							
							if (Audio470077.this.audioCacheService.isDownloaded(url)) {
								CacheItem cache = Audio470077.this.audioCacheService.getCacheItem(url);
								
					        	// An external download stays marked only while its file exists
					        	// under the cached path and CachePreferences.isAutomatic() is
					        	// true; otherwise it is marked not downloaded. Example: an empty
					        	// cache.path gives exists false, so the record is cleared and
					        	// update becomes true.
					        	if (cache.external) {
					        		boolean exists = automatic && Audio470077.this.audioCacheService != null && cache.path != null && cache.path.length() > 0 && new File(Audio470077.this.audioCacheService.getCachedPath(cache.path)).exists();
					        		
					        		if (!exists) {
					        			Audio470077.this.audioCacheService.setDownloaded(url, false);   
					        			
					        			update = true;
					        		}
								}
					        	else if (cache.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean exists = automatic && Audio470077.this.audioCacheService != null && cache.path != null && cache.path.length() > 0 && new File(Audio470077.this.audioCacheService.getCachedPath(cache.path)).exists();
									if (exists) {
										Audio470077.this.audioCacheService.setDownloaded(url, true);
									}
									else {
										Audio470077.this.audioCacheService.updateStatus(url, CacheItem.CacheStatus.NONE);
									}
									
									update = true;
					        	}
					        	
					        	CacheItem.CacheStatus status = cache.status;
					        	
					        	// Still within the downloaded check: with auto download on, a
					        	// QUEUED remote non-live item is started; a PLAYING or STREAMING
					        	// status on any item that is not the service's current track of
					        	// this playlist becomes STOPPED.
					        	if (autodownload && status == CacheItem.CacheStatus.QUEUED) {
					        		if (item.isRemote() && !item.source.isLive()) {
					        			Audio470077.this.audioCacheService.downloadSimple(item.url);	        		        			
					        		}
					        	}
					        	else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!matches || !isCurrent)) {
				        			Audio470077.this.audioCacheService.updateStatus(url, CacheItem.CacheStatus.STOPPED);
				        			update = true;
					        	}
							}
							
							// Only the service's current track of this playlist gets a live
							// status: STREAMING or PLAYING while playing, PAUSED while paused.
							if (!matches || !isCurrent) {
								continue;
							}
							
							if (Audio470077.this.audioService.isPlaying()) {
								if (Audio470077.this.audioService.isStreaming()) {
									Audio470077.this.audioCacheService.updateStatus(url, CacheItem.CacheStatus.STREAMING);
								}
								else {
									Audio470077.this.audioCacheService.updateStatus(url, CacheItem.CacheStatus.PLAYING);
								}								
								update = true;
							} 
							else if (Audio470077.this.audioService.isPaused()) {
								Audio470077.this.audioCacheService.updateStatus(url, CacheItem.CacheStatus.PAUSED);
								
								update = true;
							}
		        		}
		         	}
	            } 
	    		else {
	            	// No player service: only the file checks run, with no playback status
	            	// updates.
	            	int size = Audio470077.this.playlist.size();        		  
	            	
		            for (int i = 0; i < size && !this.isCancelled(); i++) {
		        		AudioItem item = Audio470077.this.playlist.getItem(i);
						
		        		if (item != null) {
		        			String url = item.url;
							
		        			if (Audio470077.this.audioCacheService.isDownloaded(url)) {
								CacheItem cache = Audio470077.this.audioCacheService.getCacheItem(url);
								
					        	if (cache.external) {
					        		boolean exists = automatic && Audio470077.this.audioCacheService != null && cache.path != null && cache.path.length() > 0 && new File(Audio470077.this.audioCacheService.getCachedPath(cache.path)).exists();
					        		
					        		if (!exists) {
					        			Audio470077.this.audioCacheService.setDownloaded(url, false);   
										update = true;
					        		}
								}
					        	else if (cache.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean exists = automatic && Audio470077.this.audioCacheService != null && cache.path != null && cache.path.length() > 0 && new File(Audio470077.this.audioCacheService.getCachedPath(cache.path)).exists();
									if (exists) {
										Audio470077.this.audioCacheService.setDownloaded(url, true);
									}
									else {
										Audio470077.this.audioCacheService.updateStatus(url, CacheItem.CacheStatus.NONE);
									}
									
									update = true;
					           	}
		        			}
		        		}
		        	}            	
	            }            
	        }
	        
	        return update;
	    }
	
		@Override
		protected final void onCancelled() {
	    	
	    }
	
	    @Override
	    protected final void onPostExecute(Boolean result) {
			// A cancelled or unchanged run leaves the list alone.
			if (!this.isCancelled() && result && Audio470077.this.recyclerView != null) {
				RecyclerView.Adapter adapter = Audio470077.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
	    }	
	}
	
	private boolean canWriteSettings() {
    	boolean result = true;

		// Below API level 23 there is no per-app write-settings permission, so writing counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= 23) {
    	    result = Settings.System.canWrite(this);
    	}
 	   
		return result;
    }
	
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
    	// A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE rules it
    	// out.
    	return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;	    	     		
    }
	
	private void requestWriteSettings(final int type, int position) {
		// Stores the request, then offers to open the system write-settings screen for this
		// package with request code 50, where onActivityResult resumes. Cancel, back or an outside
		// touch clears the request.
		pendingSoundType = type;
		pendingTrackPosition = position;
		String permissionMessage = getString(R.string.write_settings_permission_request); 	
	        
	    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
	    			
	        public void onClick(DialogInterface dialog, int which) {
	        	switch (which) {
				
	        	case DialogInterface.BUTTON_POSITIVE:   						            		
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	            	intent.setData(Uri.parse("package:com.telsaria.calma.pedrocapo.musicmp3.calma"));
	            	Audio470077.this.startActivityForResult(intent, 50);   						
	            	break;
				
	        	case DialogInterface.BUTTON_NEGATIVE:
					pendingSoundType = -1;
					pendingTrackPosition = -1;
					break;
				
	        	default:
					pendingSoundType = -1;
					pendingTrackPosition = -1;
					break;                        
	        	}
	        }
	    };
	   
	    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {    						
			public void onCancel(DialogInterface dialog) {
				pendingSoundType = -1;					
				pendingTrackPosition = -1;
            }
		};
		
		this.showConfirmDialog(permissionMessage, buttonListener, cancelListener);
	}
	
    private void requestSetSound(int type, int position) {
		// Needs WRITE_EXTERNAL_STORAGE. When it is missing the request is kept and the permission
		// is asked for, after a rationale dialog when the system says one should be shown, with
		// the sound type as request code so onRequestPermissionsResult resumes it. When it is held
		// the sound is set now and the request cleared.
		pendingSoundType = type;
		pendingTrackPosition = position;
		
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
	            != PackageManager.PERMISSION_GRANTED) {
    		
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            
	        	String permissionMessage = getString(R.string.file_save_permission_request); 	
	            
	        	DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
	    			
	                public void onClick(DialogInterface dialog, int which) {
	                	switch (which) {
    					
	                	case DialogInterface.BUTTON_POSITIVE:   						            		
	        	            // The sound type is the request code here too, as in the direct request.
	        	            ActivityCompat.requestPermissions(Audio470077.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);    						
	        	            break;
    					
	                	case DialogInterface.BUTTON_NEGATIVE:
    						pendingSoundType = -1;
    						pendingTrackPosition = -1;
	    					break;
    					
	                	default:
    						pendingSoundType = -1;
    						pendingTrackPosition = -1;
							break;                        
	                	}
	                }
	            };
	           
	            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {    						
					public void onCancel(DialogInterface dialog) {
    					pendingSoundType = -1;					
    					pendingTrackPosition = -1;
                    }
    			};
    			
	            this.showConfirmDialog(permissionMessage, buttonListener, cancelListener);
	        } 
	        else {
	            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
	        }
	    } 
    	else {
	        // Maps the menu sound type to RingtoneManager types: 1 ringtone, 2 notification, 3
	        // alarm; any other value sets nothing.
	        switch (type) {
    		
	        	case 1:
	        		setAsSound(position, RingtoneManager.TYPE_RINGTONE);
	        		break;
	        		
	        	case 2:
	        		setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
	        		break;
	        		
	        	case 3:
	        		setAsSound(position, RingtoneManager.TYPE_ALARM);
	        		break;
	        }
	        pendingSoundType = -1;
    		pendingTrackPosition = -1;
	    }	       
    }
	 
	private void savePosition() {
		// Keeps the first fully visible row (0 when none is) in the activity's own preferences for
		// refreshAdapter to scroll back to, plus the playlist's playback state name and current
		// index; commit writes synchronously.
		if (this.layoutManager != null) {
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null) {	
					editor.putInt("listIndex", position);
					
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}			
		}		
	}

	private boolean isPlayingPlaylist() {
		// True when the bound service holds a playlist matching this one; most controls and
		// broadcast handling are gated on it.
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()); 
	}
	   
	private SharedPreferences getPrefs() {
		// Named preference file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity
		// preferences that hold the list position.
		return this.getSharedPreferences("com.telsaria.calma.pedrocapo.musicmp3.calma.AudioActivity", MODE_PRIVATE);
	}
	
	private void refreshAdapter() {
		// Creates the adapter on first use and swaps its playlist on later calls, scrolls back to
		// the saved row, starts a cache reconciliation and, when the service is bound, plays a
		// pending autoplay track.
		if (this.recyclerView == null) {
			return;
		}
		
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio470077));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);				
			}
		}

		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {	
			int position = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(position);
			}
		}		
		
		if (this.playlist != null) {
			this.cacheTask = new SyncTask();
			this.cacheTask.execute();
			if (this.audioService != null) {				
				// An autoplay request is served when the service is active, or when it is paused
				// on a different playlist; the request is dropped afterwards either way. Without a
				// bound service it is left for onServiceConnected.
				if (this.autoPlayTrack >= 0) {	    			
					boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
						    			
					if (this.audioService.isActive() || this.audioService.isPaused() && !samePlaylist) {
						this.playTrack(this.autoPlayTrack);
					} 

					this.autoPlayTrack = -1;
				} 
				else if (this.autoPlayPending) {
					boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
						    			
					if (this.audioService.isActive() || this.audioService.isPaused() && !samePlaylist) {
						this.playTrack(0);
					}	    			
				}
		    						
				this.autoPlayPending = false;
			}
		}
	}	       
	
	private void startRefreshIndicator() {
		// Expands the refresh item's action view as a spinner; before the item exists,
		// refreshInProgress keeps the request for onCreateOptionsMenu.
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.refreshInProgress = false;
		} 
		else {
			this.refreshInProgress = true;
		}
	}
	
	private void stopRefreshIndicator() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}

		this.refreshInProgress = false;		
	}
	
	private void updatePlayPauseButtons(boolean visible) {
        // When both buttons exist exactly one is visible: pause only when visible is true and the
        // service is on this playlist, play otherwise.
        boolean isPlaying = visible && this.isPlayingPlaylist();
                
        if (this.playButton == null) {
        	this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
        	if (isPlaying) {
	    		this.playButton.setVisibility(View.GONE);	            	
	    	}
        	else {
        		this.playButton.setVisibility(View.VISIBLE);
        	}
        }
        if (this.pauseButton == null) {
           	this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
        	if (isPlaying) {
        		this.pauseButton.setVisibility(View.VISIBLE);	            	       		
	    	}
        	else {
        		this.pauseButton.setVisibility(View.GONE);	            		            		            		            	
        	}
        }	            
    }
	
	private void refreshControls() {		
        // Looks the seek bar up afresh each time. Without the service on this playlist the bar is
        // disabled and zeroed and the title reads no_track; otherwise the range is the track
        // duration, position and times come from the service (-1 shows 0:00) and, while playing,
        // progressUpdater is scheduled one second ahead.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
	        if (this.audioService == null || !this.isPlayingPlaylist()) {
	        	this.seekBar.setEnabled(false);	        		
    			this.seekBar.setProgress(0);
    			this.updatePlayPauseButtons(false);
	        	this.setCurrentTime("0:00");
	        	this.setTotalTime("0:00");
	        	this.setTrackTitle(getString(R.string.no_track));
	        	this.startBlink();
	        	
	        	RecyclerView.Adapter adapter = this.recyclerView.getAdapter();        	
	        	if (adapter != null) adapter.notifyDataSetChanged();
	        }
	        else {	        	
	        	this.seekBar.setEnabled(true);

	        	if (!this.audioService.hasTrack()) {
	        		this.seekBar.setProgress(0);
	        	}
	        	else {
	        		this.seekBar.setMax(this.audioService.getDuration());
	        		// The service title replaces the display only when the title view is not
	        		// cached, nothing is shown, or no_track is shown, so an error or now-playing
	        		// text already on screen stays.
	        		if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
	        			this.setTrackTitle(this.audioService.getCurrentTitle());
	        		}
	        		int time = this.audioService.getPosition();
	        		if (time != -1) {
	        			this.seekBar.setProgress(time);
	        			this.setCurrentTime(TimeFormatter.format(time));
	        		}
	        		else {
	        			this.seekBar.setProgress(0);
	        			this.setCurrentTime("0:00");
	        		}	        		
	        		
	        		time = this.audioService.getDuration();
	        		if (time != -1) {
	        			this.setTotalTime(TimeFormatter.format(time));	        		
	        		}
	        		else {
	        			this.setTotalTime("0:00");
	        		}
	        		if (this.audioService.isPlaying()) {
	        			this.seekBar.postDelayed(this.progressUpdater, 1000);        			
	        		}
	        	}	          	

	        	// A user drag seeks the player only when it is on this playlist, but the time
	        	// label follows the drag in every case.
	        	this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {				   
						if (fromUser && audioService != null) { 					
							if (isPlayingPlaylist()) {            			    	            			    				
								audioService.seekTo(progress);
							}
							
							Audio470077.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}

					public final void onStartTrackingTouch(SeekBar seekBar) {
						
					}

					public final void onStopTrackingTouch(SeekBar seekBar) {
						
					}			
				});
	        	
	        	this.updatePlayPauseButtons(this.audioService.isPlaying());            	
	        }
        }
    }
	
	private Runnable progressUpdater = new Runnable() {		
        // Refreshes bar and time once a second and reposts itself only while the service reports
        // playing, so stopping or pausing ends the loop.
        public void run() {       	
        	if (audioService != null) {
        		if (seekBar != null) {
            		int time = Audio470077.this.audioService.getPosition();
            		
            		if (time != -1) {
            			Audio470077.this.seekBar.setProgress(time);
            			Audio470077.this.setCurrentTime(TimeFormatter.format(time));
            		}
            		else {
            			Audio470077.this.seekBar.setProgress(time);
            			Audio470077.this.setCurrentTime("0:00");
            		}	        		
              		    		   
            		if (Audio470077.this.audioService.isPlaying()) {
            			Audio470077.this.seekBar.postDelayed(Audio470077.this.progressUpdater, 1000);
            		}
        		}
        	}        			
        }
    };    
    
    private void expandPlaylist() {    	
        // Seeds the manager with a playlist built from only the key, modes and class name, then
        // asks it to fill the tracks from the resource arrays and save the result to the playlist
        // file. setCurrentPlaylist runs before startService so the manager finds it; the outcome
        // arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.telsaria.calma.pedrocapo.musicmp3.calma.Audio470077.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio470077_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio470077/playlist_898982_702461_470077";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio470077_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470077_track_files);
        intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470077_track_titles);
        intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470077_track_descriptions);
        intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470077_track_types);        
        intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.PlaylistManager.extra.FILENAME", "Audio470077_playlist.json");
        intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshIndicator();
    }
    
    private void savePlaylist() {
        // The playlist is handed over through the manager's static setter before the SAVE intent
        // starts the manager.
        Intent intent = new Intent("com.telsaria.calma.pedrocapo.musicmp3.calma.Audio470077.PlaylistManager.action.SAVE", null, this, Audio470077_PlaylistManager.class);
        intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.PlaylistManager.extra.FILENAME", "Audio470077_playlist.json");
        Audio470077_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

	/**
	 * maxAge is passed as MAX_AGE_MILLISECS, and callers use one day or 0. Results
	 * arrive as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.telsaria.calma.pedrocapo.musicmp3.calma.Audio470077.PlaylistManager.action.LOAD", null, this, Audio470077_PlaylistManager.class);
		intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.PlaylistManager.extra.FILENAME", "Audio470077_playlist.json");
		intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	// Hands the service's playlist state over to the newly loaded playlist.
	private void syncServicePlaylist(Playlist playlist) {
		// If the service already holds this object, only its playback state is copied. A different
		// but matching playlist takes the service's current track: its index is kept when that row
		// still holds the playing item, otherwise the playing item is searched by item and then by
		// url. Example: service index 3 whose row 3 no longer holds the playing item, found at 5,
		// sets 5 current. A non-matching service playlist is left untouched.
		if (this.audioService != null && playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				Playlist.initStorage();
				
				if (!servicePlaylist.sameAs(this.playlist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					
					int currentIndex = servicePlaylist.getCurrentIndex();
					
					if (currentIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						
						if (currentItem != null) {
							currentIndex = playlist.indexOf(currentItem);
							
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUrl(currentItem.url);
							}
						} 
						else {
							currentIndex = -1;
						}
					}
					
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				
				playlist.playbackState = this.audioService.getState();
			}
			
			this.audioService.setPlaylist(playlist);
			this.audioService.trackIndex = 0;
		}
	}

	private void loadTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Runs as a fetch finishes. State is cleared at once and the dialog work is posted to the
		// handler created with the activity, so it runs on that thread. The title gains the
		// stream's now-playing text as its own paragraph: "Song" with "Live set" becomes "Song", a
		// blank line, "Live set". Artist, album and year are emptied so onPrepareDialog hides
		// them.
		this.currentTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				public final void run() {
					Audio470077.this.removeDialog(3);					
					String shoutcast = "";
					// A null metadata or the StreamMetadata.empty() value (compared by reference)
					// leaves only the item title and no stream status block.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						Audio470077.this.trackInfoTitle = metadata.getNowPlaying().length() > 0 ? item.title + newline + newline + metadata.getNowPlaying() : item.title;
						shoutcast = Audio470077.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
										Audio470077.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.listenerLimit) + newline +
										Audio470077.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
										Audio470077.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
										Audio470077.this.getString(R.string.metadata_bitrate, metadata.bitrate);
					} 
					else {
						Audio470077.this.trackInfoTitle = item.title;
					}

					Audio470077.this.trackInfoShoutcast = shoutcast;
					Audio470077.this.trackInfoArtist = "";
					Audio470077.this.trackInfoAlbum = "";
					Audio470077.this.trackInfoYear = "";
					Audio470077.this.trackInfoDescription = item.description;
					Audio470077.this.trackInfoScrollY = 0;
					Audio470077.this.showingTrackInfo = true;
					Audio470077.this.showDialog(2);
					Audio470077.this.hasNewHtml(item.url);
				}
			});
		}
	}
		
	private boolean hasNewHtml(String url) {
		// True for a non-null url that differs from lastHtml; a null url never counts as new.
		return url != null && !url.equals(this.lastHtml);
	}

	/**
	 * Dialog 2 shows text only, so any image in its view is dropped.
	 */
	void removeTrackInfoImage() {
		// Only a trackInfoView that is itself a ScrollView is searched, one level below it.
		View content = this.trackInfoView instanceof ScrollView ? ((ScrollView) this.trackInfoView).getChildAt(0) : null;
		if (content instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) content;
			// Walks backwards so removing a child does not shift the indexes still to visit.
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				if (group.getChildAt(i) instanceof ImageView) {
					group.removeViewAt(i);
				}
			}
		}
	}

	/**
	 * Hides the stream status row of dialog 2, for items that have no stream figures.
	 */
	void hideAudioInfo() {
		if (this.trackInfoView != null) {
			int[] ids = {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text};
			for (int id : ids) {
				View view = this.trackInfoView.findViewById(id);
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Puts the title into dialog 2 and starts its text at the top, as loadTrackInfo does.
	 */
	void setTrackInfoMessage() {
		// The offset is reset first so a later onPrepareDialog starts the description at the top.
		this.trackInfoScrollY = 0;
		TextView textView = this.trackInfoView != null ? this.trackInfoView.findViewById(R.id.title_text) : null;
		if (textView != null) {
			textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
		}
	}

	/**
	 * Metadata loaded for an item is shown as a finished fetch is: in dialog 2.
	 */
	void setStreamMetadata(AudioItem item, StreamMetadata metadata) {
		this.loadTrackInfo(item, metadata);
	}
		
	private Playlist.RepeatMode getRepeatMode() {
		// The persisted name wins, with OFF when none is stored; the fallbacks to the playlist,
		// the service and OFF are reached only when no preferences object is returned. valueOf
		// throws if the stored name is not a RepeatMode constant.
		Playlist.RepeatMode value = null;
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null) {
			value = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));		
		}
		
		if (value == null) {
			if (this.playlist != null) {
				value = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				value = this.audioService.getRepeatMode();				
			}
			else {
				value = Playlist.RepeatMode.OFF;
			}						
		}
		
		return value;
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// Applies the mode to the service and the local playlist, updates the icon and persists
		// it, so getRepeatMode returns it from then on; a null or empty message shows no toast.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}		
				
		this.updateRepeatIndicator(mode);
		
		SharedPreferences prefs = this.getPrefs();
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}				
		}				
		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}
	
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    	// OFF and any unlisted mode show the plain repeat icon in the inactive color; ONE_TRACK
    	// and ALL_TRACKS use the active color, with the repeat-one icon for ONE_TRACK.
    	ImageView image = findViewById(R.id.indicator_repeat);
    	if (image != null) {
    		switch (mode) {
    			
    			default:             		
    			case OFF:
    				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    				image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    				break;
    				
    			case ONE_TRACK:
    				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
    				image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    				break;
    				
    			case ALL_TRACKS:
    				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    				image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
    				image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    				break;    				    			
    		}    	
    	}
    }
    
	private Playlist.ShuffleMode getPlaylistMode() {
		// Same lookup as getRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
		Playlist.ShuffleMode value = null;
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null) {
			value = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));		
		}
		
		if (value == null) {
			if (this.playlist != null) {
				value = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				value = this.audioService.getShuffleMode();				
			}
			else {
				value = Playlist.ShuffleMode.SEQUENTIAL;
			}						
		}
				
		return value;
	}
	
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {	
		// Sets the mode on the local playlist and reshuffles it for SHUFFLE. The service's
		// playlist gets the same mode and is shuffled too, except when it has the same tracks as
		// the local one. The mode is then shown and persisted.
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}		
		
		Playlist playlist = audioService != null ? this.audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist != null) {
					if (!playlist.sameTracks(this.playlist)) {
						playlist.shuffle();
					}
				} 
				else {
					playlist.shuffle();
				}
			}
		}
		
		this.updateShuffleIndicator(mode);
		SharedPreferences prefs = this.getPrefs();
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}				
		}				
		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    	// SEQUENTIAL and unlisted modes reset the shuffle icon in the inactive color; SHUFFLE only
    	// recolors the current icon active.
    	ImageButton indicator = findViewById(R.id.indicator_shuffle);
    	if (indicator != null) {
    		switch (mode) {
    			
    			default:             		
    			case SEQUENTIAL:
    				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    				indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    				break;
    				
    			case SHUFFLE:
    				indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    				break;
    		}    	
    	}
    }
    
	private void startBlink() {
		// Does nothing until setCurrentTime has looked the time view up; the view is made visible
		// as blinking starts.
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.start();							
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void setCurrentTime(String text) {
		if (this.currentTimeView == null) this.currentTimeView = findViewById(R.id.time_current);
        if (this.currentTimeView != null) this.currentTimeView.setText(text);
    }
	
	private void setTotalTime(String text) {
		if (this.totalTimeView == null) this.totalTimeView = findViewById(R.id.time_total);
        if (this.totalTimeView != null) this.totalTimeView.setText(text);
    }
	
	private void setTrackTitle(String text) {
		// statusText is updated even when no title view exists, so the text is still saved and
		// restored.
		this.statusText = text;
		if (this.trackTitleView == null) this.trackTitleView = findViewById(R.id.track_title);
        if (this.trackTitleView != null) this.trackTitleView.setText(text);
    }
	
	private String getSoundTypeName(int soundType) {        
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		int stringId = 0;
		
        switch (soundType) {
        	
        	case RingtoneManager.TYPE_RINGTONE:
        		stringId = R.string.ringtone;
	            break;
	        		
        	case RingtoneManager.TYPE_NOTIFICATION:
        		stringId = R.string.notification_sound;
	            break;
	            
        	case RingtoneManager.TYPE_ALARM:
	        	stringId = R.string.alarm_sound;
	            break;
	            
	        default:
	        	throw new IllegalArgumentException("Invalid type: " + soundType);	            
        }
        
        return this.getString(stringId);        
    }	
	
	private void setAsSound(int trackIndex, int type) {

		// Requires mounted external storage and a valid track; live streams are refused, and so
		// are ringtones on a device without telephony. The work itself is done by
		// SetRingtoneService, which gets the item, the playlist folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item = null;
						
				if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				}
						
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
		    		
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
				} 
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} 
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} 
		else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by its which argument; back
        // or an outside touch goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)             
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)            
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
	}
	
	private String describeTrack(AudioItem item) {	
		// Builds the "listening to" text. With a title: extras in parentheses, artist first, then
		// album and year after commas, followed by the url. Example: title T, artist A, album B,
		// no year, url u gives "T (A, B) u"; only a year Y with the same url gives "T (Y) u".
		// Without a title only the url is used, and with neither the text is empty.
		String text = "";

		if (item != null) {
			String title = item.title;
			
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					
					if (hasArtist) {
						title = title + artist;
						
						if (hasAlbum) {
							title = title + ", " + album;
						}
						
						if (hasYear) {
							title = title + ", " + year;
						}
					}
					else if (!hasAlbum) {
						
						if (hasYear) {
							title = title + year;
						}
					}
					else {
						title = title + album;
						
						if (hasYear) {
							title = title + ", " + year;
						}
					}
					
					title = title + ")";
				}
				if (item.hasUrl()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					
					title = title + item.url;
				}
				
				text = title;
			}
			else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				}				
			}
		}
		
		return this.getString(R.string.listening_to, text);
	}
	
	private void showToast(String message) {
		// One Toast is reused, so a new message replaces the text of the one on screen instead of
		// queueing behind it; empty messages show nothing.
		if (message != null && message.length() > 0) {		
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
	    	
	    	if (toast != null) {
	    		toast.setText(message);
	    		toast.show();
	    	}
		}    	
	}

	private void applyThemeColors(int textColor) {
		// textColor -1 asks for the active color of the toolbar theme; if the theme attribute does
		// not resolve, activeColor keeps its current value. The inactive color is derived from the
		// theme and the active color, or equals the active one without a theme. Playback controls
		// and times take the active color, and the shuffle and repeat indicators start inactive
		// until their update methods recolor them.
		if (textColor == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			
			if (themeResId != 0) {
				textColor = ThemeUtils.activeColorFor(ThemeUtils.themeFrom(this, themeResId));
				this.activeColor = textColor;
			}
		}
		else {
			this.activeColor = textColor;
		}
		
		this.inactiveColor = this.activeColor;
		
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		
		if (themeResId != 0) {
			this.inactiveColor = ThemeUtils.inactiveColorFor(ThemeUtils.themeFrom(this, themeResId), this.activeColor);				
		}
		
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
		
	    textView = findViewById(R.id.time_current);
	    if (textView != null) {
	    	textView.setTextColor(this.activeColor);
	    }
	    
		ImageView indicator = findViewById(R.id.prev);
        if (indicator != null) {
        	indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }	    
	    
		indicator = findViewById(R.id.next);
        if (indicator != null) {
        	indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
		
		indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
        	indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }	            
   
	    ImageView image = findViewById(R.id.indicator_repeat);
	   	if (image != null) {
	   		image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
	   	}
	    
	    TextView totalView = findViewById(R.id.time_total);
	    if (totalView != null) {
	    	totalView.setTextColor(this.activeColor);
	    }		    
	}
	
	private ServiceConnection audioConnection = new ServiceConnection() {
        // Stores the service, redraws the controls and stops blinking when paused on this
        // playlist, then settles which playlist object is used. An empty service gets this
        // playlist; a matching one is adopted here with its current track and state and given to
        // the adapter; a different one is left playing. A pending autoplay then starts, and the
        // indicators show the persisted modes.
        public final void onServiceConnected(ComponentName name, IBinder service) {
        	Audio470077.this.audioService = (AudioService) ((LocalBinder)service).serviceReference.get();
        	
        	Audio470077.this.serviceBound = true;        	
        	Audio470077.this.refreshControls();
        	
        	if (Audio470077.this.audioService != null && Audio470077.this.isPlayingPlaylist()) {
            	if (Audio470077.this.audioService.getState() == AudioService.PlaybackState.Paused) {            		
                	if (Audio470077.this.blinkTimer != null) {
                		Audio470077.this.blinkTimer.stop();
                	}
            	}
        	}
        	
        	if (Audio470077.this.playlist != null && Audio470077.this.audioService != null) {
        		Playlist playlist = Audio470077.this.audioService.getPlaylist();
        		
        		if (playlist == null || playlist.size() == 0) {
        			Audio470077.this.audioService.setPlaylist(Audio470077.this.playlist);
        			Audio470077.this.audioService.trackIndex = 0;
            		Audio470077.this.audioService.setAutoStart(false);
        		}
        		else if (Audio470077.this.playlist.matches(playlist)) {
        			Audio470077.this.playlist = playlist;	            			
        			Audio470077.this.audioService.trackIndex = 0;
            		Audio470077.this.audioService.setAutoStart(false);
            		PlaylistAdapter adapter = (PlaylistAdapter) Audio470077.this.recyclerView.getAdapter();
            		if (adapter != null) {
            			adapter.setPlaylist(playlist);
            		}
	        	}	        	
        		
        		if (Audio470077.this.autoPlayTrack >= 0) {
        			Audio470077.this.playTrack(Audio470077.this.autoPlayTrack);
        			Audio470077.this.autoPlayTrack = -1;	            			
        			Audio470077.this.autoPlayPending = false;
        		} 
        		else if (Audio470077.this.autoPlayPending) {
        			Audio470077.this.playTrack(0);	            			        			
        			Audio470077.this.autoPlayPending = false;
        		}	            	
        	}
        	
        	updateShuffleIndicator(getPlaylistMode());        	
        	updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name) {
        	// Only the flag is cleared; the service reference stays until onDestroy, and playTrack
        	// binds again when it sees serviceBound false.
        	Audio470077.this.serviceBound = false;
        }
    };       
    
	private ServiceConnection cacheConnection = new ServiceConnection() {
        // A reconciliation is started here because SyncTask checks nothing while the cache service
        // is missing, and refreshAdapter may have run before this connection.
        public final void onServiceConnected(ComponentName name, IBinder service) {
        	Audio470077.this.audioCacheService = (AudioCacheService) ((LocalBinder)service).serviceReference.get();
        	Audio470077.this.cacheBound = true;
        	Audio470077.this.audioCacheService.requestLoad("audio_cache.dat");
        	Audio470077.this.audioCacheService.setCurrentFile("Audio470077_cache.dat");
        	Audio470077.this.cacheTask = new SyncTask();
        	Audio470077.this.cacheTask.execute();
        }

        public final void onServiceDisconnected(ComponentName name) {
        	// Clearing the flag makes the next onStart bind again.
        	Audio470077.this.cacheBound = false;
        	Audio470077.this.cacheListener = null;
        }
    };
	    
    private void playTrack(int index) {
		// Marks the row current, then plays it only when the adapter has an item at that index and
		// the service reference exists. The playlist goes to the service before the PLAY intent so
		// TRACK_INDEX refers to it. If the binding was lost, the same intent rebinds and
		// refreshControls waits for onServiceConnected.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;
		
    	if (selectedItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.trackIndex = 0;
			this.audioService.setAutoStart(false);
			
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

			intent.putExtra("com.telsaria.calma.pedrocapo.musicmp3.calma.extra.TRACK_INDEX", index);    			
			
			this.startService(intent);
			// Forgotten so the next setTrackTitle looks the title view up again.
			this.trackTitleView = null;
    					    			
			if (!this.serviceBound) {
				this.serviceStarted = true;
				this.bindService(intent, audioConnection, BIND_AUTO_CREATE);
				return;
			} 
			
			this.refreshControls();
    	}
	}
      
}
