/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and mirrors the current phase into private
 * shared preferences, where readStatus and the is* helpers can poll it from other components. LOAD
 * reads a file through a PlaylistLoader and keeps the result in the static lastPlaylist. EXPAND
 * rebuilds that playlist with tracks from four string-array resources and can then save it, while
 * SAVE writes lastPlaylist to a file, so both need an earlier successful LOAD or EXPAND. CANCEL is
 * acted on in onStartCommand on the main thread, setting flags that the worker checks after each
 * long step.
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
 * An {@link IntentService} subclass for handling asynchronous tasks in
 * a service on a separate handler thread.
 */
public class Audio596105_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives this service instance for as long as the process lives; it is
	 * replaced only after a successful load or expand.
	 */
	private static Playlist lastPlaylist = null;
	private LocalBroadcastManager localBroadcaster = null;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, which is why it
	 * is volatile.
	 */
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the phase that setStatus also persists; broadcastError and the not-loaded
	 * broadcast send its name so receivers can tell failures apart.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and save and kept in a field so that onStartCommand and onDestroy can
	 * mark the current loader as cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistBuilder playlistBuilder = null;
	
	public Audio596105_PlaylistManager() {
		super("Audio596105_PlaylistManager");
	}
	
	static void setLastPlaylist(Playlist list) {
		lastPlaylist = list;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		
	}
	
	@Override
	public void onDestroy() {
		// A loader in use for a save is not marked cancelled while status is SAVING, so destroying
		// the service does not flag a save in progress.
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null && 
				(playlistLoader.isRunning() ||
						playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if ((playlistBuilder != null &&
				(playlistBuilder.isPending() ||
						playlistBuilder.isRunning()))) {
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because onStartCommand runs at once on the main thread, whereas
		// onHandleIntent would queue it behind the running request.
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.syrilor.myapp.Audio596105.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;				
				
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				
				this.stopSelf();
			}
		}
		
		// Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		else {
			final String action = intent.getAction();
			
			if ("com.syrilor.myapp.Audio596105.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(
						"com.syrilor.myapp.PlaylistManager.extra.FILENAME");
				// The default is 86400000 ms, which is 24 × 60 × 60 × 1000, one day;
				// createLoadIntent passes 0, which turns the age check off.
				long maxAge = intent.getLongExtra("com.syrilor.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				
				// Fails before any loader is created; the error broadcast carries the filename
				// only when it is not null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist list = this.loadPlaylist(filename, maxAge);				
				
				// Checked after the load because a cancel can arrive while it runs, and any list
				// that was loaded is then dropped.
				if (cancelled || 
						playlistLoader != null &&
						playlistLoader.isCancelled() || 
						playlistBuilder != null &&
						playlistBuilder.isCancelled()) {					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A null list means loadPlaylist gave up, so the status it set is sent to explain
				// why.
				if (list == null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.syrilor.myapp.Audio596105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.syrilor.myapp.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.syrilor.myapp.PlaylistManager.extra.FILENAME", filename);
					localBroadcaster.sendBroadcast(broadcast);
					
					return;
				}
				
				if (list != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.syrilor.myapp.Audio596105.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting so that receivers calling getLastPlaylist get the
					// new list.
					Audio596105_PlaylistManager.setLastPlaylist(list);
					broadcast.putExtra("com.syrilor.myapp.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.syrilor.myapp.PlaylistManager.extra.PLAYLIST_ID", list.id);
					localBroadcaster.sendBroadcast(broadcast);
				}
			} else if ("com.syrilor.myapp.Audio596105.PlaylistManager.action.EXPAND".equals(action)) {				
				setStatus(PlaylistStatus.EXPANDING);
				Playlist list = null;
				Playlist oldList = Audio596105_PlaylistManager.getLastPlaylist();
				
				if (oldList == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String listId = oldList.id;
				
				// Each id defaults to 0 when it is absent, and all four are passed to
				// getStringArray below.
				int filesResId = intent.getIntExtra("com.syrilor.myapp.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.syrilor.myapp.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.syrilor.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.syrilor.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.syrilor.myapp.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				
				// A null filename passes this test, so saving can be requested, but savePlaylist
				// will then report ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra("com.syrilor.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldList.id);
					return;
				} else {
					Resources r = this.getResources();
					
					if (r != null) {
						// The builder reuses the old id and name and copies description, source,
						// type and created below, so the expanded list takes the place of the old
						// one under the same id.
						playlistBuilder = new Playlist.PlaylistBuilder(oldList.id, oldList.name);
						
						if (playlistBuilder != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							
							playlistBuilder.description = oldList.description;
							playlistBuilder.source = oldList.source;
							playlistBuilder.type = oldList.type;
							playlistBuilder.created = oldList.created;
							
							// The four arrays are passed together as parallel track data: file,
							// title, description and type.
							list = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked after the build because onStartCommand may have cancelled the builder
				// while it ran.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, listId);
					return;
				} else if (list != null) {							
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded list before the broadcast is sent and before
					// any save.
					AudioService.onPlaylistExpanded(list);
					
					if (list != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.syrilor.myapp.Audio596105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio596105_PlaylistManager.setLastPlaylist(list);
						broadcast.putExtra("com.syrilor.myapp.PlaylistManager.extra.PLAYLIST_ID", list.id);
						localBroadcaster.sendBroadcast(broadcast);
					}
					
					if (saveAfterExpanding) {
						this.savePlaylist(list, filename);
					}
					
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, listId);
					return;
				}				
			} else if ("com.syrilor.myapp.Audio596105.PlaylistManager.action.SAVE".equals(action)) {				
				// Saves whatever lastPlaylist currently holds; savePlaylist sets SAVING again on
				// its own path.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio596105_PlaylistManager.getLastPlaylist(),
					intent.getStringExtra("com.syrilor.myapp.PlaylistManager.extra.FILENAME"));
			} else if ("com.syrilor.myapp.Audio596105.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null for a cancelled or failed load, a stale list, a missing file or an I/O error.
	 * Only a fresh list is returned, and callers read status to learn which case occurred.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader == null) return null;
		
		Playlist list = null;
		
		try {
			// The time is taken before loading, so the time spent loading is not counted in the
			// list's age.
			long now = System.currentTimeMillis();
			
			playlistLoader.load(this, filename);
			
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return null;
			
			// With maxAge 86400000 and a timestamp 90000000 ms before now, listAge is 90000000,
			// which is over the limit, so the list is STALE. A timestamp later than now gives a
			// negative age, which is also stale. A maxAge of 0 or less skips the check.
			long listAge = now - playlistLoader.timestamp;
			
			if (maxAge > 0 && 
					(listAge < 0 || 
					listAge > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			list = playlistLoader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(list);
			
			return list;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}
	
	/**
	 * A null list, a null filename or an empty filename is reported as ERROR_SAVING with no write
	 * attempted.
	 */
	private void savePlaylist(Playlist list, String filename) {
		if (list == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The list is wrapped in a loader that does the writing; storing it in the field is what
		// the SAVING check in onDestroy guards.
		playlistLoader = new Playlist.PlaylistLoader(list);
		
		if (playlistLoader == null) {
			return;
		}
		
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);			
			
			return;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}
	
	/**
	 * Every status change is persisted at once, so the state stored in preferences follows the
	 * worker step by step.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus("STATUS", s);
	}
	
	private void saveStatus(String key, PlaylistStatus val) {
		SharedPreferences prefs = getSharedPreferences(
				"com.syrilor.myapp.Audio596105.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs == null) return;
		
		SharedPreferences.Editor editor = prefs.edit();
		
		if (editor == null) return;
		
		editor.putString(key, val.name());
		// commit writes synchronously on the worker thread, so a readStatus call made right after
		// the change sees the new value.
		editor.commit();
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				"com.syrilor.myapp.Audio596105.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			status = Enum.valueOf(PlaylistStatus.class, prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent aimed at this service; its max age of 0 disables the staleness check
		// in loadPlaylist.
		Intent intent = new Intent("com.syrilor.myapp.Audio596105.PlaylistManager.action.LOAD", null, context, Audio596105_PlaylistManager.class);
		intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.syrilor.myapp.Audio596105.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Always includes the current status name; filename and playlist id are added only when they
	 * are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.syrilor.myapp.Audio596105.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		localBroadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Prefix shared by the action and broadcast names; the extra keys use a shorter prefix without
	 * the Audio596105 part.
	 */
	public static String getPrefix() {
		return "com.syrilor.myapp.Audio596105.PlaylistManager.";
	}
}
