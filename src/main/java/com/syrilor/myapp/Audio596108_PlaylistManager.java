/*
 * Runs playlist load, expand and save jobs as an IntentService, one queued intent at a time on its
 * worker thread, and reports each outcome as a local broadcast whose action starts with
 * ACTION_PREFIX. Load reads a file through a PlaylistLoader, checks its age and publishes the
 * result into the static currentPlaylist. Expand rebuilds that playlist with tracks from
 * string-array resources named in the intent. Save writes currentPlaylist to a named file. Each
 * step records a PlaylistStatus both in the volatile field and in private SharedPreferences, so
 * other components can poll progress through the static helpers. A CANCEL intent is acted on in
 * onStartCommand on the main thread, so it can flag the running loader or builder while the worker
 * is still busy.
 */
package com.syrilor.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio596108_PlaylistManager extends IntentService {
	/**
	 * Last status written by setStatus; read on the main thread by onDestroy and copied into
	 * broadcasts, so it is volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the current load or save, replaced on each call and marked cancelled from
	 * main-thread callbacks.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private static final String ACTION_PREFIX = "com.syrilor.myapp.Audio596108.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.syrilor.myapp.PlaylistManager.extra.";
	private static final String SHARED_PREFS_NAME = "com.syrilor.myapp.Audio596108.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives a service instance; replaced after a successful load or expand, and
	 * read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio596108_PlaylistManager() {
		super(Audio596108_PlaylistManager.class.getSimpleName());
	}
	
    @Override
	public void onCreate() {
		super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);

	}
    
    /**
     * A save in progress is left to finish so the file write is not cut short; any other
     * unfinished load, and any unfinished expansion, is cancelled.
     */
    @Override
	public void onDestroy() {

        // Stop an unfinished load unless a save is in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        
	    super.onDestroy();
	}
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the current job at
     * once instead of waiting behind it. The intent is still passed to super, so it is also queued
     * and later reaches the empty CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       
    	if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;
		        if (loader != null) {
		        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		        }
		        if (expander != null) {
		        	expander.cancel();
		        }
				// Stopping the service also triggers onDestroy, which repeats the cancellation
				// checks.
				stopSelf();
			}
		}
    	
    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAge);

					// Cancellation is tested before the result, so a playlist that finished
					// loading just before a cancel is dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
							broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached when loadPlaylist returned null without a cancel; the sent
						// status is whatever it left: STALE, NOT_FOUND, ERROR_LOADING, or still
						// LOADING when the loader reported failure.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
						broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					final String currentPlaylistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					final int queuedTrackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// Saving needs both the flag and a non-empty name; a null name passes this
					// test and then makes savePlaylist report ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								String[] filesList = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] queuedTrackTypes = res.getStringArray(queuedTrackTypesResId);
								// The new builder keeps the id, name, player state, settings,
								// source and metadata, so only the track list differs from the
								// current playlist.
								expander.playerState = playlist.playerState;
								expander.settings = playlist.settings;
								expander.source = playlist.source;
								expander.metadata = playlist.metadata;
								expandedPlaylist = expander.addTracks(filesList, titles, descriptions, queuedTrackTypes).build();
							}
						}
					}

					// A cancel during addTracks or build is checked before the result, so a partly
					// built playlist is never published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist. currentPlaylist is replaced just
						// below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs inside this same job, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				savePlaylist(playlist, fileName);
			} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * The clock is read before loading, so age is measured from the load start to
	 * loader.timestamp. Returns null on cancel, failure, stale data, a missing file or an I/O
	 * error, each leaving its own status.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				
				final long age = currentTimeMillis - loader.timestamp;
				// A maxAge of zero or less skips the check. With maxAge 86400000 and a timestamp
				// 7200000 ms old, age is 7200000 and the playlist is fresh; a timestamp in the
				// future gives a negative age and counts as stale.
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only about fresh playlists; stale ones are never built.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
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
	
	/**
	 * Every failure path, a null playlist, a null or empty name or an IOException, falls through
	 * to ERROR_SAVING and an error broadcast carrying the name. The new loader replaces the field,
	 * so onDestroy sees it and, with status SAVING, leaves it running.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null) {
			if (fileName != null && !"".equals(fileName)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, fileName);
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(fileName);
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Keeps the in-memory and persisted status in step; the persisted copy is what the static
	 * query helpers read.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(PREFS_KEY_STATUS, newStatus);
	}
	
	private void storeStatus(final String key, final PlaylistStatus newStatus) {
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, newStatus.name());
				// commit writes synchronously, so the status is stored before the job moves on to
				// its next step.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored text names no constant.
	 */
	static PlaylistStatus loadStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREFS_KEY_STATUS)) {
			loadedStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name())); 
		}
		return loadedStatus;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (loadStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True while a load or expansion is recorded as running.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = loadStatus(contextWrapper);
		return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * True while a save or expansion is recorded as running.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = loadStatus(contextWrapper);
		return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Sets the maximum age to 0, which loadPlaylist treats as no age limit.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio596108_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	private void broadcastSaved(final String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status name is always attached; the file name and playlist id only when non-null, so
	 * receivers must allow for either being absent.
	 */
	private void broadcastError(final String fileName, final String currentPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
		}
		if (currentPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", currentPlaylistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
