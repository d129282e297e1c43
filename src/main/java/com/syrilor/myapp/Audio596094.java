/*
 * Drives an audio playlist screen: it lists tracks in a RecyclerView, controls playback through a
 * bound AudioService, follows downloads through a bound AudioCacheService, and hands playlist
 * loading, expanding and saving to Audio596094_PlaylistManager, whose results return as local
 * broadcasts. onCreate builds the playlist from resource arrays or asks the manager to load it.
 * onStart binds both services and registers three receivers, and onStop saves, unbinds and
 * unregisters them. The playlist field is shared by the receivers, the service connection and the
 * menu and click handlers. It is swapped for the service's own instance when isSameAs matches.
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
import android.graphics.Color;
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

import com.syrilor.myapp.AudioService.PlaybackState;
import com.syrilor.myapp.CacheItem.CacheState;
import com.syrilor.myapp.Playlist.AdvanceReason;
import com.syrilor.myapp.Playlist.PlaylistBuilder;
import com.syrilor.myapp.Playlist.PlaylistLoadMode;
import com.syrilor.myapp.Playlist.RepeatMode;
import com.syrilor.myapp.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons wired in onCreate, and as the adapter's
 * item-click and context-menu listener: populateList passes this activity to the PlaylistAdapter
 * constructor three times, once for each role.
 */
