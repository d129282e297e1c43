/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work from the intent action. Loading reads a file through a Playlist.PlaylistLoader,
 * rejects it when older than a maximum age, and stores the result as the static current playlist.
 * Expanding rebuilds that current playlist with tracks from four string-array resources and can
 * then save it; saving writes the current playlist to a named file. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, which the static query helpers read,
 * and outcomes go out as local broadcasts. Cancel requests are handled on the main thread and flag
 * the loader and builder that the worker is using.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists on a separate handler thread.
 */
public class Audio596094_PlaylistManager extends IntentService {

	/**
	 * Built from the static getActionPrefix() during class initialization; the same prefix is used
	 * for the broadcast actions below.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Extra keys shared by incoming command intents and outgoing broadcasts; filename, playlist id
	 * and status travel back to receivers under these names.
	 */
	private static final String EXTRA_FILENAME = "com.syrilor.myapp.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MSECS = "com.syrilor.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.syrilor.myapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.syrilor.myapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syrilor.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.syrilor.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syrilor.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.syrilor.myapp.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.syrilor.myapp.PlaylistManager.extra.STATUS";

	/**
	 * Sent only through LocalBroadcastManager, so receivers must be registered in the same
	 * process.
	 */
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	private static final String STATUS_FIELD_NAME = "STATUS";

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance; load and expand replace it, while expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy write to these objects on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile boolean cancelled;

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// playlistFile is also reused for saving, so it is not marked cancelled while a save is in
		// progress.
		if (status != PlaylistStatus.SAVING) {
			if (this.playlistFile != null && (this.playlistFile.isRunning() || this.playlistFile.isPending())) {
            this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isRunning() || expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel takes effect even while the
		// worker is still busy with an earlier intent; the intent is still queued afterwards and
		// ignored in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public Audio596094_PlaylistManager() {
		super("Audio596094_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours when the extra is missing; createLoadIntent passes 0, which
				// turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MSECS,
                        86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist newFile = loadPlaylist(filename, maxAgeMillis);
				// A loaded playlist is published only when no cancel reached the service, the
				// loader or the builder; otherwise control falls through to CANCELLED_LOADING.
				if (!cancelled
						&& (playlistFile == null || !playlistFile
								.isCancelled())
						&& (expander == null || !expander.isCancelled())) {

					if (newFile != null) {
						// LOADED-------
						if (newFile != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newFile);
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, newFile.id);
							broadcastManager.sendBroadcast(i);
						}
						//--------------
						
						return;
					} else {
						// LOAD UNSUCCESSFUL-------
						Intent i = new Intent();
						// The status extra carries whatever loadPlaylist set: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader was cancelled or failed
						// without throwing.
						i.setAction(ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
						return;
						//--------------
					}
				}
				// else cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Resources res = null;
				// Reads the static field once so the whole expansion works on one playlist even if
				// another call replaces it.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				Playlist expanded = null;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				final int descsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs both the flag and a non-empty filename; a null
				// filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
				final boolean forceSave = !"".equals(newFilename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					res = this.getResources();
					if (res != null) {
						// The builder gets the original id and name, and the next lines copy
						// timestamp, cache file, expiry and flag, so only the tracks change.
						expander = new Playlist.PlaylistBuilder(playlist.id,
								playlist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descs = res.getStringArray(descsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.timestamp = playlist.timestamp;
							expander.cacheFile = playlist.cacheFile;
							expander.expiry = playlist.expiry;
							expander.flag = playlist.flag;
							expanded = expander
									.addTracks(files, titles, descs, trackTypes)
									.build();
						}
					}
				}
				// Checked after build because a cancel from the main thread can arrive while
				// tracks are being added.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast goes out and before any save
					// starts.
					AudioService.onPlaylistExpanded(expanded);
					// EXPANDED----------------
					if (expanded != null) {
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expanded);
						i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(i);
					}
					//------------------
					if (forceSave) {
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and then to SAVED or ERROR_SAVING.
						savePlaylist(expanded, newFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current at this moment; with none loaded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newFile = null;

		// Assigned to the field rather than a local so a cancel from onStartCommand or onDestroy
		// can reach this loader.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before load, so a file's age is measured from when the request started.
				long currentTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long ageMillis = currentTime
							- playlistFile.timestamp;
					// With maxAge 86400000 and a timestamp 90000000 ms in the past, age 90000000
					// exceeds the limit, so the status is STALE and null is returned; a timestamp
					// in the future gives a negative age and is also STALE.
					if (maxAgeMillis > 0
							&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newFile = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// -------LOADING COMPLETED--------
                        AudioService.onPlaylistLoaded(newFile);
						//---------------------------------
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, of which it is a subclass, so a missing file gets its
				// own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newFile;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (filename == null || "".equals(filename) || playlist == null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces playlistFile with a loader wrapping the playlist, so a later cancel targets
		// this save.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			// UNABLE TO SAVE
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds the status extra in broadcasts; the preference copy lets other components
	 * read the state without a service instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS_FIELD_NAME, status);
	}
	
	private void persistStatus(String fieldName, PlaylistStatus status) {
		SharedPreferences p = getSharedPreferences("com.syrilor.myapp.Audio596094.PlaylistManager", MODE_PRIVATE);
		SharedPreferences.Editor e;
		if (p != null) {
			e = p.edit();
			if (e != null) {
				e.putString(fieldName, status.name());

				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step runs.
				e.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences("com.syrilor.myapp.Audio596094.PlaylistManager", MODE_PRIVATE);
		if (p != null) {
			if (p.contains(STATUS_FIELD_NAME)) {
				status = PlaylistStatus.valueOf(p.getString(STATUS_FIELD_NAME, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * These helpers see only the last status stored, which stays in preferences after the service
	 * stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Max age 0 accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio596094_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MSECS, 0L);
		return intent;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * The current status goes into every error broadcast so receivers can tell the failure kind
	 * apart; filename and id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Common prefix for command and broadcast actions; the extras and the preference file use
	 * their own literal names.
	 */
	public static String getActionPrefix() {
		return "com.syrilor.myapp.Audio596094.PlaylistManager.";
	}
}
