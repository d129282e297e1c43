/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent's action string and configured by its extras. Each job records its progress
 * through setStatus, which keeps a volatile field and a SharedPreferences entry in step, so static
 * helpers can read the status from any Context. Outcomes go out as local broadcasts. The last
 * loaded or expanded playlist lives in a static field that the expand and save actions read, so a
 * load has to succeed before either of them has a playlist to work on. Cancel requests are handled
 * in onStartCommand on the main thread, which sets flags and cancels the current loader or
 * expander; the worker thread checks these after its work returns.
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

public class Audio596110_PlaylistManager extends IntentService {

    /**
     * ACTION_PREFIX and NS both come from getActionPrefix. Action and broadcast names therefore
     * share one namespace and differ only in their "action." or "broadcast." segment.
     */
    private final static String ACTION_PREFIX = getActionPrefix();
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * STATUS_KEY names the SharedPreferences entry under STATUS_NS. The status extra in broadcasts
     * uses the key STATUS_EXTRA_PREFIX + "STATUS" instead.
     */
    private final static String STATUS_KEY = "STATUS";

    private final static String STATUS_EXTRA_PREFIX = "com.syrilor.myapp.PlaylistManager.extra.";
    private final static String FILENAME_EXTRA = STATUS_EXTRA_PREFIX + "FILENAME";
    private final static String PLAYLIST_ID_EXTRA = STATUS_EXTRA_PREFIX + "PLAYLIST_ID";
    private final static String MAX_AGE_MILLISECS_EXTRA = STATUS_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String FILES_RES_ID_EXTRA = STATUS_EXTRA_PREFIX + "FILES_RES_ID";
    private final static String TITLES_RES_ID_EXTRA = STATUS_EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String DESCRIPTIONS_RES_ID_EXTRA = STATUS_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String TRACK_TYPES_RES_ID_EXTRA = STATUS_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private final static String SAVE_AFTER_EXPANDING_EXTRA = STATUS_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private final static String NS = getActionPrefix();
    private final static String ACTION_PLAYLIST_LOADED = NS + "broadcast.PLAYLIST_LOADED";
    private final static String ACTION_PLAYLIST_SAVED = NS + "broadcast.PLAYLIST_SAVED";
    private final static String ACTION_PLAYLIST_NOT_LOADED = NS + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_PLAYLIST_EXPANDED = NS + "broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_ERROR = NS + "broadcast.ERROR";

    private final static String STATUS_NS = "com.syrilor.myapp.Audio596110.PlaylistManager";
    /**
     * Set in onCreate and used by every broadcast this service sends, so broadcasts stay inside
     * the app's process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * These are volatile because the worker thread replaces them with a new instance for each job,
     * while onStartCommand and onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * broadcastError copies this value into its status extra, so each path calls setStatus before
     * broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request. The load path checks it after loadPlaylist
     * returns, and the expand path checks it before building.
     */
    private volatile boolean cancelled;

    public Audio596110_PlaylistManager() {
        super("Audio596110_PlaylistManager");

    }