public class Audio596094 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker, passing the "material" key as it stands.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio596094_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The body is empty and does not call super, so the superclass's handling of this callback is
     * not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means not yet looked up; onCreate fills it from AppIdentity.getAppNameResId, and the
     * share paths pass it to AppIdentity.getAppName for the fallback message.
     */
    int appId = -1;

    // Key of the stored shuffle mode.
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    // Key of the stored repeat mode.
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * The three positive permission types double as request codes for
     * ActivityCompat.requestPermissions and as switch labels in onRequestPermissionsResult, so
     * their values must stay distinct from each other and from other request codes this screen
     * uses, such as 50 for the settings screen.
     */
    private static final int PERMISSION_TYPE_RINGTONE = 1;
    private static final int PERMISSION_TYPE_NOTIFICATION = 2;
    private static final int PERMISSION_TYPE_ALARM = 3;
    /**
     * Sentinel meaning no set-as request is waiting; every finish, refusal or cancel of the
     * permission flow writes it back together with pendingTrackIndex = -1.
     */
    private static final int PERMISSION_TYPE_UNKNOWN = -1;
    /**
     * Holds which kind of sound (ringtone, notification or alarm) is waiting for a permission
     * grant. onActivityResult only resumes the flow when this is not UNKNOWN and the track index
     * is not -1.
     */
    private int pendingPermissionType = PERMISSION_TYPE_UNKNOWN;

    /**
     * Playlist index of the track waiting to be set as a sound; -1 when no request is pending. It
     * is read back after the user returns from a permission dialog or the system settings screen.
     */
    private int pendingTrackIndex = -1;

    /**
     * Every receiver of this screen is registered on this local manager, so only broadcasts sent
     * within the app through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only between its registration in onStart and its removal in
     * onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Re-read from PodcastPreferences at every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * The list shown on screen. It is replaced when the manager reports a load or an expansion,
     * and onServiceConnected swaps it for the service's own instance when the two are the same
     * playlist, so both then edit one object.
     */
    private Playlist playlist;
    /**
     * Content view of the track info dialog (id 2), inflated anew each time that dialog is
     * created; onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is filled and open; the dialog's OK button and cancel
     * listener set it back to false. When it is restored as true, onCreate asks the manager for a
     * load with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view, saved with the instance state and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what the info dialog displays; for every section but the title, a null
     * or empty value hides that section's heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is saved as the parcelable "GettingTrackInfo", and
     * a non-null value on restore counts as a fetch still in progress; onPrepareDialog for id 3
     * starts the fetch for it.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and set to null once a result is handled.
     */
    MetadataTask metadataTask;
    /**
     * URL of the last live stream whose metadata came back empty; isNewTrackUrl compares against
     * it to skip repeat requests for that stream. Declared volatile so a write on one thread is
     * seen on others.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resources need the manager to expand the playlist; it decides whether
     * onCreate loads through the manager, whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once both the list and the service are ready; every
     * branch that acts on it clears it afterwards.
     */
    private boolean autoPlayFirst;
    /**
     * Set when a configuration change retains state, cleared in onPause.
     */
    private boolean configChanging;
    /**
     * The refresh item of the options menu, kept only while the menu includes it; when it is null,
     * showRefreshAction only records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu shows it once the item is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusObserver cacheStatusObserver;

    /**
     * Looked up in onCreate without a null check, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cached lazily by setStatusTextView; onStop and playTrackAt set it to null so the next status
     * update looks it up again.
     */
    private TextView trackTitleView;

    /**
     * The time views and play/pause buttons are found on first use by their setters and by
     * setPlayButtonsVisible, so a null value here only means not looked up yet.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up again by refreshPlaybackUi on each call; onStop sets it to null, which makes the
     * position handlers skip updates until then.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cancelled and dropped in onStop; the task loops while it is not cancelled, so cancelling
     * stops it between playlist items.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set by cacheServiceConnection; while it is null, the context menu handlers fall back to
     * starting AudioCacheService with explicit intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * True from cache connection until disconnect or onStop, and decides whether onStop calls
     * unbindService for the cache.
     */
    private boolean cacheBound;

    /**
     * These flags decide which context menu entries are added and whether their selections act.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;

    /**
     * When false, the share item is removed from the options menu instead of being shown as an
     * action.
     */
    private boolean showShareItem = true;

    /**
     * Toggled by each blinker tick: a tick with blinkOn true shows the current time, one with
     * false hides it, so the label alternates between shown and hidden.
     */
    private boolean blinkOn = false;

    /**
     * Kept only when the toolbar swatch is not white; it also becomes the background of the
     * controls bar.
     */
    private int swatchColor;
    /**
     * ARGB tint for the main controls until applyThemeColors replaces it; secondaryIconColor tints
     * the shuffle and repeat indicators.
     */
    private int primaryIconColor = 0xDFFFFFFF;
    private int secondaryIconColor = 0xDFFFFFFF;

    // Name of the analytics event for this activity type.
    private static String getEventName() {
        // Builds the lower-cased type plus a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A single Toast is reused, so each new message from showToast replaces the text of the
     * previous one instead of creating another toast.
     */
    private Toast toast = null;

    /**
     * Mirrors the text shown in the track title view, and is saved and restored with the instance
     * state; several handlers compare it with the no_track string to decide whether to overwrite
     * it.
     */
    private String statusText;

    /**
     * Static, so one checker instance serves every instance of this screen.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Derives the two tint colors and applies them to the controls. A white swatch means no usable
     * palette color, so the primary comes from the toolbar theme's icon color; any other swatch is
     * used directly. The secondary starts as the primary and becomes the toolbar theme's accent
     * when that theme exists. onCreate calls this with Color.WHITE, so the first pass always takes
     * the toolbar theme path.
     */
    private void applyThemeColors(int swatchColorPrimary) {
        // Icon and text paint colors
        if (swatchColorPrimary == Color.WHITE) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryIconColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            primaryIconColor = swatchColorPrimary;
        }
        // Copied first so the secondary matches the primary when the theme lookup below finds no
        // toolbar theme (id 0).
        secondaryIconColor = primaryIconColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
                    primaryIconColor);
        }

        // Each view is looked up and null-checked separately, so a layout missing any of these ids
        // only skips that view.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryIconColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryIconColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators use the secondary color here, while updateShuffleIcon
        // and updateRepeatIcon later switch them to the primary color when the mode is on.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryIconColor);
        }
    }

    /**
     * A non-white swatch becomes the controls bar background; a white swatch leaves the bar as it
     * is, yet the icons are still recolored from primaryColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        if (swatchColor != Color.WHITE) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    /**
     * Extra key the play intents carry; every intent built here puts the value 0 under it.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.syrilor.myapp.extra.PLAYER_TYPE";

    // Tracks whether the audio service is bound
    private boolean serviceBound = false;

    // Tracks whether the service is being bound by our onStart method
    private boolean serviceBinding = false;

    /**
     * Filled by serviceConnection from the binder; onDestroy sets it back to null, and almost
     * every method checks it before use.
     */
    private AudioService audioService;
    /**
     * Created on the thread that builds the activity, so the runnables posted to it by the
     * metadata callbacks run on that thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; populateList
     * or onServiceConnected plays it once and then resets it to -1.
     */
    private int autoPlayIndex = -1;

    // Holds the last orientation of the device.
    private int lastRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the control views come from the stub inflated below, and the playlist
        // setup later calls populateList, which needs the recycler view and its layout manager
        // already in place.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio596094_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it instead of
            // taking an id from the stub.
            stub.setInflatedId(View.NO_ID);
            View stickyHeader = stub.inflate();
            if (stickyHeader == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are found once and cached; setPlayButtonsVisible relies on the same fields.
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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only while still at its initial -1.
        if (appId == -1) {
            this.appId = AppIdentity.getAppNameResId(this);
        }

        // Marks a track info fetch that was running when the previous instance saved its state; it
        // forces a fresh playlist load below.
        boolean loading = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including the
            // "LastBad7Html" spelling, or the values come back as null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                loading = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the restored status at once, before the audio service is bound again.
                setStatusTextView(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read at the first start only: a screen made again from its saved state has
        // handled it already.
        if (intent != null && savedInstanceState == null) {
            // Defaults to -1, which means no track was asked for.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Reset on every creation, so the first-track paths run only if something sets it true
        // later.
        autoPlayFirst = false;

        // The playlist is built here only when the manager is neither loading nor expanding;
        // otherwise the manager's broadcast will deliver the list.
        if (!Audio596094_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio596094_track_types,
                    R.array.Audio596094_track_files);
            // Expandable lists are loaded through the manager with a max age: 0 when track info
            // was on screen or being fetched, else one day, 24 * 60 * 60 * 1000 = 86,400,000 ms.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                if (showingTrackInfo || loading) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = 24 * 60 * 60 * 1000L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable lists are built right away from the four resource arrays with the
                // saved shuffle and repeat modes. The id string must match the one expandPlaylist
                // uses so the two builds describe the same playlist.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.id = "Audio596094/playlist_1";
                PlaylistBuilder tracksBuilder = builder.addTracks(
                        this,
                        R.array.Audio596094_track_files,
                        R.array.Audio596094_track_titles,
                        R.array.Audio596094_track_descriptions,
                        R.array.Audio596094_track_types);
                tracksBuilder.loadMode = PlaylistLoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getEffectiveShuffleMode();
                tracksBuilder.repeatMode = this.getEffectiveRepeatMode();
                // The owner class name later travels as the PLAYLIST_ID extra of the
                // download-then-play intent.
                tracksBuilder.ownerClassName = this.getClass().getName();
                playlist = tracksBuilder.build();

                // audioService is still null in a freshly created instance, because binding starts
                // in onStart, so this call only sets up the adapter and scroll position;
                // onServiceConnected handles auto-play.
                populateList();
            }
        } else {
            // On a fresh start the flags are computed here; on recreation they keep the values
            // restored from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio596094_track_types,
                        R.array.Audio596094_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is requested only for an expansion in progress, not for a plain load.
            if (Audio596094_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Sets it so changing the volume button changes the sound for this
        // activity, not what happens to be playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is loaded here and again in onDelayedAdLoad.
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);

        // Records the rotation the activity was created in.
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // Colors the controls from the toolbar theme until onToolbarSwatchReady supplies a palette
        // color.
        applyThemeColors(Color.WHITE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player mode is read again at each start, so a change made elsewhere applies on
        // return to this screen.
        this.playerType = PodcastPreferences.getPlayerMode(this);

        // serviceBinding blocks a second bind while the first is still connecting;
        // onServiceConnected sets serviceBound, and onStop clears both.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.syrilor.myapp.audio.action.START", null,
                    Audio596094.this, AudioService.class);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives later
            // in serviceConnection.onServiceConnected.
            bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too, so its connection can choose the cache files.
        if (!cacheBound) {
            bindService(new Intent("com.syrilor.myapp.AudioCache.action.START", null, Audio596094.this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter covers five service actions; AudioServiceReceiver decides what each one does.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.syrilor.myapp.broadcast.STATE_CHANGED");
            filter.addAction("com.syrilor.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syrilor.myapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.syrilor.myapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.syrilor.myapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.syrilor.myapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syrilor.myapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.syrilor.myapp.Audio596094.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syrilor.myapp.Audio596094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syrilor.myapp.Audio596094.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syrilor.myapp.Audio596094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syrilor.myapp.Audio596094.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }

        // Runs before the service connects as well, when audioService is null or left from before,
        // so the controls first show their idle state or the state of the old reference.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
        // expansion, and a SAVED one a load with a one-day max age; any other status changes
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio596094_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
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

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and current track each time the screen loses focus, so
        // restoreListPosition finds them after recreation.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio596094_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled before the cache service is unbound, since the task reads
        // activity.audioCacheService.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound == true || serviceBinding) {
            // A binding still connecting is undone too. Both flags are reset so the next onStart
            // binds again.
            this.unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next use looks the views up again; the seek bar and progress handlers
        // skip updates while seekBar is null.
        this.trackTitleView = null;
        this.seekBar = null;

        // Clears the spinner and the pending startProgressWhenReady request.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled before super.onDestroy so its callback does not show dialogs for
        // a destroyed screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The blinking would otherwise go on, and keep this screen, after it is gone.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called during a configuration change; onPause sets the flag back to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored only while a fetch is running, so a restored null pendingItem means no fetch was
        // in progress.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is open and its scroll view
        // exists; otherwise onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. The builder gets the same
     * id, load mode, modes and owner as onCreate's but no tracks; the track array resource ids
     * travel as extras, along with the file name shared with loadPlaylist and savePlaylist and a
     * request to save after expanding. The result returns as a PLAYLIST_EXPANDED or ERROR
     * broadcast to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.syrilor.myapp.Audio596094.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio596094_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.id = "Audio596094/playlist_1";
        builder.loadMode = PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = this.getEffectiveShuffleMode();
        builder.repeatMode = this.getEffectiveRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // Hand the playlist to the manager, which expands it.
        Audio596094_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.syrilor.myapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio596094_track_files);
        intent.putExtra(
                "com.syrilor.myapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio596094_track_titles);
        intent.putExtra(
                "com.syrilor.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio596094_track_descriptions);
        intent.putExtra(
                "com.syrilor.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio596094_track_types);
        intent.putExtra(
                "com.syrilor.myapp.PlaylistManager.extra.FILENAME",
                "Audio596094_playlist.json");
        intent.putExtra(
                "com.syrilor.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // Shows the spinner now, or marks it for onCreateOptionsMenu when the menu is not built
        // yet; PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
        showRefreshAction();
    }

    /**
     * Binds the current playlist to the recycler: the adapter is created once, and later calls
     * only hand it the new playlist. Then the saved scroll position is restored and, if the
     * service is bound, any pending auto-play is tried.
     */
    private void populateList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_audio596094));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();

        // Auto-play only happens here when the service is already bound, otherwise
        // onServiceConnected handles it. The requested track starts only if the service is
        // stopped, or if it is paused on a different playlist. A track paused in this same
        // playlist is left paused.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayIndex >= 0) {
                // Example: the service is paused on another playlist, so samePlaylist is false and
                // the requested track starts; paused on this same playlist, nothing starts.
                boolean samePlaylist = Boolean.valueOf(
                        playlist.isSameAs(audioService.getPlaylist()));
                if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrackAt(autoPlayIndex);
                }
                // autoPlayIndex is reset even when nothing was played, so the intent's
                // "AutoPlayTrack" is honoured at most once per launch.
                autoPlayIndex = -1;
            } else if (autoPlayFirst) {
                boolean samePlaylist = Boolean.valueOf(
                        playlist.isSameAs(audioService.getPlaylist()));
                if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrackAt(0);
                }
            } else {
                // With no auto-play request there is nothing to clear, so the method ends here.
                return;
            }
            // Cleared after either branch, whether or not a track was started.
            autoPlayFirst = false;
        }
    }

    /**
     * Plays track when track is selected from the list of available tracks.
     *
     * @param trackIndex
     *            Index of selected track.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts a track: the playlist's current index is set first, then the item is fetched through
     * the adapter. Only when an item exists and the service is bound does the method hand the
     * playlist to the service and send a play intent carrying TRACK_INDEX. Without a bound service
     * the index still moves but nothing plays.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (selectedItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(this.playlist);
            // Start position 0 and auto-play off are set before the intent, so the track starts
            // from its beginning.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                                           null, this, audioService.getClass());
            playIntent.putExtra("com.syrilor.myapp.extra.TRACK_INDEX",
                                trackIndex);
            startService(playIntent);

            // Forces setStatusTextView to look up the title view again.
            trackTitleView = null;

            // If the binding was lost, the play intent is also used to bind again; otherwise the
            // UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Returns SharedPreferences object from which the repeat and shuffle settings are read/written.
     *
     * @return SharedPreferences object.
     */
    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file, while the list position lives in the
        // activity's own preferences.
        return getSharedPreferences("com.syrilor.myapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode in four places: the service, the local playlist, the indicator icon
     * and the preferences, then shows the message if one is given. Menu selections pass null and
     * so show no toast; indicator clicks pass a message.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The enum name is stored, and getSavedRepeatMode parses it back with valueOf,
                // which throws IllegalArgumentException for a name that is no longer a constant;
                // renaming a constant breaks stored values.
                editor.putString(REPEAT_MODE, mode.name());
                // commit writes synchronously, so the new mode is on disk before the method
                // returns.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, reshuffles
     * both when turning shuffle on, updates the icon and stores the mode name. A service list
     * whose order already matches the local one, as hasSameOrder reports, is not shuffled again,
     * which keeps the two lists in the same order. With no local list the service list is always
     * shuffled.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean needsShuffle = this.playlist != null
                        ? !audioServicePlaylist.hasSameOrder(this.playlist)
                        : true;
                if (needsShuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        // The icon follows the requested mode even when neither playlist exists.
        updateShuffleIcon(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Prefers the stored mode. Because the stored value defaults to OFF, the playlist and service
     * fallbacks apply only when getPrefs yields null.
     */
    private RepeatMode getEffectiveRepeatMode() {
        RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as the repeat mode: stored value first, defaulting to SEQUENTIAL, so the
     * fallbacks apply only when getPrefs yields null.
     */
    private ShuffleMode getEffectiveShuffleMode() {
        ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a constant name of
            // RepeatMode.
            repeatMode = RepeatMode.valueOf(settings.getString(
                    REPEAT_MODE, RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a constant name of
            // ShuffleMode.
            shuffleMode = ShuffleMode.valueOf(settings.getString(
                    PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Restore the user's last scrolled-to position of the list.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Defaults to the top row (0) when no position was saved.
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Save the position of the list.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Uses the first row fully on screen; when there is none, for instance an empty list,
            // NO_POSITION becomes 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The player state name and current index are stored next to the scroll
                    // position, but only while a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the Options menu and shows or removes the share and refresh items.
     *
     * @param menu
     *            The Options menu that is shown.
     * @return true if the menu is to be shown, false otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu: share is forced into the action bar or removed, and refresh is
        // kept only while needRefreshAction is set. A spinner requested earlier is shown once the
        // refresh item is found.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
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
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so the checked radio items always reflect the current
        // effective shuffle and repeat modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = subMenu.findItem(
                        (getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Starts at the off item so a mode outside the three cases still checks something.
                int resId = R.id.repeat_mode_off;
                switch (getEffectiveRepeatMode()) {
                case OFF:
                    resId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem subMenuItem = subMenu.findItem(resId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This is called when one of the Options menu items is selected.
     *
     * @param item
     *            The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to proceed,
     *         true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that set consumed return true; the shuffle cases leave it false, so
        // super.onOptionsItemSelected also receives them after the mode is changed.
        boolean consumed = false;
        switch (item.getItemId()) {
        case R.id.refresh:
            // The scroll position is saved before expanding, so the list can return to it once the
            // new playlist is shown.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            consumed = true;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;

        // Repeat changes from the menu take effect only when a playlist exists.
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                consumed = true;
            }
            break;

        case R.id.stop:
            // Tell the AudioService to stop playback.
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass()));
            }
            consumed = true;
            break;

        // Builds a plain-text share message. If the service has a current track, the message is
        // listening_to applied to its now-playing text, unless that text is empty or no_track,
        // followed by the URL for a remote item. Otherwise the playlist's current item is
        // described with describeTrack. If still empty, listening_to is applied to the app name.
        case R.id.share:
            String msg = "";
            if ((audioService != null) && (audioService.hasCurrentTrack())) {
                String name = audioService.getNowPlayingText();
                if ((name != null) && (name.length() > 0) &&
                    (!name.equals(getString(R.string.no_track)))) {
                    msg = getString(R.string.listening_to, name);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if ((item2 != null) && (item2.isRemote())) {
                    // A space separates the now-playing part from the URL only when both are
                    // present; a remote track with no usable text shares just its URL.
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item2.url;
                }
            } else if ((playlist != null) &&
                       (playlist.getCurrentIndex() != -1)) {
                AudioItem item2 = playlist.getCurrentItem();
                msg = describeTrack(item2);
            }
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AppIdentity.getAppName(this, appId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(shareIntent);
            consumed = true;
            break;

        case R.id.goto_current_track:
            // This item only shows a toast here and never scrolls the list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;

        default:
            break;
        }

        if (consumed) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns whether the audio service is playing this activity's playlist.
     *
     * @return true if the service's playlist matches this playlist
     */
    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound, a local playlist exists, and the service's playlist
        // isSameAs it; many handlers use this to ignore state that belongs to another screen's
        // playlist.
        if ((audioService != null) && (playlist != null) &&
            (playlist.isSameAs(audioService.getPlaylist()))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This is called when a track list item is long touched. Displays context menu.
     *
     * @param menu
     *            The Context menu object.
     * @param index
     *            The index of the item that is selected from the track list.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The group id encodes the action and the item id carries the track index, which
        // onContextItemSelected reads back. The track info entry is added only when the item
        // exists, and the ringtone entry only on devices with a phone radio. Nothing is added for
        // an index outside the playlist.
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((canSetRingtone) && (isPhone())) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * This is called when a context item is selected. Sets selection as
     * ringtone/notification sound, depending on selection.
     *
     * @param item
     *            The item that was selected.
     * @return true if event is consumed
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set when the menu was built; -1 goes straight to the
        // superclass. Groups 11 to 19 are handled here too, although onCreateItemContextMenu does
        // not add them.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        // Set-as requests need WRITE_SETTINGS first; only then does requestSetAudioAs check the
        // storage permission. Without it, the settings screen is offered and onActivityResult
        // resumes the request.
        case 1:
            if (canSetRingtone) {
                if (canWriteSettings()) {
                    requestSetAudioAs(PERMISSION_TYPE_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(PERMISSION_TYPE_RINGTONE, index);
                }
            }
            break;
        case 2:
            if (canSetNotification) {
                if (canWriteSettings()) {
                    requestSetAudioAs(PERMISSION_TYPE_NOTIFICATION, index);
                } else {
                    requestWriteSettingsPermission(PERMISSION_TYPE_NOTIFICATION, index);
                }
            }
            break;
        case 3:
            if (canSetAlarm) {
                if (canWriteSettings()) {
                    requestSetAudioAs(PERMISSION_TYPE_ALARM, index);
                } else {
                    requestWriteSettingsPermission(PERMISSION_TYPE_ALARM, index);
                }
            }
            break;
        case 4:
            if (canShare) {
                Intent i = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String msg = describeTrack(audioItem);
                        // An empty description falls back to listening_to with the app name, as
                        // the options menu share does.
                        if (msg.length() == 0) {
                            msg = getString(R.string.listening_to, AppIdentity.getAppName(this, appId));
                        }
                        i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_TEXT, msg);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (i != null) {
                    startActivity(i);
                }
            }
            break;
        case 6:
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    // The item is stored before showDialog(3) because onPrepareDialog for the
                    // progress dialog reads pendingItem to start the fetch.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        case 18:
            // Resets a track's saved progress to 0. For the current track of the playing playlist,
            // the service also seeks to 0; for any other track only the cache's stored position is
            // reset, and only if the cache service is bound. The list is redrawn when anything was
            // reset.
            if ((audioService != null) && (playlist != null)) {
                boolean resetProgress = false;
                if ((playlist.isSameAs(audioService.getPlaylist())) &&
                    (playlist.isCurrentIndex(index))) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getTrackKey(index), 0);
                    }
                    resetProgress = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setPlaybackPosition(playlist.getTrackKey(index), 0);
                    resetProgress = true;
                }
                if (resetProgress) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 13:
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.url);
                }
            }
            break;
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                // Only remote, non-live items can be downloaded.
                if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
                    // Each request gets its own code from IdGenerator.nextId, so the
                    // PendingIntents stay distinct; Android treats intents that differ only in
                    // extras as equal and, with equal codes and flags 0, would return the earlier
                    // PendingIntent with its old extras.
                    int requestPlayCode = IdGenerator.nextId();
                    AudioItem selectedItem = audioItem;
                    Playlist currentPlaylist = playlist;
                    String requestTitle = selectedItem.title;

                    // The play intent carries everything the service needs once the download
                    // finishes: the track index, the owning class name as playlist id, the
                    // manager's action prefix, the title when non-empty, and a nested
                    // PendingIntent that starts the manager's playlist load.
                    Intent autoPlayIntent = new Intent(
                            "com.syrilor.myapp.audio.action.PLAY",
                            null, Audio596094.this, AudioService.class);
                    autoPlayIntent.putExtra("com.syrilor.myapp.extra.TRACK_INDEX", index);
                    autoPlayIntent.putExtra(
                            EXTRA_PLAYER_TYPE, 0);
                    if (currentPlaylist != null) {
                        autoPlayIntent.putExtra("com.syrilor.myapp.extra.PLAYLIST_ID",
                                                currentPlaylist.ownerClassName);
                    }
                    autoPlayIntent.putExtra("com.syrilor.myapp.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio596094_PlaylistManager.getActionPrefix());
                    if ((requestTitle != null) && (!requestTitle.isEmpty())) {
                        autoPlayIntent.putExtra("com.syrilor.myapp.extra.TITLE", requestTitle);
                    }

                    Intent loadIntent = Audio596094_PlaylistManager.createLoadIntent(
                            Audio596094.this,
                            "Audio596094_playlist.json");
                    PendingIntent loadPlaylistIntent = PendingIntent.getService(
                            Audio596094.this, IdGenerator.nextId(),
                            loadIntent,
                            0);
                    autoPlayIntent.putExtra("com.syrilor.myapp.extra.PLAYLIST_LOAD_INTENT",
                                            loadPlaylistIntent);
                    PendingIntent responseIntent = PendingIntent.getService(
                            Audio596094.this, requestPlayCode,
                            autoPlayIntent,
                            0);
                    if (responseIntent != null) {
                        // A bound cache service takes the request directly; otherwise an explicit
                        // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent starts the
                        // cache service.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(
                                    selectedItem.url, false, true, responseIntent);
                        } else {
                            Intent intent = new Intent(
                                    "com.syrilor.myapp.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.syrilor.myapp.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.syrilor.myapp.extra.AUTOPLAY", true);
                            intent.putExtra("com.syrilor.myapp.extra.AUTOPLAY_INTENT", responseIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(Audio596094.this, R.string.error_unable_to_start_audio_service,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12:
            if (playlist != null) {
                AudioItem i = playlist.getItem(index);
                // A plain download, with no play afterwards, for remote non-live items only.
                if ((i != null) && (i.isRemote()) && (!i.type.isLiveStream())) {
                    if (audioCacheService != null) {
                        audioCacheService.requestDownload(i.url);
                    } else {
                        Intent intent = new Intent(
                                "com.syrilor.myapp.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.syrilor.myapp.extra.FROM_URI", i.url);
                        intent.putExtra("com.syrilor.myapp.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        case 14:
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case 15:
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case 16:
            // Pause applies only when this row is the current track of the playlist the service is
            // playing; for any other row nothing happens.
            if ((audioService != null) && (playlist != null)) {
                boolean samePlaylist = Boolean.valueOf(playlist.isSameAs(audioService.getPlaylist()));
                boolean canPlay = ((samePlaylist) && (playlist.isCurrentIndex(index)));
                if (canPlay) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass()));
                }
            }
            break;
        case 17:
            // Stop follows the same rule as pause: only for the current track of the playlist the
            // service plays.
            if ((audioService != null) && (playlist != null)) {
                boolean samePlaylist = Boolean.valueOf(playlist.isSameAs(audioService.getPlaylist()));
                boolean canPlay = ((samePlaylist) && (playlist.isCurrentIndex(index)));
                if (canPlay) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass()));
                }
            }
            break;
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    // Deletes the cached copy through the bound service, or through an explicit
                    // DELETE intent when the cache service is not bound.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.url);
                    } else {
                        Intent intent = new Intent(
                                "com.syrilor.myapp.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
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

    /**
     * Records the request, then checks the storage permission. If it is missing, the user sees
     * either a rationale dialog or the system request directly, with the sound type as the request
     * code so onRequestPermissionsResult knows which sound to set. If it is granted, the track is
     * set at once and the pending values are cleared.
     */
    private void requestSetAudioAs(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermissionType is read when OK is tapped; it still
                                    // holds the type stored above unless another request has
                                    // replaced it.
                                    ActivityCompat.requestPermissions(Audio596094.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = PERMISSION_TYPE_UNKNOWN;
                                    pendingTrackIndex = -1;
                                    break;
                                default:
                                    pendingPermissionType = PERMISSION_TYPE_UNKNOWN;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingPermissionType = PERMISSION_TYPE_UNKNOWN;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            switch (type) {
                case PERMISSION_TYPE_RINGTONE:
                    setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_TYPE_NOTIFICATION:
                    setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_TYPE_ALARM:
                    setAudioAs(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = PERMISSION_TYPE_UNKNOWN;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog with back or an outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The request code is the permission type. A grant sets the pending track as that kind of
     * sound; an empty grantResults, as from an interrupted request, or a refusal does nothing. The
     * pending values are cleared in every case, including the default one.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case PERMISSION_TYPE_RINGTONE: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case PERMISSION_TYPE_NOTIFICATION: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case PERMISSION_TYPE_ALARM: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = PERMISSION_TYPE_UNKNOWN;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending request and offers the system screen where the user can allow this app to
     * change system settings. The screen is opened with request code 50, and onActivityResult
     * checks canWriteSettings again on return.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open for this app's own entry.
                        intent.setData(Uri.parse("package:com.syrilor.myapp"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = PERMISSION_TYPE_UNKNOWN;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionType = PERMISSION_TYPE_UNKNOWN;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    pendingPermissionType = PERMISSION_TYPE_UNKNOWN;
                    pendingTrackIndex = -1;
                }
            });
    }

    private boolean canWriteSettings() {
        // Apps get WRITE_SETTINGS at run time only from Android 6.0 (API 23, VERSION_CODES.M) on;
        // older versions are treated as always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Finishes the info fetch for a live stream. The task and pending item are cleared on the
     * calling thread, and the dialog work is posted to the handler. With usable metadata the title
     * gets the current song after a blank line, and the stream section lists status, listeners,
     * peak, maximum and bitrate. Otherwise only the item title shows. Artist, album and year are
     * always blank here.
     */
    void loadTrackInfo(final AudioItem item, final LoadedPlaylist loaded) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The comparison with LoadedPlaylist.empty() is by reference, as in the
                    // callback in onPrepareDialog that passes that same call's result on failure.
                    if ((loaded != null) && (loaded != LoadedPlaylist.empty())) {
                        String newline = System.getProperty("line.separator");
                        if (loaded.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline +
                                       loaded.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero streamStatus selects the online text; 0 selects offline.
                        trackInfoShoutcast = getString(loaded.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                loaded.currentListeners, loaded.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners,
                                loaded.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                loaded.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                loaded.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackUrl(item.url);
                }
            });
        }
    }

    // Steps called by the track-info callback classes; each repeats statements of the inline path.
    static void resetTrackInfo(Audio596094 activity) {
        // Old track info is cleared before the fields are filled, so nothing stale is left.
        activity.trackInfoTitle = ""; activity.trackInfoArtist = ""; activity.trackInfoAlbum = "";
        activity.trackInfoYear = ""; activity.trackInfoShoutcast = ""; activity.trackInfoDescription = "";
    }
    static void resetTrackInfoScroll(Audio596094 activity) {
        activity.trackInfoScrollY = 0;
    }
    static void clearTrackInfoLoading(Audio596094 activity) {
        // The fetch is over: the task and the pending item are dropped.
        activity.metadataTask = null;
        activity.pendingItem = null;
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. Example: after stream U returned
     * empty metadata, lastBadHtml is U, so the next info request for U skips the network and shows
     * only the item's own text.
     */
    private boolean isNewTrackUrl(String url) {
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    /**
     * Creates the track info dialog and the progress dialog shown while
     * track info is being fetched.
     *
     * @param id
     *            The ID of the dialog to create.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog(id), while
        // onPrepareDialog runs before each showing; the fetch and the field filling therefore live
        // in onPrepareDialog.
        Dialog dialog;
        switch (id) {
        // Progress dialog shown while track info is fetched.
        case 3: {
            final ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch only if one is running;
            // removeDialog then discards the dialog so it is created afresh next time.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        }

        case 2: {
            // The view is inflated with a null parent and kept in trackInfoView so onPrepareDialog
            // and onSaveInstanceState can reach its children.
            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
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
        }

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills each section of the info dialog from the trackInfo fields, showing a section only
        // when its text is non-empty; an empty title shows the track_has_no_title string instead.
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The restore is posted, so scrollTo runs on a later pass of the UI
                        // thread, after this method returns. The scroll offset is restored only
                        // when the description section is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The description is the last section, so returning here skips nothing.
                        return;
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
            }
        } else if (id == 3) {
            // Starts the fetch shown by the progress dialog. Live streams query stream metadata
            // over HTTP unless their URL last returned nothing; assets are read through an opened
            // file descriptor; other items are fetched remotely. Every path ends in a posted or
            // callback step that removes dialog 3 and shows dialog 2.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackUrl(item.url)) {
                        pendingItem = item;
                        HttpMetadataTask.PlaylistCallback callback = new HttpMetadataTask.PlaylistCallback() {
                            @Override
                            public void onLoaded(
                                    LoadedPlaylist loaded)
                            {
                                {
                                    // Usable metadata clears lastBadHtml; an empty result records
                                    // this URL, so the next request for it skips the HTTP query.
                                    if ((loaded != null) && (loaded != LoadedPlaylist.empty())) {
                                        lastBadHtml = null;
                                        loadTrackInfo(item, loaded);
                                    } else {
                                        lastBadHtml = item.url;
                                        loadTrackInfo(item, LoadedPlaylist.empty());
                                    }
                                }
                            }

                            @Override
                            public void onError(String url, int code) {
                            }
                        };
                        HttpMetadataTask task = new HttpMetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[] { item.url });
                    } else {
                        loadTrackInfo(item, LoadedPlaylist.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(
                                TrackInfo loaded)
                        {
                            if (false) {
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                return;
                            }
                            metadataTask = null;
                            removeDialog(3);
                            if (loaded != null) {
                                String newline = System.getProperty("line.separator");
                                if (loaded.title.length() > 0) {
                                    trackInfoTitle = loaded.title;
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                trackInfoArtist = loaded.artist;
                                trackInfoAlbum = loaded.album;
                                trackInfoYear = loaded.year;
                                // A loaded description comes first, then a blank line, then the
                                // item's own description.
                                if (loaded.description.length() > 0) {
                                    trackInfoDescription = loaded.description + newline + newline +
                                            item.description;
                                } else {
                                    trackInfoDescription = item.description;
                                }
                                lastBadHtml = null;
                            } else {
                                // With no track info the dialog falls back to the playlist item's
                                // own title and description.
                                trackInfoTitle = item.title;
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = item.description;
                                lastBadHtml = null;
                            }
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        metadataTask = task;
                        try {
                            String urlToLoad = item.url;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path; for example
                            // folder "music" and url "a.mp3" open "music/a.mp3".
                            if ((playlistFolder != null) && (!"".equals(playlistFolder))) {
                                urlToLoad = playlistFolder + "/" + urlToLoad;
                            }
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(urlToLoad) });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch ends at once and the dialog
                            // shows only the item's own title and description.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                final AudioItem pendingItem2 = item;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = pendingItem2.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pendingItem2.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[] { item.url });
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code of the settings screen is not used; canWriteSettings is checked again
        // instead. If allowed, the pending request resumes through requestSetAudioAs, which then
        // checks the storage permission; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != PERMISSION_TYPE_UNKNOWN) &&
                    (pendingTrackIndex != -1)) {
                    requestSetAudioAs(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = PERMISSION_TYPE_UNKNOWN;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Counts the device as a phone unless the TelephonyManager reports PHONE_TYPE_NONE; when that
     * service is unavailable the answer stays true.
     */
    private boolean isPhone() {
        boolean phone = true;
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                phone = false;
            }
        }

        return phone;
    }

    /**
     * Sets selected track as ringtone/notification sound.
     *
     * @param trackIndex
     *            Index of selected track.
     * @param type
     *            RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, or
     *            RingtoneManager.TYPE_ALARM
     */
    private void setAudioAs(int trackIndex, int type) {
        // The checks run in this order: storage mounted, playlist present, valid index, not a live
        // stream, and a phone radio for ringtones. Each failure shows its own toast. Only then
        // does SetRingtoneService receive the item, the playlist folder and the type, and its
        // outcome comes back as a local broadcast to SetRingtoneReceiver.
        if (isStorageMounted()) {
            Playlist p = playlist;
            if (p != null) {
                AudioItem item = p.isValidIndex(trackIndex) ?
                                 p.getItem(trackIndex) :
                                 null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if ((!isPhone()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.syrilor.myapp.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.syrilor.myapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.syrilor.myapp.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws for any other value; the
     * callers in this class only pass those three.
     */
    private String getRingtoneTypeLabel(int type) {
        String label;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return label;
    }

    private static boolean isStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only or missing storage both fail this test.
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Builds a description from the title, with artist, album and year in brackets and the URL
     * appended for remote items. Example: title "T", artist "A", no album, year "Y", remote url U
     * gives "T (A, Y) U" before wrapping. With no title, the URL alone is used; with neither, the
     * result is empty.
     */
    private String describeTrack(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = Boolean.valueOf((artist != null) && (artist.length() > 0));
                boolean hasAlbum = Boolean.valueOf((album != null) && (album.length() > 0));
                boolean hasYear = Boolean.valueOf((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                msg = title;
            } else {
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    msg = item.url;
                } else {
                    msg = "";
                }
            }
        }
        // The result is wrapped in the listening_to format; an empty description stays empty, so
        // the callers share the app's name instead.
        msg = msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
        return msg;
    }

    /**
     * This method is called when a button is pressed.
     *
     * @param view
     *            The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // Routes the control buttons. Play and pause go to the service; previous and next go to
        // the service only while it plays this playlist, and otherwise just move the local current
        // index and redraw the list. The shuffle and repeat indicators step through the modes and
        // show a toast.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Send message to the AudioService, telling
                // it to play the file
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                                                   null, this, audioService.getClass());
                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    playIntent.putExtra("com.syrilor.myapp.extra.TRACK_INDEX",
                                        playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Send message to the AudioService, telling it to
                // pause the MediaPlayer
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                // Tell the AudioService to stop playback.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back
                // to OFF.
                switch (getEffectiveRepeatMode()) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Updates the controls from the service's local broadcasts. Every action is ignored unless the
     * service is playing this screen's playlist, so broadcasts about another screen's playlist
     * leave this one alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.syrilor.myapp.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.syrilor.myapp.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf expects the state extra to hold a PlaybackState constant name.
                switch (PlaybackState.valueOf(stateString)) {
                case Preparing:
                    if (audioService != null) {
                        setStatusTextView(audioService.getNowPlayingText());
                    }
                    setPlayButtonsVisible(true);
                    startBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                case Stopped:
                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before being reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    setPlayButtonsVisible(false);
                    startBlinking();
                    // The status is cleared on stop only when it shows something other than
                    // no_track, so a no_track message stays.
                    if ((statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                        setStatusTextView("");
                    }
                    break;

                case Playing:
                    refreshPlaybackUi();
                    setPlayButtonsVisible(true);
                    startBlinking();
                    break;

                // A paused track blinks the current time. Preparing, Playing and Stopped all stop
                // the blinking.
                case Paused:
                    setPlayButtonsVisible(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                default:
                    break;
                }
                // Every state change redraws the list so the rows can show the new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syrilor.myapp.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar is not bound, for instance after
                // onStop.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra(
                            "com.syrilor.myapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                }
            } else if ("com.syrilor.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.syrilor.myapp.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked when the service is
                // stopped and the status already shows something other than no_track, as in the
                // Stopped case above.
                if ((newText == null) || (newText.length() == 0)) {
                    newText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                        (audioService.getState() == PlaybackState.Stopped) &&
                        ((statusText != null) &&
                         (!statusText.equals(getString(R.string.no_track))))) {
                        newText = "";
                    }
                }
                setStatusTextView(newText);
            } else if (!"com.syrilor.myapp.broadcast.TRACK_CHANGED".equals(action)
                    && "com.syrilor.myapp.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.syrilor.myapp.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusTextView(errorMessage);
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
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syrilor.myapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.syrilor.myapp.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED adopt the manager's current playlist with
     * the effective shuffle and repeat modes, sync it with the service, show it and update the
     * icons; LOADED also saves it and refreshes the controls, and EXPANDED hides the spinner.
     * NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syrilor.myapp.Audio596094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old local one; a service with no playlist also counts as same.
                boolean samePlaylist = Boolean.valueOf((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode repeatMode = getEffectiveRepeatMode();
                ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist theList = Audio596094_PlaylistManager.getCurrentPlaylist();
                if (theList != null) {
                    playlist = theList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadInfoForPlaylist(playlist);
                    populateList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // Saves the adopted list at once through the manager under the shared file
                    // name.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // A paused service on this playlist restarts the blinking, since
                    // refreshPlaybackUi may have stopped it.
                    if ((audioService != null) && (isPlayingThisPlaylist()) &&
                        (audioService.getState() == PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.syrilor.myapp.Audio596094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.syrilor.myapp.Audio596094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = Boolean.valueOf((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode repeatMode = getEffectiveRepeatMode();
                ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist theList = Audio596094_PlaylistManager.getCurrentPlaylist();
                if (theList != null) {
                    playlist = theList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadInfoForPlaylist(playlist);
                    populateList();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.syrilor.myapp.Audio596094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.syrilor.myapp.Audio596094.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.syrilor.myapp.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track
     * when the service already plays a matching playlist.
     */
    private void loadInfoForPlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service while keeping its place. When the service's
        // list does not match the current local one, the new list is used only if it isSameAs the
        // service's. In that case the playing item is found in it, by the service's index when
        // that still points at the playing item, else by item and then by URL, and becomes its
        // current index. The service's state is copied into the list before the list is handed
        // over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3, but its item at 3 is not the one playing
                    // because the list was reordered, so the playing item is searched for in the
                    // new list instead.
                    if ((index == -1) ||
                        (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Returns whether the cache file at the given path exists.
     */
    private boolean hasCachedFile(String path) {
        // True only when the cache service is bound, the name is non-empty, and the file at the
        // path the service maps it to exists on disk.
        return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
                (new File(audioCacheService.getLocalPath(path))).exists();
    }

    /**
     * Establish the connection between this activity and the media service when
     * this activity is started
     *
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // Every later use in this callback checks audioService for null, so the callback still
            // finishes if no service reference comes back.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if ((audioService != null) && (isPlayingThisPlaylist()) &&
                (audioService.getState() == PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // A non-empty service playlist that isSameAs the local one replaces it, so activity
            // and service share one object and its current index. An empty or missing service
            // playlist gets the local one instead. Any auto-play request is then served once.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Establish the connection between this activity and the audio cache service.
     *
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // The cache service is told its current cache file and then merges this screen's own
            // cache file into it, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio596094_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The cache reference itself is kept; only the bound flag and the observer are
            // dropped.
            cacheBound = false;
            cacheStatusObserver = null;
        }

    };

    /**
     * Each tick flips the current time label between shown and hidden; it is started when playback
     * pauses and stopped by startBlinking and onDestroy. Example: with blinkOn false, the first
     * tick hides the label and the second shows it again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio596094.this.currentTimeView != null) {
                if (blinkOn) {
                    Audio596094.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio596094.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the SeekBar progress and the current time once a second while
     * the AudioService is playing.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Syncs the seek bar, times, status text and buttons with the service. While the service plays
     * this playlist, the bar is enabled, sized to the duration and moved to the position, and the
     * ticker starts if audio is playing. Otherwise the bar is disabled, the times show 0:00 and
     * the status shows no_track.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the status only when no title view is cached, no
                    // status is set, or the status shows no_track, so a message already on screen
                    // stays.
                    if ((this.trackTitleView == null) ||
                        (this.statusText == null) ||
                        ((this.statusText.equals(getString(R.string.no_track))))) {
                        setStatusTextView(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar,
                                                        final int progress,
                                                        final boolean fromUser) {
                        // Only drags by the user seek; the service seeks only while it plays this
                        // playlist, but the time label follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                setPlayButtonsVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusTextView(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts the indeterminate progress layout into the refresh item. When the menu is not built
     * yet, the request is stored and onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxAge milliseconds;
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts that come back.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.syrilor.myapp.Audio596094.PlaylistManager.action.LOAD",
                null, this, Audio596094_PlaylistManager.class);
        intent.putExtra(
                "com.syrilor.myapp.PlaylistManager.extra.FILENAME",
                "Audio596094_playlist.json");
        intent.putExtra(
                "com.syrilor.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(intent);
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent,
     * under the same file name that loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.syrilor.myapp.Audio596094.PlaylistManager.action.SAVE",
                null, this, Audio596094_PlaylistManager.class);
        intent.putExtra(
                "com.syrilor.myapp.PlaylistManager.extra.FILENAME",
                "Audio596094_playlist.json");
        // Hand the playlist to the manager, which saves it.
        Audio596094_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The visible argument means playing. Pause is shown only when playing and the service plays
     * this playlist; play is shown otherwise, so one of the two is always shown. Example: visible
     * true while the service plays another playlist shows the play button.
     */
    private void setPlayButtonsVisible(final boolean visible) {
        boolean isPlaying = visible && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on tints the indicator with the primary color; off, and any other value, restores
     * the default drawable with the secondary tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (shuffleMode) {
            case SHUFFLE:
                btn.setColorFilter(primaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                btn.setColorFilter(secondaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The one-track mode swaps in the repeat-one drawable; all-tracks and off use the plain repeat
     * drawable, tinted with the primary and the secondary color respectively.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(
                        primaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                view.setColorFilter(
                        primaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(
                        secondaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void showToast(String msg) {
        // Null or empty messages show nothing.
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTime(final String timeString) {
        // Looked up on first use and cached; totalTimeView and currentTimeView are never reset,
        // unlike the seek bar and title view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(final String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setStatusTextView(final String statusText) {
        // The text is stored even when the view cannot be found, so it is still saved with the
        // instance state.
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Stops the blinking, once the current time view has been found, and leaves the current time
     * shown.
     */
    private void startBlinking() {
        // Does nothing until setCurrentTime has found the current time view.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * the player's state, then redraws the list if anything changed. The activity field must be
     * set before execute, since doInBackground reads the playlist and both services through it.
     * The loop checks isCancelled between items, so onStop's cancel stops it part-way.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio596094 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Read once per run, so a settings change takes effect at the next run.
                boolean allowCaching = CacheSettings.isCachingEnabled();
                boolean allowDownloads = CacheSettings.isQueueResumeEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(), and samePlaylist
                    // is false, so no item is treated as the one playing.
                    AudioItem currentItem = samePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cache = activity.audioCacheService.getCacheItem(url);
                                // A cache flag without its file, or with caching off, is cleared;
                                // a DOWNLOADED record without a flag gets one if its file exists,
                                // and is reset to NONE otherwise.
                                if (cache.cacheFlag) {
                                    // Clear the flag when the cached file is gone.
                                    if (!(allowCaching && activity.hasCachedFile(cache.fileName))) {
                                        activity.audioCacheService.setCacheFlag(url, false);
                                        result = true;
                                    }
                                } else if (cache.state == CacheState.DOWNLOADED) {
                                    if (allowCaching && activity.hasCachedFile(cache.fileName)) {
                                        activity.audioCacheService.setCacheFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheState state = cache.state;
                                // Queued downloads resume only when queue resume is enabled, and
                                // only for remote, non-live items; a record still marked PLAYING
                                // or STREAMING for a track that is not the one playing is set to
                                // STOPPED.
                                if ((allowDownloads) && (state == CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.url);
                                    }
                                } else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // Mirror the player's state on the current track.
                            if (samePlaylist && isCurrent) {
                                // The current track's record mirrors the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused; in any other state
                                // the record is left alone and not counted as a change.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(url, CacheState.PAUSED);
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the flag and DOWNLOADED checks run; the
                    // continue statements skip records that need no change, so result stays false
                    // for them.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cache = activity.audioCacheService.getCacheItem(url);
                                if (cache.cacheFlag) {
                                    if (allowCaching && activity.hasCachedFile(cache.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCacheFlag(url, false);
                                } else {
                                    if (cache.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCaching && activity.hasCachedFile(cache.fileName)) {
                                        activity.audioCacheService.setCacheFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            boolean needRefresh = Boolean.valueOf((Boolean) resultObject);
            // A cancelled run or a run with no changes leaves the list as it is; otherwise every
            // row is redrawn.
            if ((!isCancelled()) && (needRefresh)) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

}
