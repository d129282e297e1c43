/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. The most recently loaded or expanded
 * playlist is held in a static field that other code reads and sets through the static accessors.
 * EXPAND and SAVE both act on that field, so it must be filled first. Each status change is kept
 * in a field and also written to shared preferences, so the static query helpers can read it from
 * any context. Cancel requests arrive on the main thread and reach the worker through volatile
 * fields that hold the current loader and builder.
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

public class Audio596090_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance for as long as the process lives.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by a cancel request and read on the worker thread. Once set, it stays
     * true for this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the persisted status. broadcastError reads it to report why a step ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {
        return "com.syrilor.myapp.Audio596090.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    public Audio596090_PlaylistManager() {
        super("Audio596090_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the loader cancelled only when the status is not SAVING and a loader exists that
        // is running or pending. This way a save that is in progress is left alone on destroy.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !(this.loader.isRunning() || this.loader.isPending()))) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a job that is
        // already running. The intent still goes to super and later reaches onHandleIntent, where
        // CANCEL has no effect.
        if (intent != null && "com.syrilor.myapp.Audio596090.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.syrilor.myapp.Audio596090.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.syrilor.myapp.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is missing. createLoadIntent passes 0, which
                // loadPlaylist treats as no age limit.
                long maxAgeMillis = intent.getLongExtra("com.syrilor.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loading returns, so it wins even if a playlist was
                // produced. A cancelled builder from an earlier expand also counts.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        intent = new Intent();
                        intent.setAction("com.syrilor.myapp.Audio596090.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast is sent, so receivers calling
                        // getLoadedPlaylist see the new playlist.
                        loadedPlaylist = playlist;
                        intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.FILENAME", filename);
                        intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcaster.sendBroadcast(intent);
                    }
                } else {
                    intent = new Intent();
                    intent.setAction("com.syrilor.myapp.Audio596090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    // The status at this point is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                    intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.STATUS", this.status.name());
                    intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(intent);
                }
            } else if ("com.syrilor.myapp.Audio596090.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // All four array ids are needed. Left at the default 0, getStringArray throws
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra("com.syrilor.myapp.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.syrilor.myapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.syrilor.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.syrilor.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.syrilor.myapp.PlaylistManager.extra.FILENAME");
                // A save needs the flag and a filename that is not empty. A null filename passes
                // this test, but savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.syrilor.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? true : false;
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in a field so that onStartCommand and onDestroy can cancel it while
                        // the tracks are being added.
                        this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder playlistBuilder = this.expander;
                            playlistBuilder.author = playlist.author;
                            playlistBuilder.description = playlist.description;
                            playlistBuilder.category = playlist.category;
                            playlistBuilder.artwork = playlist.artwork;
                            // Metadata from the loaded playlist is copied onto the builder first.
                            // The new playlist then gets the tracks from the four resource arrays.
                            expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // This checks the builder's own cancel state, not the cancelled flag, which was
                // only tested before building.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the broadcast and before any save.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        intent = new Intent();
                        intent.setAction("com.syrilor.myapp.Audio596090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces the loaded one for later EXPAND and SAVE
                        // requests.
                        loadedPlaylist = expandedPlaylist;
                        intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcaster.sendBroadcast(intent);
                    }
                    if (saveAfterExpanding) {
                        // The save runs on the same worker thread and sends its own SAVED or ERROR
                        // broadcast.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.syrilor.myapp.Audio596090.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static playlist. A null playlist, or a filename that is null or empty,
                // leads to ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.syrilor.myapp.PlaylistManager.extra.FILENAME"));
            } else {
                "com.syrilor.myapp.Audio596090.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A new loader for each call replaces the field, so a cancel always targets the current
        // load.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // The time is taken before reading, so the file's age is not inflated by load time.
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                long age = currentTimeMillis - this.loader.timestamp;
                // A max age of 0 or less accepts any file. Otherwise the age must be between 0 and
                // the limit. For example, a file saved 2 hours ago has an age of 7200000 and
                // passes the one-day default. A timestamp in the future gives a negative age and
                // marks the file STALE.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = this.loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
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
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field while the status is SAVING means onDestroy will not cancel
        // this save.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            return;
        }
        // Reached only when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        // Every status change is persisted at once, under the single key that getStatus reads.
        saveStatus("STATUS", playlistStatus);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.syrilor.myapp.Audio596090.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously. Status changes happen on the worker thread.
                edit.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.syrilor.myapp.Audio596090.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a status
            // constant name.
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here, and isSaving also counts it as saving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.syrilor.myapp.Audio596090.PlaylistManager.action.LOAD", null, context, Audio596090_PlaylistManager.class);
        intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.FILENAME", filename);
        // 0 turns off the age check in loadPlaylist.
        intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.syrilor.myapp.Audio596090.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.syrilor.myapp.Audio596090.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Reports the status field as it is when sending, so callers set the status before
        // calling.
        intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
}