    /**
     * This static field outlives a single service instance. It holds the playlist from the last
     * successful load or expansion, and expand and save take their input from it.
     */
    private static Playlist loadedPlaylist;

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio596110_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader used for saving is left alone while the status is SAVING, so a save in progress
        // is not marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();


    }

    /**
     * Runs on the main thread for each start, before the intent is queued for onHandleIntent. This
     * lets a cancel take effect while another job is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                this.cancelled = true;

                if (playlistLoader != null) {
                    // The loader is cancelled by writing its state field directly, while the
                    // expander has its own cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still queued here, but onHandleIntent does nothing for that action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called on the single worker thread, one queued intent at a time in arrival order, so load,
     * expand and save never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {


        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                // Load the playlist
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // The default is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms. createLoadIntent
                // always passes 0, which turns off the staleness check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 1000 * 60 * 60 * 24L);
                Playlist loadedPlaylist = null;
                // A missing or empty filename ends the job as ERROR_LOADING. broadcastError adds
                // the filename only when it is non-null, so an empty string is still sent.
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancelled by request, or the loader or expander was cancelled
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // This is checked even when the load succeeded. A playlist loaded just before
                    // cancellation is then dropped and never stored in the static holder.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {

                    // loadPlaylist has already set the status that explains the null: STALE,
                    // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported failure
                    // without throwing.
                    if (loadedPlaylist == null) {
                        // Handle playlist not loaded.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(STATUS_EXTRA_PREFIX + "STATUS", status.name());
                        notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    } else {
                        // Handle loaded playlist
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Keep the loaded playlist for later retrieval
                            Audio596110_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
                            loadedIntent.putExtra(FILENAME_EXTRA, filename);
                            loadedIntent.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }

                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Get the playlist loaded by the playlist loader
                final Playlist loadedPlaylist = getLoadedPlaylist();
                // With nothing loaded there is neither a filename nor an id to report, so the
                // error broadcast carries only the status.
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String loadedPlaylistId = null;
                int defaultIdentifier = 0;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;

                Playlist expandedPlaylist = null;

                // The playlist, and resources to expand with
                loadedPlaylistId = loadedPlaylist.id;
                // A missing extra leaves id 0, which is not a valid resource id for
                // getStringArray. All four resource extras must therefore be supplied.
                filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, defaultIdentifier);
                titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, defaultIdentifier);
                descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, defaultIdentifier);
                trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, defaultIdentifier);

                filename = intent.getStringExtra(FILENAME_EXTRA);
                // This only rules out an empty string. For example, a null filename with the flag
                // true still gives true here; savePlaylist then rejects the null and broadcasts
                // ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                // Cancelled by request
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;

                } else {

                    if (loadedPlaylist != null) {

                        Resources res = getResources();
                        if (res != null) {
                            // do the expand
                            playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                            if (playlistExpander != null) {

                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The metadata is copied from the loaded playlist, while the
                                // tracks come only from the four resource arrays.
                                playlistExpander.description = loadedPlaylist.description;
                                playlistExpander.version = loadedPlaylist.version;
                                playlistExpander.author = loadedPlaylist.author;
                                playlistExpander.language = loadedPlaylist.language;

                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                }

                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // A cancelled expansion may be partial, so it is dropped
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                } else {

                    // expandedPlaylist stays null when getResources returned null, so nothing was
                    // built.
                    if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else {

                        // The status becomes EXPANDED before AudioService is told and before the
                        // broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);

                        // This gets the expanded playlist, which replaces the loaded one in the
                        // static holder only below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio596110_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
                            expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }

                        // The save runs inside this same job. The status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING, and the saved broadcast
                        // follows the expanded one.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Get the playlist loaded by the playlist loader
                final Playlist loadedPlaylist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(FILENAME_EXTRA);

                savePlaylist(loadedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand

            }
        }
    }

    /**
     * Returns the playlist only when the loader finished without cancelling or failing and the
     * file is not stale; otherwise it returns null with the reason left in the status. The loader
     * is stored in the field so a cancel can reach it during load.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        Playlist loadedPlaylist = null;

        this.playlistLoader = new Playlist.PlaylistLoader();

        if (this.playlistLoader != null) {
            try {
                // The time is taken before load, so the time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();

                this.playlistLoader.load(this, filename);

                // A cancelled or failed loader returns null without changing the status, which
                // stays LOADING.
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {

                    long age = now - this.playlistLoader.timestamp;

                    // A maxAgeMillis of 0 or less disables the check. A timestamp in the future
                    // gives a negative age, which also counts as stale. Example: with 86,400,000
                    // ms and a timestamp two days old, the age is 172,800,000, so the result is
                    // STALE and null is returned.
                    if (maxAgeMillis > 0
                            && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = this.playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation. It is therefore told about a playlist that the caller may
                        // still discard as cancelled.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Wraps the playlist in a new loader, replacing the playlistLoader field. A null playlist, a
     * null or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field serves broadcastError within this service, and the preference serves the static
     * getters. commit writes synchronously, so another component reading getStatus sees the new
     * value once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        persistStatus(STATUS_KEY, playlistStatus);
    }

    private void persistStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sp = null;
        SharedPreferences.Editor editor = null;
        sp = getSharedPreferences(Audio596110_PlaylistManager.STATUS_NS, Context.MODE_PRIVATE);
        if (sp != null) {
            editor = sp.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored values come from name() in
     * persistStatus, so valueOf maps them back to the constant. The entry persists on disk, so it
     * can outlive the service that wrote it.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = null;
        sp = c.getSharedPreferences(Audio596110_PlaylistManager.STATUS_NS, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(Audio596110_PlaylistManager.STATUS_KEY)) {
                playlistStatus = PlaylistStatus.valueOf(sp.getString(Audio596110_PlaylistManager.STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper c) {
        return PlaylistStatus.EXPANDING == getStatus(c);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus playlistStatus = getStatus(c);
        return PlaylistStatus.LOADING == playlistStatus
                || PlaylistStatus.EXPANDING == playlistStatus;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus playlistStatus = getStatus(c);
        return PlaylistStatus.SAVING == playlistStatus
                || PlaylistStatus.EXPANDING == playlistStatus;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audio596110_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(Audio596110_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        // Handle playlist saved
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * The status extra comes from the current field, so callers must set the status first. The
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS_EXTRA_PREFIX + "STATUS", status.name());

        if (filename != null) {
            errorIntent.putExtra(FILENAME_EXTRA, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        broadcaster.sendBroadcast(errorIntent);

    }

    /**
     * Public and static, so the static initializers above can use it. Components that register for
     * these broadcasts can use it to build the same action names.
     */
    public static String getActionPrefix() {
        return "com.syrilor.myapp.Audio596110.PlaylistManager.";
    }
}
