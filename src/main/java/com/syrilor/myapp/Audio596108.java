/*
 * Shows one playlist of audio tracks in a RecyclerView above a control bar, and drives playback by
 * binding to AudioService and sending it play, pause, stop, next and previous intents. When the
 * track resources need expanding, the list comes from the Audio596108_PlaylistManager service.
 * This screen sends it LOAD, EXPAND or SAVE intents, passes playlists through the manager's static
 * current playlist, and receives the results in PlaylistManagerReceiver. Playback state flows back
 * as local broadcasts to AudioServiceReceiver, which updates the title, seek bar, play/pause
 * buttons and blinking time. onStart binds both services and registers the receivers, and onStop
 * undoes each of these, so they are active only while the screen is started. The context-menu
 * handler leads through permission prompts to SetRingtoneService, to AudioCacheService download
 * actions, and to a track info dialog filled by background metadata tasks.
 */
package com.syrilor.myapp;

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
import android.content.res.AssetFileDescriptor;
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
import android.view.SubMenu;
import android.view.View;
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

/**
 * This is the Activity that displays the playlist, and the UI for controlling playback
 */
public class Audio596108 extends AndromoActivity
                              implements View.OnClickListener,
                                         PlaylistAdapter.ItemClickListener,
                                         PlaylistAdapter.ItemContextMenuListener {

    /**
     * The same file name goes into every LOAD, EXPAND and SAVE request and into the pending load
     * intent for downloads, so all of them refer to one saved playlist file.
     */
    private static final String PLAYLIST_JSON_FILENAME = "Audio596108_playlist.json";
    /**
     * Set on each playlist this screen builds: the resource-built one in onCreate and the one
     * given to the manager before an expansion.
     */
    private static final String PLAYLIST_ID = "Audio596108/playlist_3";

    /**
     * onCreateDialog builds this dialog once, and onPrepareDialog fills it with the stored track
     * info fields each time showDialog is called.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Preparing this progress dialog is what starts the metadata fetch. Removing it with
     * removeDialog makes the next showDialog build a new one.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Codes for the runtime storage-permission request. They are also stored in
     * pendingPermissionRequestCode and select the RingtoneManager type that applyAudioAs sets.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen. It differs from the three codes above, so
     * onActivityResult can tell when the user returns from that screen.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    private static boolean showCachingUiFlag = true;

    /**
     * One checker shared by all instances of this class, consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    private int toolbarSwatchColor;             // Color of the control bar
    /**
     * Last text passed to setTrackTitle. It is saved and restored with the instance state, and
     * compared with the no_track string to decide whether the title may be replaced or cleared.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * first connection, so each use tests it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;          // Object to receive commands/status from the audio service
    /**
     * True from the cache connection's onServiceConnected until onServiceDisconnected or onStop.
     * onStart binds again only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Null while the cache service is not connected. The context-menu download and delete actions
     * then start AudioCacheService with DOWNLOAD or DELETE intents instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when it is null,
     * and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Follows the same register-in-onStart, clear-in-onStop rule as the ringtone receiver.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * onStop cancels it with interruption and drops it, so no refresh runs on after the screen
     * stops.
     */
    private CacheRefreshTask cacheRefreshTask;
    private View trackInfoView;                 // View for the track information dialog

    // State used to update the track info dialog and to restore it after it's been destroyed
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched. It is saved as a parcelable, and onCreate treats its
     * presence as a track info request, so the restored progress dialog can start the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and set to null as soon as showTrackInfo is called.
     */
    MetadataTask trackInfoTask;
    /**
     * Being volatile, a value written on one thread is seen by reads on any other. It is saved
     * under its own key in the instance state.
     */
    volatile String lastBadHtml;                // Last stream URL for which no metadata page could be read

    /**
     * True when Playlist.isExpandable says the track resources need the playlist manager. Then
     * onCreate loads the saved list, onRestart reloads or re-expands it, and onStop saves it. When
     * false, the list is built from resources at once.
     */
    private boolean playlistIsExpandable;
    private boolean autoPlayPending;            // Flag that the first track should start playing when the
                                                // playlist has been loaded and the service connection established
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;           // The refresh action bar menu item
    private boolean startProgressWhenReady;     // Flag to start a progress spinner on the refresh menu item when it becomes available
    private boolean needRefreshAction;          // Flag that shows the "refresh" action
    /**
     * True while the track info dialog should be visible. It is set when the dialog is shown,
     * cleared by its OK button or by cancelling, saved with the instance state, and checked by
     * onPrepareDialog before filling the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Replaced whole when the manager broadcasts a loaded or expanded list, and by the service's
     * own instance when onServiceConnected finds the two are the same.
     */
    private Playlist playlist;                  // The currently loaded Playlist
    private CacheStatusObserver cacheStatusObserver;

    /**
     * updateNowPlayingUi looks this up again on every call, and onStop sets it to null.
     * positionUpdater stops posting itself once it finds this null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null in onStop and in playTrack. updateNowPlayingUi takes a null here as the sign to
     * refresh the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily and reused. setPlayPauseVisible makes exactly one of the two buttons
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * String resource id of the app name used in "listening to" share texts. -1 means it has not
     * been looked up yet, and onCreate fills it once.
     */
    int listeningToStringId = -1;
    /**
     * Request code and track index kept across the permission steps: rationale dialog, system
     * prompt and write-settings screen. -1 means nothing is pending, and each step that ends the
     * chain resets both.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionGroup = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the same toast instead
     * of creating another.
     */
    private Toast toast = null;
    /**
     * Both this and iconColor keep this starting value until applyThemeColors assigns colours from
     * the theme or from the toolbar title colour.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    /**
     * serviceBound becomes true in onServiceConnected; bindRequested becomes true as soon as
     * bindService is called. onStart binds only when both are false, so a bind still waiting for
     * its connection is not requested twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context-menu entries and their handlers, and shareActionEnabled
     * decides whether the options menu keeps its share item. All of them start true here.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;       // Used for blinking current time
    /**
     * Created on the thread that constructs the Activity. showTrackInfo and onPrepareDialog post
     * dialog work to it so that work runs later on that thread's looper.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;           // The rotation value for the display Activity started on
    private int autoPlayTrackIndex = -1;        // Track that should start playing when the playlist has been loaded
                                                // and the service connection established. -1 means no specified track

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs when AudioService connects. It marks the binding, refreshes the controls, then
        // reconciles this screen's playlist with the one the service already holds, before any
        // pending auto-play starts.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps a reference to the service, and get() can give null, which is why
            // the steps below test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // Returning to a paused track of this playlist starts the blinking current time
            // straight away.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // There are three cases. If the service holds a non-empty list that isSameAs this
                // one, its instance is adopted so screen and service share one current index. If
                // it holds nothing or an empty list, this list is handed to it. If it holds a
                // different list, that list is left alone.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        // Each handover sets the start position to 0 and turns auto-play off, as
                        // playTrack also does before sending its play intent.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launching intent takes precedence over autoPlayPending,
                // and both are cleared so the start happens once. For AutoPlayTrack 3 this calls
                // playTrack(3) and leaves the index at -1. This runs only when a playlist already
                // exists; otherwise refreshPlaylistView handles it once the list arrives.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Refreshed here because getShuffleMode and getRepeatMode can fall back on the service
            // once it is connected.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes. audioService keeps its last reference, and bindRequested
            // stays true, so onStart does not bind again until onStop has cleared it.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is set to the shared cache file first, then given this screen's
            // own cache file name to merge; this happens on every connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio596108_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The observer is dropped together with the connection.
            cacheServiceBound = false;
            cacheStatusObserver = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible. blinkVisible is toggled
     * after it is applied, so the view alternates on successive ticks. startBlinking runs it for a
     * paused track, and resetBlinker stops it and shows the time again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time text to the service's position, then posts itself again one
     * second later while the service is playing, so it stops by itself on pause or stop. It also
     * stops when seekBar is null, as it is after onStop.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 from the service means no position; the bar is given -1 as it is and the text
                // shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of the parent Activity classes come from a string-array resource rather than
        // from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596108_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////   Activity lifecycle methods  //////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every receiver this screen registers in onStart goes through this manager, so only
        // broadcasts sent within the app reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio596108_activity_title);

        // The music controls are inflated in place of the stub. If inflation gives nothing, the
        // stub is hidden so it takes no room.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);      // Use original View ID, not the one assigned to the ViewStub in XML
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are found once and all route to onClick, which tells them apart by view id.
        // Missing buttons are skipped, so a layout without some controls still works.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Unlike the buttons, the RecyclerView is used without a null check, so the layout must
        // contain it. setHasFixedSize tells it that adapter changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);      // Separate reference, as recyclerView.getLayoutManager() returns the superclass LayoutManager
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only the first time; -1 marks it as not yet resolved.
        if (listeningToStringId == -1) {
            listeningToStringId = AppIdentity.getAppNameResId(this);
        }

        // True when the saved state shows the track info dialog was open or a fetch was pending.
        // The playlist load below then gets a max age of 0 instead of one day.
        boolean trackInfoRequested;
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as a request as well, which changes the max age passed to
            // schedulePlaylistLoad below.
            if (pendingTrackInfoItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status is shown at once, before any service connection can refresh it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        // Read at the first start only: a screen made again from its saved state has
        // handled it already.
        if (intent != null && savedInstanceState == null) {
            // -1, the default, means no track was requested. Any other value is acted on by
            // onServiceConnected or refreshPlaylistView, whichever first sees both the playlist
            // and the service.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Starts false on every creation.
        autoPlayPending = false;

        // When the manager is neither loading nor expanding, this screen decides how to get its
        // list. Otherwise the running job will broadcast its result, and only the flags are set
        // here.
        if (!Audio596108_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio596108_track_types,
                    R.array.Audio596108_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to a day old, unless the track info dialog is being restored
                schedulePlaylistLoad(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            } else {
                // Non-expandable tracks are built straight from the four resource arrays and shown
                // at once, without the manager.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio596108_track_files,
                        R.array.Audio596108_track_titles,
                        R.array.Audio596108_track_descriptions,
                        R.array.Audio596108_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                // The playlist field is still null here, so the modes come from the preferences,
                // with the service as the next fallback.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Without saved state the flags are computed again; with saved state they were already
            // restored from the bundle above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio596108_track_types,
                        R.array.Audio596108_track_files);
            }
            // While an expansion runs, the refresh item shows a spinner. If the options menu is
            // not built yet, showRefreshAction only records that the spinner should start later.
            if (Audio596108_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Prevent the device's volume control from changing the alarm, ringer or notification volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is loaded again from onDelayedAdLoad.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no title colour is known yet, so the accent is taken from the toolbar theme.
        // onToolbarSwatchReady calls this again with the real colour.
        applyThemeColors(-1);
    }

    /**
     * Picks two colours and tints the controls: accentColor for play, pause, previous, next, the
     * title and both times, and iconColor for the shuffle and repeat indicators. A titleTextColor
     * of -1 means the accent is derived from the toolbar theme; any other value becomes the accent
     * directly. iconColor starts equal to the accent and, when the theme attribute resolves, is
     * replaced by ThemeUtils.getAccentColor with accentColor as its second argument.
     */
    private void applyThemeColors(int titleTextColor) {
        if (titleTextColor == -1) {
            // Try to get accent color based on the toolbar theme
            int toolbarThemeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the attribute is not set, and the previous accent is kept.
            if (toolbarThemeResourceId != 0) {
                accentColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarThemeResourceId));
            }
        } else {
            accentColor = titleTextColor;
        }
        iconColor = accentColor;

        int controlsThemeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (controlsThemeResourceId != 0) {
            iconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, controlsThemeResourceId), accentColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView playTitleTextView = (TextView) findViewById(R.id.track_title);
        if (playTitleTextView != null) {
            playTitleTextView.setTextColor(accentColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * A swatch of -1 means there is no swatch, so the control bar keeps its background. The
     * colours are reapplied either way, using the title text colour as the accent.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int titleTextColor) {
        if (toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs on every start. It rereads the player mode, binds both services unless already bound or
     * pending, registers the three receivers that onStop removed, and refreshes the controls from
     * the current service state.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Player type 0 is also sent by the play button and by the deferred play intent used
            // for downloads.
            Intent intent = new Intent("com.syrilor.myapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.syrilor.myapp.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too, so its connection can choose the cache files.
        if (!cacheServiceBound) {
            bindService(new Intent("com.syrilor.myapp.AudioCache.action.START", null, this, AudioCacheService.class),
                    audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syrilor.myapp.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.syrilor.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.syrilor.myapp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.syrilor.myapp.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.syrilor.myapp.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syrilor.myapp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.syrilor.myapp.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // The Playlist is loaded through a service, so register the receiver that listens for the result
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syrilor.myapp.Audio596108.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.syrilor.myapp.Audio596108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.syrilor.myapp.Audio596108.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.syrilor.myapp.Audio596108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.syrilor.myapp.Audio596108.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // If the service is not connected yet, this shows the empty no_track state;
        // onServiceConnected calls it again later.
        updateNowPlayingUi();
    }

    /**
     * Restarting matters only for expandable playlists. A list the manager last expanded is
     * expanded again, and a saved one is reloaded with the same one-day limit as in onCreate. Any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!playlistIsExpandable) return;

        // Ads are refreshed only on this path, after the expandable check.
        AdManager.refresh();

        PlaylistStatus playlistStatus = Audio596108_PlaylistManager.loadStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (playlistStatus == PlaylistStatus.SAVED) {
            schedulePlaylistLoad(86400000L);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the scroll position, player state and current track on every pause, so
     * restoreListPosition can bring the scroll position back.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes what onStart set up. It saves an expandable list unless the manager is already saving
     * or expanding, stops the cache refresh, unbinds both services, unregisters the three
     * receivers, and clears cached views and the refresh spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio596108_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // A binding that was asked for is undone, connected or not; clearing bindRequested lets
        // onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With these null, positionUpdater stops posting itself, and the next updateNowPlayingUi
        // looks the views up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a later menu build does not start a spinner for a
        // job whose broadcast no receiver here will get.
        hideRefreshAction();
    }

    /**
     * Cancels an unfinished metadata fetch and drops the service reference before the Activity
     * goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        // The blinking would otherwise go on, and keep this screen, after it is gone.
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Marks that the Activity is handing over a retained instance; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The pending item is stored only when one exists,
     * and the dialog's scroll offset only when the dialog is showing and its scroll view can be
     * found.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset is read from the dialog view, so recreation keeps the
                // reader's place in a long description.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// Loading and saving the playlist ///////////////////////
    /////////////////////////////////////////////////////////////////////////////////////

    private void expandPlaylist() {
        // Asks the manager to rebuild the list from the resource arrays and then save it to
        // PLAYLIST_JSON_FILENAME. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent("com.syrilor.myapp.Audio596108.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio596108_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = PLAYLIST_ID;
        playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        // The playlist manager expands a playlist built with the current settings
        Audio596108_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596108_track_files);
        intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596108_track_titles);
        intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596108_track_descriptions);
        intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596108_track_types);
        intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // startService comes after setCurrentPlaylist, so the manager already holds the built
        // playlist when it handles the intent.
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager to read the saved list if it is no older than maxAgeMillisecs; onCreate
     * passes 0 when the track info dialog is being restored. The answer is PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the list instead.
     */
    private void schedulePlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.syrilor.myapp.Audio596108.PlaylistManager.action.LOAD", null, this,
                Audio596108_PlaylistManager.class);
        intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Gives the current playlist to the manager through its static slot, then asks the manager to
     * write the file. A null playlist is passed over as it is.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.syrilor.myapp.Audio596108.PlaylistManager.action.SAVE", null, this,
                Audio596108_PlaylistManager.class);
        intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        Audio596108_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    ///////////// Update the UI to reflect the contents of the playlist /////////////////
    /////////////////////////////////////////////////////////////////////////////////////

    private void refreshPlaylistView() {
        // Without a RecyclerView there is nothing to fill. The adapter is created once, with this
        // Activity as its click and context-menu listener, and later calls only give it the new
        // playlist.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596108));
        } else {
            PlaylistAdapter customAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (customAdapter != null) {
                customAdapter.setPlaylist(playlist);
            }
        }

        // The list returns to the saved scroll position each time it is refreshed.
        restoreListPosition();

        // Auto-play waits until both the playlist and the service exist; whichever of this method
        // and onServiceConnected sees both first starts it.
        if (playlist != null && audioService != null) {
            // Start a track requested on Activity creation once both the playlist and the service are ready
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist. A service that is playing anything, or paused
                // on this list, is not interrupted. The requested index is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With nothing pending there is nothing to clear either, so the method ends here.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;       // Adapter sends -1 when it's being cleared

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track as current in this playlist, gives the playlist to the service, and sends
     * the play action with the track index through startService. The item comes from the adapter
     * at the same position, so the adapter's order must match the playlist's. With no item or no
     * service, nothing is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem listItem = adapter != null ? adapter.getItem(position) : null;
        if (listItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.syrilor.myapp.extra.TRACK_INDEX", position);
            startService(intent);
            // A null title view makes updateNowPlayingUi take the new title from the service.
            trackTitleView = null;

            // If the connection is not up, the same intent is used to bind, and onServiceConnected
            // refreshes the UI once it arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * App-wide file that holds REPEAT_MODE and PLAYLIST_MODE. The list position uses this
     * Activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.syrilor.myapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, to this playlist and to the icon, then stores it. commit
     * writes synchronously, so the next getRepeatMode reads the new value. A non-empty message is
     * shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, reshuffling when the mode is
     * SHUFFLE, then updates the icon and stores the mode name. Turning shuffle off only changes
     * the mode field; nothing is reordered here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // The service's list is shuffled only when its order differs from this playlist's, or
            // when this screen has no playlist, so a list whose order already matches is not
            // shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins. loadRepeatMode returns null only when there are no preferences,
     * and otherwise gives OFF for an unset key, so the playlist, service and OFF fallbacks below
     * are reached only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode: the stored preference, then this playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The stored text must be a RepeatMode constant name; valueOf throws IllegalArgumentException
     * for any other string.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * The stored text must be a ShuffleMode constant name; an unset key gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads the index that saveListPosition wrote and scrolls there; with nothing saved it scrolls
     * to index 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no item is fully visible, as with an empty list, and is stored as 0. The
            // player state and current track index are written with it when a playlist exists.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) listPosition = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////
    ////////////////////////// Options Menu ////////////////////////////
    ////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item becomes an always-visible action with its icon, or is removed. The
        // refresh item is kept only when needRefreshAction is set, and its reference is stored so
        // showRefreshAction can put a spinner into it. A spinner requested before the menu existed
        // starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // With the reference cleared, showRefreshAction only sets the pending flag from now
            // on.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleSubmenu = item.getSubMenu();
            if (shuffleSubmenu != null) {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleSubmenu.findItem(itemId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatSubmenu.findItem(itemId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionResult = false;
        String trackDescript;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only ever shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionResult = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the manager replaces the list, so
                // refreshPlaylistView can restore it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                actionResult = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    actionResult = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    actionResult = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    actionResult = true;
                }
                break;

            case R.id.share:
                trackDescript = "";
                // Share text is chosen in this order: the service's now-playing text plus a remote
                // item's URL; then this playlist's current item through buildShareText; then the
                // app name. For a remote stream titled "Song", the text is listening_to filled
                // with "Song", followed by a space and the item's URL.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Use the now playing text from the service, which follows stream metadata updates
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as if it were a title.
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0
                            && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        trackDescript = getString(R.string.listening_to, nowPlayingTitle);
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (trackDescript.length() > 0) trackDescript += " ";
                        trackDescript += nowPlayingItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDescript = buildShareText(playlist.getCurrentItem());
                }
                if (trackDescript.length() == 0) {
                    trackDescript = getString(R.string.listening_to, AppIdentity.getAppName(this, listeningToStringId));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, trackDescript);
                startActivity(sharingIntent);
                actionResult = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stopping needs a connected service; without one the item is still counted as
                    // handled.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                actionResult = true;
                break;

            default:
                break;
        }
        return actionResult || super.onOptionsItemSelected(item);
    }

    /**
     * @return true when the service is playing from this Activity's playlist
     */
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist that isSameAs this one, whatever the playback
        // state. Callers check isPlaying or getState when the state matters.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    ////////////////////////////////////////////////////////////////////////////////
    ///////////////////////// Context Menu for Track List //////////////////////////
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry's group id names the action and its item id is the track index;
        // onContextItemSelected reads both back. An invalid index or a missing playlist gives an
        // empty menu.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The track info entry is offered only when the item exists.
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Allow a track to be set as phone ringtone only if the device has telephony
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // This method is called when user selects an Item in the Context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id holds the index of the track in the playlist
        int itemIndex = item.getItemId();
        // An item id of -1 carries no track index, so the superclass handles it.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        Intent intent;

        switch (item.getGroupId()) {
            // The three sound cases follow the same chain. Without write-settings access, the
            // system settings screen is requested first and onActivityResult resumes the chain.
            // With access, requestStoragePermission asks for storage and then calls applyAudioAs.
            case 1:     // Set Phone ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, itemIndex);
                    }
                }
                break;
            case 2:     // Set Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_NOTIFICATION, itemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, itemIndex);
                    }
                }
                break;
            case 3:     // Set Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_ALARM, itemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM, itemIndex);
                    }
                }
                break;

            // Shares one track's text; a track with no title and no URL falls back to the app
            // name.
            case 4:     // Share track
                if (shareMenuEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String nowPlayingTitle = buildShareText(audioItem);
                            if (nowPlayingTitle.length() == 0) {
                                nowPlayingTitle = getString(R.string.listening_to,
                                                            AppIdentity.getAppName(this, listeningToStringId));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;

            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case 6:     // Show track information
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Queues a download and plays the track when it finishes. The play intent carries the
            // track index, player type, playlist id, the manager's action prefix, the title, and a
            // pending load intent for this screen's playlist file. It is wrapped in a
            // PendingIntent for the cache service to send. Live streams and local items are
            // skipped.
            case 11:    // Cache the track and play it when downloaded
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // equal intents with the same request code would share one PendingIntent.
                        int requestCode = IdGenerator.nextId();
                        String title = audioItem.title;
                        intent = new Intent("com.syrilor.myapp.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.syrilor.myapp.extra.TRACK_INDEX", itemIndex);
                        intent.putExtra("com.syrilor.myapp.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.syrilor.myapp.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.syrilor.myapp.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio596108_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.syrilor.myapp.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio596108_PlaylistManager.createLoadIntent(this, PLAYLIST_JSON_FILENAME);
                        intent.putExtra("com.syrilor.myapp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
                        PendingIntent contentIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (contentIntent != null) {
                            // A bound cache service takes the download directly. Otherwise the
                            // same request goes out as a DOWNLOAD intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.url, false, true, contentIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.syrilor.myapp.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.syrilor.myapp.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.syrilor.myapp.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.syrilor.myapp.extra.AUTOPLAY_INTENT", contentIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without playing afterwards, again skipping live streams and local items.
            case 12:    // Cache the track in the background
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.url);
                        } else {
                            intent = new Intent("com.syrilor.myapp.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.syrilor.myapp.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.syrilor.myapp.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:    // Cancel caching
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Cases 14 and 15 both play the chosen track.
            case 14:
            case 15:    // Play the track
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the chosen track is
            // its current one, so the menu cannot affect playback of another list.
            case 16:    // Pause the track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:    // Stop the track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track, the service seeks to 0. For any track, the cache's stored
            // playback position is set to 0 when the cache service is bound. The list is redrawn
            // only if one of these happened.
            case 18:    // Play from the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getTrackKey(itemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getTrackKey(itemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes through the bound cache service, or with a DELETE intent when it is not
            // bound.
            case 19:    // Delete the cached file
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            intent = new Intent("com.syrilor.myapp.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.syrilor.myapp.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /////////////////////////////////////////////////////////////////////////////////////
    /////////////// Audio Context menu settings - ringtones
    /////////////////////////////////////////////////////////////////////////////////////

    private void requestStoragePermission(int requestCode, int itemIndex) {
        // Stores the request code and track index first, because the rationale dialog, the system
        // prompt and onRequestPermissionsResult all read them later. If storage access is already
        // granted, the sound is applied at once and the pending state cleared. Otherwise the
        // method returns, and the chain continues from a callback.
        pendingPermissionRequestCode = requestCode;
        pendingPermissionGroup = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the reason appears first, and only its OK button
            // leads to the system request; cancel or dismiss clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionGroup = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio596108.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequestCode);
                                break;
                            default:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionGroup = -1;
                                break;
                        }
                    }
                };
                showPermissionDialog(msg, onClickListener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequestCode = -1;
                                pendingPermissionGroup = -1;
                            }
                        });
                return;
            }

            // No explanation needed, we can request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE:
                applyAudioAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSIONS_REQUEST_NOTIFICATION:
                applyAudioAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSIONS_REQUEST_ALARM:
                applyAudioAs(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionGroup = -1;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * The track index comes from pendingPermissionGroup, which was set before the request. A
     * denied or empty result applies nothing, and the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAudioAs(pendingPermissionGroup, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAudioAs(pendingPermissionGroup, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAudioAs(pendingPermissionGroup, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionGroup = -1;
    }

    /**
     * Explains the need and, on OK, opens the system screen where the user lets this app modify
     * system settings. It is started for result with PERMISSIONS_REQUEST_WRITE_SETTINGS, and
     * onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionGroup = itemIndex;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionGroup = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.syrilor.myapp"));
                        startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionGroup = -1;
                        break;
                    }
                }
            }
        };

        showPermissionDialog(msg, okClickListener,
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequestCode = -1;
                pendingPermissionGroup = -1;
            }
        });
    }

    /**
     * The per-app write-settings check exists only from Android M, so older versions count as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    ////////////////////////////////////////////////////////////////////////////
    ///////////////////////// Getting the track info ///////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    void showTrackInfo(final AudioItem audioItem, final LoadedPlaylist metadata) {
        // Drops the task and pending item at once, then posts the dialog work to the handler. That
        // work removes the progress dialog, fills the fields, resets the scroll to the top and
        // shows the info dialog.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadUrl(audioItem.url);
                }
            });
        }
    }

    // Steps called by the track-info callback classes; each repeats statements of the inline path.
    static void resetTrackInfo(Audio596108 activity) {
        // Old track info is cleared before the fields are filled, so nothing stale is left.
        activity.trackInfoTitle = ""; activity.trackInfoArtist = ""; activity.trackInfoAlbum = "";
        activity.trackInfoYear = ""; activity.trackInfoShoutcast = ""; activity.trackInfoDescription = "";
    }
    /**
     * Same effect as the scroll reset in showTrackInfo.
     */
    static void resetTrackInfoScroll(Audio596108 activity) {
        activity.trackInfoScrollY = 0;
    }
    static void clearTrackInfoLoading(Audio596108 activity) {
        // The fetch is over: the task and the pending item are dropped.
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    /**
     * @return true if the URL is not the last one known to have no readable metadata page
     */
    private boolean isNotLastBadUrl(String url) {
        // A null URL gives false, so a live stream without a URL skips the status page fetch. A
        // URL equal to lastBadHtml also gives false.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. Both its OK
     * button and cancelling mark it as no longer showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a fetch runs cancels the task and removes the dialog, so the
                // next request creates a new one. With no task running, nothing more happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing. For the info dialog it copies the track info fields into the view,
     * hiding the heading, divider and text of any empty section. applyTrackInfo leaves artist,
     * album and year empty, so those sections are hidden after a fetch. For the progress dialog it
     * starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Without the showing flag or an inflated view there is nothing to fill.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        // An empty title shows the track_has_no_title text instead.
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // Restore the scroll position once the dialog has been laid out
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Because this runs on every preparation, a progress dialog restored after
                // recreation starts the fetch again from the saved pendingTrackInfoItem. With no
                // pending item, the dialog is removed on the handler's next pass.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Live streams: read the stream server's status page, unless it failed last time
                        if (isNotLastBadUrl(audioItem.url)) {
                            pendingTrackInfoItem = audioItem;
                            HttpMetadataTask.PlaylistCallback streamListener = new HttpMetadataTask.PlaylistCallback() {
                                @Override
                                public void onLoaded(LoadedPlaylist metadata) {
                                    // A null result marks the URL as having no readable status
                                    // page, so later requests for it skip the fetch. The dialog
                                    // still opens with the playlist's title and description.
                                    if (metadata == null) {
                                        lastBadHtml = audioItem.url;
                                    }
                                    showTrackInfo(audioItem, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                }
                            };
                            HttpMetadataTask httpTask = new HttpMetadataTask(streamListener);
                            trackInfoTask = httpTask;
                            httpTask.execute(new String[]{audioItem.url});
                            return;
                        }
                        // A URL already known to be bad gets LoadedPlaylist.empty(), which
                        // applyTrackInfo treats the same as no metadata.
                        showTrackInfo(audioItem, LoadedPlaylist.empty());
                        return;
                    }

                    pendingTrackInfoItem = audioItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo metadata) {
                            showTrackInfo(audioItem, null);
                        }
                    };
                    // Local assets are read through a file descriptor; any other item is fetched
                    // by URL.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = audioItem.url;
                            String assetsFolder = playlist != null ? playlist.folder : null;
                            // The playlist's folder, when set and non-empty, prefixes the asset
                            // name: folder "audio" with url "a.mp3" opens "audio/a.mp3".
                            String path = assetsFolder != null && !"".equals(assetsFolder) ? assetsFolder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{audioItem.url});
                    return;
                }
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * On return from the write-settings screen, if access is now granted, the stored request
     * continues to the storage-permission step. Otherwise the pending state is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequestCode != -1 && pendingPermissionGroup != -1) {
                    requestStoragePermission(pendingPermissionRequestCode, pendingPermissionGroup);
                }
            } else {
                pendingPermissionRequestCode = -1;
                pendingPermissionGroup = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as capable; only a reported PHONE_TYPE_NONE rules the
     * device out.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for ringtones, that the device has telephony. Each failed
     * check shows a toast. The work itself runs in SetRingtoneService, which gets the item, the
     * playlist folder and the type; SetRingtoneReceiver is registered for that service's
     * RINGTONE_SET and ERROR broadcasts.
     */
    private void applyAudioAs(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem currentSelectedAudioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (currentSelectedAudioItem != null) {
                    if (currentSelectedAudioItem.type.isLiveStream()) {
                        String typeStr = getRingtoneTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typeStr);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {
                        // Run the ringtone-setting process on a background service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.syrilor.myapp.SetRingtoneService.AUDIO_ITEM", currentSelectedAudioItem);
                        intent.putExtra("com.syrilor.myapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.syrilor.myapp.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeStr = getRingtoneTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeStr);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeStr;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStr = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStr = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStr = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return typeStr;
    }

    /**
     * MEDIA_MOUNTED means external storage is present and mounted for reading and writing.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "listening to" text for a track: the title with any artist, album and year in
     * parentheses, then the URL for remote tracks. A track without a title gives just its URL. For
     * title "Song", artist "Band" and year "1999" the inner text is "Song (Band, 1999)"; with only
     * the year it is "Song (1999)". A null item, or one with no title and no URL, gives an empty
     * string, which callers replace with the app name.
     */
    private String buildShareText(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                trackTitle = title;

                // Include any comma-delimited artist, album and year information in
                // parentheses after the title
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    trackTitle += " (";
                    if (haveArtist) {
                        trackTitle += artist;
                        if (haveAlbum) {
                            trackTitle += ", " + album;
                        }
                    } else if (haveAlbum) {
                        trackTitle += album;
                    }

                    // The year gets a leading comma only when an artist or album comes before it.
                    if (haveArtist || haveAlbum) {
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                // Include the URL in the message
                if (audioItem.isRemote()) {
                    String trackSrc = audioItem.url;
                    if (trackTitle.length() > 0) trackTitle += " ";
                    trackTitle += trackSrc;
                }

            } else {
                String trackSrc = audioItem.url;
                if (trackSrc != null && trackSrc.length() > 0) {
                    trackTitle = audioItem.url;
                }
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Routes the control-bar buttons by view id. Play gives this playlist to the service and plays
     * its current index, or index 0 without a playlist. Previous and next go to the service only
     * when it holds this playlist; otherwise they just move this playlist's current index and
     * redraw the list. Shuffle toggles, and repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.syrilor.myapp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.syrilor.myapp.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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
     * Puts an indeterminate progress view into the refresh item. If the menu item is not available
     * yet, the request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the control bar from the service. When the service holds this playlist, the bar is
     * enabled; for a current track it gets the track's length, position and title, and the
     * one-second updater starts if playing. Otherwise everything resets to 0:00 and no_track, and
     * the list is redrawn.
     */
    private void updateNowPlayingUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);

            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when the view was reset, or shows
                // nothing or the no_track text, so a newer title from a broadcast is not
                // overwritten.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Positions go to TimeFormatter and seekTo unchanged, so the seek bar works in
                    // the service's own position units.
                    seekBar.postDelayed(positionUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only while the service holds this playlist; the time text
            // follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            setPlayPauseVisible(audioService.isPlaying());
            return;
        }

        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayPauseVisible(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlinker();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the Pause button while this playlist is playing, and the Play button otherwise
     */
    private void setPlayPauseVisible(boolean visible) {
        // The argument alone does not decide: the Pause button shows only if this playlist is also
        // the service's, so a service playing another list leaves Play visible.
        boolean playing = visible && isCurrentPlaylistPlaying();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on keeps the current image and tints it with the accent. Off, and any other value,
     * sets the plain shuffle image tinted with iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one image. The two active modes use the accent tint, and
     * OFF uses iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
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

    /**
     * Looked up lazily and reused; if the view is absent, the text is dropped. The current-time
     * setter below works the same way.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved state still holds the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Blinking may have left the time invisible, so the view is made visible again after stopping.
     */
    private void resetBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * True only if the cache service is bound and a file exists at the local path it gives for
     * this name.
     */
    private boolean hasLocalCopy(String toUri) {
        return audioCacheService != null && toUri != null && toUri.length() > 0
                && new File(audioCacheService.getLocalPath(toUri)).exists();
    }

    /**
     * Fills the dialog fields. When status metadata is present, meaning not null and not the
     * object LoadedPlaylist.empty() returns, the stream's song title follows the playlist title
     * after two line breaks. The status field then lists online state, listeners, peak, maximum
     * and bitrate, one per line. Otherwise only the playlist title is used and the status field is
     * empty. Artist, album and year are always cleared, and the description comes from the item.
     */
    private void applyTrackInfo(AudioItem audioItem, LoadedPlaylist info) {
        if (info != null && info != LoadedPlaylist.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast =
                    getString(info.streamStatus != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            lineSeparator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            lineSeparator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Points the given playlist at the track the service is playing and hands it to the service.
     */
    private void syncPlaylistWithService(Playlist list) {
        // Works only with a bound service and a non-null list. If the service's list matches this
        // screen's playlist, the index is left alone. If it is a different list, the method
        // returns without handing anything over. Otherwise the service's current item is located
        // in the new list and made current. In every case that continues, the service's state is
        // copied and the list goes to the service.
        if (audioService != null && list != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepareSync();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(list)) {
                        return;
                    }

                    int currentIndex = serviceList.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // reports as current. Otherwise the item is looked up in the new list, first
                    // as an item and then by URL, and -1 means it was not found.
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Find the service's current item in the new list, by item and then by URL
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = list.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = list.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid for the new list, such as -1, leaves the list's
                    // current index unchanged.
                    if (list.isValidIndex(currentIndex)) {
                        list.setCurrentIndex(currentIndex);
                    }
                }
                list.playerState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.startPosition = 0;
        }
    }

    /**
     * Called whenever the modes may come from a new source, as after a new playlist or a service
     * connection.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // A BroadcastReceiver for results from the SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syrilor.myapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.syrilor.myapp.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's answers. A loaded or expanded list replaces the field, takes
     * the current modes, is synced with the service and shown. A failed load falls back to
     * expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service is given the new list only if it is bound and holds either no list or
            // one that isSameAs the old one, so playback of another playlist is left alone.
            boolean updateService = true;

            if ("com.syrilor.myapp.Audio596108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // The modes are read before the field is replaced, so the new list gets the modes
                // in force now rather than the ones it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio596108_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Written back to the file with the current modes applied.
                    savePlaylist();
                    // updateService can be true only when audioService is non-null, as the test
                    // above shows.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateNowPlayingUi();
                    // A paused track on this list starts the blinking time, as in
                    // onServiceConnected.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.syrilor.myapp.Audio596108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is rebuilt from resources.
                expandPlaylist();
                return;
            }

            // Takes the same steps as for a loaded list but without the save, since the expansion
            // was requested with SAVE_AFTER_EXPANDING. The spinner is hidden even when no list
            // came back.
            if ("com.syrilor.myapp.Audio596108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio596108_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
                return;
            }

            if (!"com.syrilor.myapp.Audio596108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.syrilor.myapp.Audio596108.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.syrilor.myapp.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    // The status extra must hold a PlaylistStatus name, because valueOf throws for
                    // any other text. Only ERROR_EXPANDING changes the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusMessage);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to AudioService broadcasts, but only while the service holds this playlist;
     * broadcasts about another list are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.syrilor.myapp.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.syrilor.myapp.extra.STATE");
                intent.getIntExtra("com.syrilor.myapp.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState; valueOf throws on any other text and
                // on null.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the Pause button and resets the time, so the bar does not
                    // keep the previous track's position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been cleared in onStop, so it is looked up again.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        resetBlinker();
                        // The title is cleared on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        setPlayPauseVisible(true);
                        resetBlinker();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        // A paused track shows the Play button and a blinking time until
                        // resetBlinker stops it.
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Each state change redraws the list, so each row's state follows playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.syrilor.myapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.syrilor.myapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.syrilor.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.syrilor.myapp.extra.NOW_PLAYING_TEXT");
                // A non-empty text that arrives after the service has stopped clears any leftover
                // title instead of being shown, and an empty or missing text shows no_track. For
                // example, a stopped service sending "Song" while the title reads "Song" leaves an
                // empty title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Clear any previous status message after the service has been stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            // Error broadcasts put their message in the title line.
            if (!"com.syrilor.myapp.broadcast.TRACK_CHANGED".equals(action)
                    && "com.syrilor.myapp.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.syrilor.myapp.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache state of each track in sync with the cached files and the service's playback state.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio596108 activity;

        /**
         * Redraws the list only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean shouldRefreshUi = (Boolean) result;
            if (!isCancelled() && shouldRefreshUi && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Reconciles each track's cache entry on a background thread. A flagged entry whose file
         * is missing, or flagged while caching is off, loses its flag. An unflagged DOWNLOADED
         * entry gains the flag if its file exists and is reset to NONE if not. With a service,
         * queued downloads are resumed when enabled, stale PLAYING or STREAMING states become
         * STOPPED, and the service's current track gets STREAMING, PLAYING or PAUSED. The result
         * says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean result = false;
            if (list != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean cacheDownloadQueueEnabled = CacheSettings.isQueueResumeEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, the current item is AudioItem.empty().
                    // isCurrentList is then false, so the checks below keep any track from
                    // counting as current.
                    AudioItem itemBeingPlayed = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemKey = item.url;
                            boolean isCurrentItem = item.isSameTrack(itemBeingPlayed);
                            if (activity.audioCacheService.containsItem(itemKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);
                                if (cacheItem.cacheFlag) {
                                    if (!(cacheEnabled && activity.hasLocalCopy(cacheItem.fileName))) {
                                        activity.audioCacheService.setCacheFlag(itemKey, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.hasLocalCopy(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(itemKey, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (cacheDownloadQueueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentList || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            if (isCurrentList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A stopped current track keeps its cache state and does not
                                    // count as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.PAUSED);
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemKey = item.url;
                            if (activity.audioCacheService.containsItem(itemKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);
                                // Without a service, only the flag and DOWNLOADED checks run.
                                // Entries that need no change are skipped with continue, so result
                                // marks only real updates.
                                if (cacheItem.cacheFlag) {
                                    if (cacheEnabled && activity.hasLocalCopy(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCacheFlag(itemKey, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.hasLocalCopy(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(itemKey, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
