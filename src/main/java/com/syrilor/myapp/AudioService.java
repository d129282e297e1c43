/*
 * Plays one playlist at a time with a single MediaPlayer, driven by start commands and by direct
 * calls from bound screens. onStartCommand turns PLAY, PAUSE, STOP, PREVIOUS and NEXT into calls
 * to play, stop or startTrack. startTrack builds a fresh player whose listeners move on, stop or
 * fail, and setState is where every state change goes, mirrored into the playlist and broadcast. A
 * PLAY that arrives before any list is set is parked in the pending fields until a playlist
 * manager reports the list through onPlaylistLoaded.
 */
package com.syrilor.myapp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it with the START action,
 * hand it their list and send PLAY, PAUSE, STOP, PREVIOUS and NEXT; it reports its state, position,
 * title, track changes and errors as local broadcasts.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String ACTION_PREFIX = "com.syrilor.myapp.audio.action.";
    private static final String EXTRA_PREFIX = "com.syrilor.myapp.extra.";
    private static final String BROADCAST_PREFIX = "com.syrilor.myapp.broadcast.";
    /** The cache file every screen chooses on AudioCacheService, where its downloads are kept. */
    private static final String SHARED_CACHE_FILE = "audio_cache.dat";

    /** The running instance, for the playlist managers' static calls. */
    private static AudioService running;

    /** Where the next track starts, in ms; used once. */
    public int startPosition;

    private Playlist playlist;
    private boolean autoPlay;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    /** The current track is played from its downloaded copy rather than over the network. */
    private boolean playingLocalCopy;
    private String nowPlayingText = "";
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    /** A PLAY that waits for its playlist to be loaded by the playlist manager. */
    private String pendingPlaylistId;
    /**
     * -1 asks play for the list's current or first track.
     */
    private int pendingTrackIndex = -1;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself every second while the state stays Playing. setState
            // removes it before each change, so no more than one chain runs.
            if (state == PlaybackState.Playing) {
                Intent intent = broadcast("POSITION_CHANGED");
                intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getCurrentPosition());
                broadcaster.sendBroadcast(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        broadcaster = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields a null action, which matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // The list is loaded first only when no list is set and a load intent came with the
            // request. Otherwise play runs at once, and it does nothing while there is no list.
            if (playlist == null && loadIntent != null) {
                // Started without a list, e.g. by a finished download: the manager loads it first.
                pendingPlaylistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Clearing the pending id makes onPlaylistLoaded ignore any list that still
                    // arrives.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Only a Playing track pauses; one still Preparing is not paused.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.moveToPrevious();
                startTrack(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // When moveToNext returns false, playback is left as it is.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays a track of the list, or its current one for -1. A paused track resumes; the track
     * already playing goes on.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index < 0) {
            // -1 means the list's current index, or, when none is set, the index getIndexInOrder
            // gives for position 0.
            index = playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : playlist.getIndexInOrder(0);
        }
        AudioItem item = playlist.getItem(index);
        // The check is by identity with currentItem. A paused track resumes, one that is Playing
        // or still Preparing is left alone, and anything else restarts through startTrack.
        if (item != null && item == currentItem && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The old player is released before the new one is made, so its listeners cannot fire for
        // the wrong track.
        releasePlayer();
        // The playlist index moves before preparing, so PREVIOUS, NEXT and completion step from
        // this track even if it fails.
        playlist.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = item.title;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The seek happens before starting, e.g. a startPosition of 30000 starts the track
                // 30 s in.
                if (startPosition > 0) {
                    mp.seekTo(startPosition);
                    startPosition = 0;
                }
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end of a track the list picks the next one with reason COMPLETED; when it
                // has none, playback stops.
                if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
                    startTrack(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(item);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and advance the list.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer leaves closing the descriptor to its caller, which may do so once
                // setDataSource returns.
                fd.close();
            } else {
                String localCopy = getLocalCopy(item);
                playingLocalCopy = localCopy != null;
                // A downloaded copy is preferred over the network URL, and this flag feeds
                // isStreaming.
                player.setDataSource(playingLocalCopy ? localCopy : item.url);
            }
        } catch (IOException | RuntimeException e) {
            fail(item);
            return;
        }
        // Listeners get the new title and TRACK_CHANGED before the Preparing state. Playback
        // itself starts in onPrepared once prepareAsync completes.
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcaster.sendBroadcast(text);
        broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    /**
     * The downloaded copy of a remote track, kept in the cache the screens share, or null.
     */
    private static String getLocalCopy(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(SHARED_CACHE_FILE);
        // A URL absent from the shared cache gives an empty path. A cached entry whose file is
        // gone also gives null, so the track streams from its URL.
        String path = cache != null && cache.isCached(item.url) ? cache.getLocalPath(item.url) : "";
        return path.length() > 0 && new File(path).exists() ? path : null;
    }

    private void fail(AudioItem item) {
        // stop runs first, so receivers of ERROR already see the Stopped state.
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, item.title));
        broadcaster.sendBroadcast(intent);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Position updates are cancelled even when there was no player.
        handler.removeCallbacks(positionUpdater);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Each change is copied into the playlist's playerState whenever a list is set.
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcaster.sendBroadcast(intent);
        // Any running position chain is dropped. Entering Playing sends a position at once and
        // starts a new chain.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            positionUpdater.run();
        }
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Handing over a list starts playback only with autoPlay on and nothing playing, paused or
        // preparing. It then plays the current or first track.
        if (autoPlay && state == PlaybackState.Stopped) {
            play(-1);
        }
    }

    /**
     * With false, handing over a list never starts playback by itself.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** A remote track is being played over the network. */
    public boolean isStreaming() {
        // The isRemote check comes first, so a flag left over from an earlier remote track has no
        // effect for an asset.
        return currentItem != null && currentItem.isRemote() && !playingLocalCopy;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** In ms, -1 when unknown. */
    public int getDuration() {
        // The player is asked only once prepared; Preparing and Stopped give -1.
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    /** In ms, -1 when unknown. */
    public int getCurrentPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // Seeks made while Preparing or Stopped are ignored.
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * A playlist manager loaded a list (on its worker thread); a PLAY waiting for it plays now.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The instance is read once, so the posted runnable works on the service seen here.
        final AudioService service = running;
        if (service == null || loaded == null) {
            return;
        }
        // The work is posted to the handler created in onCreate on the main thread, so play runs
        // there rather than on the manager's worker thread.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // The list is taken only if no list was set in the meantime and its id matches the
                // waiting PLAY; other loads are ignored.
                if (service.playlist == null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a list. The screen hands the expanded list over itself, so the
     * service has nothing to do.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }
}
