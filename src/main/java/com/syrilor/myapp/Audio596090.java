/*
 * Runs an audio playlist screen. It builds a Playlist from resource arrays or gets one from a
 * playlist manager service, shows it in a RecyclerView through PlaylistAdapter, and turns taps on
 * the controls, rows, options menu and context menu into intents for AudioService,
 * AudioCacheService and SetRingtoneService. onStart binds the two services and registers three
 * local broadcast receivers, and onStop undoes each of these, so the bindings and receivers exist
 * only between those two calls. Broadcasts from AudioService move the seek bar, times, title and
 * play/pause buttons, while manager broadcasts replace the playlist and pass it on to the bound
 * service. The playlist, the bound service reference and the pending autoplay fields are shared by
 * the lifecycle callbacks, the receivers and the menu handlers. A track info dialog is filled by
 * background metadata tasks whose results come back through showTrackInfo on the main thread.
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
import android.graphics.drawable.Drawable;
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
 * The activity is its own click listener for the playback control buttons and also the adapter's
 * row-click and row-context-menu listener. All user input therefore ends up in onClick,
 * onItemClick, onCreateItemContextMenu and onContextItemSelected, which share the playlist and the
 * bound service reference.
 */
public class Audio596090 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabledByDefault = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable passes it
     * this activity and a fixed key string and returns its answer unchanged.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Holds the toolbar background color once onToolbarSwatchReady reports a value other than -1;
     * the same color is then painted behind the music controls.
     */
    private int toolbarColor;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio596090_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Broadcast receiver for various information from the AudioService.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Receiver for the result of the SetRingtoneService.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * As with the other two receivers, null means not registered. onStart registers it only while
     * the field is null and onStop unregisters it and sets it back to null, so each start and stop
     * pair registers it exactly once.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Manager used to register receivers and send broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * AudioCacheService
     */
    private AudioCacheService audioCacheService;

    /**
     * Set to null when the cache service disconnects; no other code in this class assigns it.
     */
    private CacheStatusObserver cacheStatusTracker;

    /**
     * Becomes true only inside the cache connection callback, not when bindService is called.
     * onStart binds again while it is false, and onStop unbinds the cache service only while it is
     * true.
     */
    private boolean cacheServiceBound;

    /**
     * Task that updates the cache states.
     */
    private CacheStateUpdateTask cacheTask;

    /**
     * Current track info view. Only used for resolving subviews such as title text.
     */
    private View trackInfoView;

    /**
     * Current track info scroll position.
     */
    int trackInfoScrollY;

    /**
     * Currently displayed track info content.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;

    /**
     * An AudioItem for which track metadata is being fetched.
     */
    AudioItem pendingTrackItem;

    /**
     * Task for fetching track metadata. Saved for orientation changes.
     */
    MetadataTask pendingInfoTask;

    /**
     * Last unusable HTML received while fetching track info.
     */
    volatile String lastBadHtml;

    /**
     * True if the playlist can be expanded by the playlist manager.
     */
    private boolean playlistExpandable;

    /**
     * If true, start playing the first track once the service is connected.
     */
    private boolean autoPlayPending;

    // Display rotation at creation time
    private int lastRotation = -1;

    // set from the intent that started this activity
    private int pendingAutoPlayIndex = -1;

    // Set while the activity is retaining its configuration
    private boolean retainingConfig;

    /**
     * Set in onCreate before any other use. The receivers, playTrackAt and several click and menu
     * handlers call getAdapter() on it without a null check, so they rely on onCreate having run
     * first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the options menu keeps its refresh entry; showRefreshItem and
     * hideRefreshItem swap an indeterminate progress view in and out of this item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a request to show the refresh progress that came before the options menu existed.
     * onCreateOptionsMenu applies it, and it survives recreation through the saved instance state.
     */
    private boolean startProgressWhenReady;

    /**
     * Read in onCreateOptionsMenu to decide whether the refresh entry is kept or removed; it is
     * set true whenever the playlist turns out to be expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is shown.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown by the list. It stays null until built in onCreate or received from the
     * playlist manager. onServiceConnected may replace it with the service's own instance when the
     * two are the same list, after which the activity and the service hold one object and share
     * its current index.
     */
    private Playlist playlist;

    /**
     * Obtained from the binder in onServiceConnected and set to null in onDestroy. Most callers
     * test it for null because the connection may not have arrived yet; disconnection alone does
     * not clear it.
     */
    private AudioService audioService;

    /**
     * Set true on connection and false on disconnection or in onStop. Together with bindPending it
     * decides whether onStart binds again and whether onStop unbinds.
     */
    private boolean serviceBound;

    /**
     * The first four flags gate both the entries added in onCreateItemContextMenu and the matching
     * branches in onContextItemSelected. shareActionEnabled instead chooses between showing share
     * as a toolbar icon and removing it from the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // So the service can notify the activity to update its UI
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Local broadcasts are delivered on the main thread, so the views can be touched directly
         * here. The actions handled are the five added to the filter in onStart.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Ignore broadcasts unless this playlist is the one being played
            if (!isPlayingPlaylist()) {
                return;
            }

            // The state token must be the exact name of a PlaybackState constant: valueOf throws
            // IllegalArgumentException for any other text and NullPointerException when the extra
            // is absent.
            if ("com.syrilor.myapp.broadcast.STATE_CHANGED".equals(action)) {
                String stateToken = intent.getStringExtra("com.syrilor.myapp.extra.STATE");
                intent.getIntExtra("com.syrilor.myapp.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateToken);
                switch (state) {
                    // Preparing asks for the pause button, though updatePlayPauseButtons still
                    // requires this playlist to be the one playing. It also resets the seek bar
                    // and the time label to zero before the new track reports a position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // onStop nulls seekBar; unlike the other branches, this one looks the view
                        // up again so the reset to zero is not skipped.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is cleared unless it shows no_track. The service's error
                        // message comes after the stop, so it stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing goes through updatePlaybackUi, which reads the duration and position
                    // straight from the service and starts the one-second progress loop instead of
                    // waiting for position broadcasts.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused starts blinking the current time; Preparing, Stopped and Playing each
                    // call stopBlinking, which leaves the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }

                // Update list items in any case
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Relies on recyclerView having been set in onCreate. Rebinding every row lets
                // rows that show the service's state redraw after any state change.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.syrilor.myapp.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied to the seek bar as is, in the same units as the maximum
                // taken from getDuration, and TimeFormatter turns it into the label text. Nothing
                // happens while the seek bar reference is null.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.syrilor.myapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }

            } else if ("com.syrilor.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text falls back to the no_track string. Example: with the
                // service stopped and the title still showing an earlier track name, a non-empty
                // text is replaced by an empty one; if the title already reads no_track, the new
                // text is shown as sent.
                String nowPlayingText = intent.getStringExtra("com.syrilor.myapp.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // A stopped player shows no stale track name: the text is blanked
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.syrilor.myapp.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.syrilor.myapp.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place; any other message replaces it
                // and is also kept in statusText.
                String message = intent.getStringExtra("com.syrilor.myapp.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // So the activity can access the AudioService
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The binder must be a ServiceBinder or the cast throws. The value read from serviceRef is
        // checked for null below before the playlist hand-over, yet serviceBound is set true
        // either way.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed before the playlist is handed over, so isPlayingPlaylist
            // here compares against whatever list the service already held.
            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        // Keep the current time blinking
                        blinkController.start();
                    }
                }
            }

            // Three outcomes: a missing or empty service playlist receives this one; an equal one
            // by isSameAs is adopted so the activity and the service share a single object; a
            // different playlist is left alone, although a pending autoplay below still switches
            // the service through playTrackAt.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // The playlist is not loaded in the service, or it's empty
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSameAs(currentPlaylist)) {
                    // The playlist in the service is already usable
                    playlist = currentPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }

                }
                // An explicit track index from the starting intent wins over the plain autoplay
                // flag. Both are cleared after use, so a later reconnection does not start
                // playback a second time.
                if (pendingAutoPlayIndex >= 0) {
                    // Handle pending autoplay request if present
                    playTrackAt(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    // Start playing first track
                    playTrackAt(0);
                    autoPlayPending = false;
                }

            }

            // The icons are refreshed last because getShuffleMode and getRepeatMode may fall back
            // to the playlist or the service that were only settled above.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference is kept until onDestroy, so
            // code that tests it for null still sees the old object.
            serviceBound = false;
        }
    };

    // So the activity can access the AudioCacheService
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder cast mirrors the audio connection. The current cache file is chosen
            // before mergeCache is called with this screen's own file name; both names are fixed
            // strings.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio596090_cache.dat");
        }

        // Disconnection clears the bound flag and the status tracker but leaves audioCacheService
        // set, so the null checks on it elsewhere still pass afterwards.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheStatusTracker = null;
        }
    };

    /**
     * -1 means not yet resolved. onCreate fills it from AppIdentity.getAppNameResId, and the share
     * handlers pass it to AppIdentity.getAppName to build the fallback share text.
     */
    int colorScheme = -1;

    // Used when accepting permissions at executing a context menu item
    private int pendingRequestCode = -1, pendingPermissionCode = -1;

    /**
     * Replaced from PodcastPreferences at every onStart, so a change made while the screen was
     * stopped takes effect on return.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    // Toast that is used to display brief messages
    private Toast toast = null;

    /**
     * Order matters: the music controls are inflated before the buttons are looked up, the list is
     * set up before any playlist is built because refreshPlaylistView needs recyclerView, and the
     * saved state is read before the load age is chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio596090_activity_title);

        // Without the stub no controls are inflated, and each button below is wired only if it is
        // found in the main layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated view keep the id from its own layout rather than one
            // assigned by the stub.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that changes to its items do not change its own size, so it can
        // avoid measuring itself again when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1, so on a fresh instance this always resolves it.
        if (colorScheme == -1) {
            colorScheme = AppIdentity.getAppNameResId(this);
        }

        // True if the track info dialog was shown or being fetched when the state was saved
        boolean restoringTrackInfo;
        // The keys must match those written in onSaveInstanceState, including the spelling of
        // LastBad7Html. A saved pending item counts as restoring track info even when the dialog
        // flag was false, because a fetch was still running when the state was saved.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // statusText is read from the bundle and then passed to setTrackTitle, which writes it
            // back and shows it, so the title from before the recreation reappears.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // If the option menu has not yet been created, remember the visibility of
            // the indeterminate progress setting at the time the orientation changed, and
            // apply it in onCreateOptionsMenu().
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // These three flags come from the bundle here; that is why the loading branch further
            // down recomputes them only when no saved state exists.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Read at the first start only: a screen made again from its saved state has
        // handled it already.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. A value of 0 or more is played once, by
            // onServiceConnected or refreshPlaylistView, whichever can act first.
            pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared at each creation; onServiceConnected and refreshPlaylistView both read it before
        // deciding to start the first track.
        autoPlayPending = false;

        // While the manager is still loading from an earlier request, no new playlist is built or
        // requested; the list is left to the manager's broadcasts.
        if (!Audio596090_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio596090_track_types, R.array.Audio596090_track_files);

            // An expandable list is loaded from its saved file, or expanded from resources when
            // the manager answers PLAYLIST_NOT_LOADED. A plain one is built right away from the
            // four resource arrays. Example: a fresh start passes 86400000 ms, while a recreation
            // with the track info dialog open passes 0.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Unless track info is being restored, reload the saved playlist
                // if it is no older than 24 hours
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo
                        ? 86400000L : 0L);
            } else {
                // No need to load from disk

                Playlist.PlaylistBuilder builder
                        = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same id, so a built list and an expanded one carry the
                // same identifier.
                builder.id = "Audio596090/playlist_0";
                builder = builder.addTracks(this,
                        R.array.Audio596090_track_files,
                        R.array.Audio596090_track_titles,
                        R.array.Audio596090_track_descriptions,
                        R.array.Audio596090_track_types);

                // The shuffle and repeat modes come from the stored preferences, so the new list
                // starts in the mode last chosen.
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                // Refresh the view
                refreshPlaylistView();
            }
        } else {
            // With saved state the flags already came from the bundle; without it they are
            // computed here because the non-loading branch above did not run.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio596090_track_types, R.array.Audio596090_track_files);
            }
            // Shows the refresh progress now, or defers it through startProgressWhenReady when the
            // options menu does not exist yet.
            if (Audio596090_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display may be null, which leaves lastRotation at -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set the theme/styling
        applyColorTheme(-1);
    }

    /**
     * Initial tint values until applyColorTheme replaces them. In applyColorTheme, normalIconColor
     * tints the play, pause, previous and next buttons and the texts, and accentIconColor tints
     * the shuffle and repeat indicators.
     */
    private int normalIconColor = -536870913;
    private int accentIconColor = -536870913;

    /**
     * A color of -1 asks for the icon color of the toolbar theme; any other value is used as
     * given. If the theme attribute resolves to 0 while -1 is passed, normalIconColor keeps its
     * previous value. The accent starts equal to the normal color and is replaced only when the
     * toolbar theme exists, with the normal color as its fallback.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int tbThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (tbThemeResId != 0) {
                normalIconColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, tbThemeResId));
            }
        } else {
            normalIconColor = color;
        }

        // If the accent color has been set in a custom theme, use it.
        // The default accent will be the same as the normal icon color.
        accentIconColor = normalIconColor;
        int tbThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (tbThemeResId != 0) {
            accentIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, tbThemeResId),
                    normalIconColor);
        }

        // Each view is tinted only if present, so a layout without some of these controls leaves
        // the rest tinted normally.
        ImageView img;

        img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(normalIconColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(normalIconColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(normalIconColor);
        }
    }

    /**
     * A bgColor of -1 leaves the backgrounds unchanged and only recolors. The icon color is passed
     * straight on, so -1 there makes applyColorTheme fall back to the theme's icon color.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int normalIconColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout playbackButtons = (LinearLayout) findViewById(R.id.music_controls);
            if (playbackButtons != null) {
                playbackButtons.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(normalIconColor);
    }

    /**
     * Lower-cases the word and appends the suffix, giving audio_event.
     */
    private static String getEventPrefix() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * The AudioService is bound with an intent carrying the START action and no track index.
     * bindPending stops a second bindService while the first connection is still on its way, since
     * serviceBound turns true only in the callback.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;

            // Start the service without a particular item to play
            Intent intent
                    = new Intent("com.syrilor.myapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.syrilor.myapp.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too, so its connection can choose the cache files.
        if (!cacheServiceBound) {
            // Binds each time the cache connection has not come up yet; the flag is set only in
            // onServiceConnected.
            bindService(new Intent("com.syrilor.myapp.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Every filter also carries CATEGORY_DEFAULT; a broadcast is matched only if each of its
        // categories is listed in the filter, and one with no categories still matches.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter("com.syrilor.myapp.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.syrilor.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.syrilor.myapp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.syrilor.myapp.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.syrilor.myapp.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.syrilor.myapp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.syrilor.myapp.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.syrilor.myapp.Audio596090.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.syrilor.myapp.Audio596090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.syrilor.myapp.Audio596090.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.syrilor.myapp.Audio596090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.syrilor.myapp.Audio596090.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the controls in line at once; before the service connects this shows the disabled
        // seek bar, zero times and the no_track title.
        updatePlaybackUi();
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status expands again from
     * resources, SAVED reloads the file with the 24-hour limit, and any other status leaves the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio596090_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

        // The list position and playback details are written on every pause, before the screen can
        // be stopped or destroyed.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Mirrors onStart in reverse: the playlist is saved unless a save is running, the cache task
     * is cancelled, both services are unbound, the receivers are unregistered and cached view
     * references are dropped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio596090_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding that was asked for is undone too, even if it has not connected yet.
        if (serviceBound || bindPending) {
            // Both flags are reset so the next onStart binds again from scratch.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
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

        // The title view and seek bar are looked up again on next use; timeCurrentView and
        // timeTotalView are kept. The null seekBar also ends the progressUpdater loop at its next
        // tick.
        trackTitleView = null;
        seekBar = null;

        // Removes the progress view and any deferred request to show it, so a restarted screen
        // does not show stale refresh progress.
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // Cancelling the metadata task keeps AsyncTask from running its completion step
        // afterwards, and the pending item is dropped with it.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        // The blinking would otherwise go on, and keep this screen, after it is gone.
        blinkController.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is kept across a configuration change; onPause resets the flag
        // to false.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is running; onCreate treats its presence as
        // a track info restore and then loads the playlist with a maximum age of 0.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so true is returned; from that
     * level on the system is asked on each call.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Fires an Intent to populate a list of audio tracks
     */
    private void expandPlaylist() {
        final Intent expandIntent
                = new Intent("com.syrilor.myapp.Audio596090.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio596090_PlaylistManager.class);

        // An empty playlist with the fixed id and the current modes is stored through
        // setLoadedPlaylist before the manager is started. PlaylistManagerReceiver later takes the
        // filled list back through getLoadedPlaylist when PLAYLIST_EXPANDED arrives.
        Playlist.PlaylistBuilder builder
                = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio596090/playlist_0";

        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        final Playlist playlist = builder.build();
        Audio596090_PlaylistManager.setLoadedPlaylist(playlist);

        // The manager receives resource ids, not the values, and is asked to save the result under
        // the same file name that loadPlaylist and savePlaylist use.
        expandIntent.putExtra("com.syrilor.myapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio596090_track_files);
        expandIntent.putExtra("com.syrilor.myapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio596090_track_titles);
        expandIntent.putExtra("com.syrilor.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio596090_track_descriptions);
        expandIntent.putExtra("com.syrilor.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio596090_track_types);
        expandIntent.putExtra("com.syrilor.myapp.PlaylistManager.extra.FILENAME", "Audio596090_playlist.json");
        expandIntent.putExtra("com.syrilor.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // The progress stays until PLAYLIST_EXPANDED arrives or an ERROR broadcast carries
        // ERROR_EXPANDING, or until onStop hides it.
        showRefreshItem();
    }

    /**
     * Binds the playlist to the list and starts a pending autoplay if the service is idle.
     */
    private void refreshPlaylistView() {
        // Before onCreate has set up the list there is nothing to bind, and the pending autoplay
        // values are left untouched.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as its click and context-menu listener;
        // later calls only hand it the new playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio596090);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the reading position if applicable
        restoreListPosition();

        // Without a playlist or a service, the pending autoplay values stay set for
        // onServiceConnected to use.
        if (playlist == null || audioService == null) {
            return;
        }

        // Autoplay happens only when the service is stopped, or paused on a different list.
        // Example: a service paused on this same list keeps its paused track, yet
        // pendingAutoPlayIndex is still reset to -1 so the request is not retried.
        if (pendingAutoPlayIndex >= 0) {
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean isSameList = playlist.isSameAs(currentPlaylist);
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isSameList)) {
                playTrackAt(pendingAutoPlayIndex);
            }
            pendingAutoPlayIndex = -1;

        } else if (autoPlayPending) {
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean isSameList = playlist.isSameAs(currentPlaylist);
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isSameList)) {
                playTrackAt(0);
            }
        }
        // The flag is cleared whether or not anything was played.
        autoPlayPending = false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for a row no longer bound to the adapter,
        // are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * The playlist's current index is moved first, even if the adapter has no item at that
     * position or the service has not connected yet.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        // The service receives this playlist every time, replacing any other screen's list, and
        // autoplay is turned off because the play intent names the track.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        // The action name comes from the service and the track index travels as an extra. Starting
        // the service as well as binding it keeps it running after this screen unbinds.
        Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("com.syrilor.myapp.extra.TRACK_INDEX", position);

        startService(intent);

        // Makes setTrackTitle look the title view up again.
        trackTitleView = null;

        // When not bound, the same intent is used to bind, and the connection callback refreshes
        // the controls; otherwise they are refreshed at once.
        if (!serviceBound) {
            bindPending = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * A named file that any code opening the same name shares, unlike getPreferences, which is
     * private to this activity class and holds the list position and playback details.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.syrilor.myapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode goes to the service, the playlist, the icon and the preferences in that order.
     * commit writes the preference before returning, and a non-empty message is shown as a toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Choosing shuffle shuffles the activity's list on every call, even if it was already in
        // shuffle mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only if its order now differs from the activity's
                // list, or if the activity has no list at all.
                if (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true) {
                    currentPlaylist.shuffle();
                }
            }
        }


        updateShuffleIcon(mode);

        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. Because loadRepeatMode supplies OFF as the default, the
        // fallbacks to the playlist, the service and finally OFF are reached only when getPrefs
        // returns null.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the stored value with SEQUENTIAL as its default, then the
        // playlist, the service and SEQUENTIAL, which are used only when getPrefs returns null.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences preferences = getPrefs();
        String repeatModeString = null;
        if (preferences != null) {
            repeatModeString = preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            // A stored string that is not a RepeatMode constant name makes valueOf throw
            // IllegalArgumentException.
            return Playlist.RepeatMode.valueOf(repeatModeString);

        }

        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences preferences = getPrefs();
        String modeString = null;
        if (preferences != null) {
            modeString = preferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeString);
        }
        return null;
    }

    private void restoreListPosition() {
        // Reads the index written by savePlaybackState, starting at 0 when none was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully on screen,
            // for example with an empty list, and that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is forced into the toolbar with a fixed icon; otherwise it is
        // removed from the menu.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for expandable playlists. Its reference is kept so
        // showRefreshItem can swap in the progress view, and a request deferred before the menu
        // existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        int i;

        // The shuffle mode controls whether to use a randomized list; the repeat mode controls
        // the end-of-list behavior

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            // The submenu entry that matches the current mode is checked: SEQUENTIAL maps to off
            // and any other mode to on.
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                MenuItem subItem = sub.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                // OFF is the starting value in case the mode matches none of the three cases.
                i = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        i = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subItem = sub.findItem(i);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            // The list position is saved before the manager is asked to expand the playlist again,
            // so it can be restored once the new list is shown.
            case R.id.refresh:
                // Save the reading position and load the Intent
                savePlaybackState();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                isHandled = true;
                break;

            // Repeat changes need a playlist; without one isHandled stays false and the item goes
            // on to super.onOptionsItemSelected.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;

            // Shuffle changes are applied, but isHandled stays false, so
            // super.onOptionsItemSelected still receives these items.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;

            case R.id.share:
                String trackText = "";
                // With a current track in the service, the text comes from the now-playing text
                // and, for a remote item, its url. Example: now-playing text Song with a remote
                // url u gives the listening_to string formatted with Song, then a space and u.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null && itemTitle.length() > 0
                            && !itemTitle.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, itemTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.url;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Otherwise the playlist's selected item is formatted by buildShareText,
                    // provided an item is selected.
                    trackText = buildShareText(playlist.getCurrentItem());
                }

                // An empty text falls back to the listening_to string filled with the app name.
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to,
                            AppIdentity.getAppName(this, colorScheme));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                isHandled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
                break;
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    // True if the service is playing from this activity's playlist
    private boolean isPlayingPlaylist() {
        // False when either the service or the playlist is null; otherwise the result of isSameAs
        // against the service's current list.
        if (audioService != null) {
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (playlist.isSameAs(currentPlaylist)) {
                    return true;
                }
            }
        }
        return false;
    }

    // The item ID of each context menu entry is the track's index in the list;
    // the group ID selects the action in onContextItemSelected().
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // A missing playlist or a position outside it leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        // The track info entry is offered only when the item exists; without an item the generic
        // header is used.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled) {
            // The ringtone entry is hidden on devices without telephony, matching the check in
            // setAsSound.
            if (isPhoneSupported()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder
                = new android.support.v7.app.AlertDialog.Builder(this);
        // Both buttons share one listener, which tells them apart by its which argument; the
        // cancel listener covers dismissal by the back key.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position was stored as the item id when the menu was built; -1 means this is not
        // one of those entries.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) { // Group IDs for context menu items
            case 1:
                if (ringtoneMenuEnabled) {
                    // Groups 1 to 3 first need permission to write system settings. Without it the
                    // choice is parked in the pending fields and resumed from onActivityResult;
                    // with it handleExportChoice moves on to the storage permission.
                    if (!canWriteSettings()) {
                        requestWriteSettings(1, position);
                    } else {
                        handleExportChoice(1, position);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(2, position);
                    } else {
                        handleExportChoice(2, position);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(3, position);
                    } else {
                        handleExportChoice(3, position);
                    }
                }
                break;

            case 4:
                // Share Track menu item
                if (shareMenuEnabled) {
                    // The share intent is built from the row's own item. A null item or a null
                    // playlist shows an error toast and no intent is sent.
                    Intent shareIntent = null;

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String trackText = buildShareText(audioItem);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to,
                                        AppIdentity.getAppName(
                                                this, colorScheme));
                            }

                            shareIntent = new Intent(
                                    android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Group 6 stores the item and shows the progress dialog; onPrepareDialog for id 3 then
            // starts the metadata fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Queues a download of a remote, non-live item and plays it once done: the play intent
            // is wrapped in a PendingIntent for the cache service, together with a second
            // PendingIntent that loads the saved playlist file.
            case 11: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Request codes come from IdGenerator because PendingIntents whose intents
                        // differ only in extras are otherwise treated as the same one by the
                        // system.
                        int requestCode = IdGenerator.nextId();

                        Intent intent = null;

                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        intent = new Intent(
                                "com.syrilor.myapp.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.syrilor.myapp.extra.TRACK_INDEX", position);
                        intent.putExtra("com.syrilor.myapp.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.syrilor.myapp.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.syrilor.myapp.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio596090_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.syrilor.myapp.extra.TITLE", title);
                        }

                        // Lets the service reload the playlist when it is started from the cache
                        Intent playlistIntent
                                = Audio596090_PlaylistManager.createLoadIntent(
                                this, "Audio596090_playlist.json");

                        PendingIntent playlistPendingIntent
                                = PendingIntent.getService(this,
                                IdGenerator.nextId(),
                                playlistIntent, 0);

                        intent.putExtra("com.syrilor.myapp.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

                        final PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, intent, 0);

                        if (pendingIntent != null) {

                            // With the cache service bound the request is made directly; otherwise
                            // the service is started with a DOWNLOAD intent carrying the url, the
                            // autoplay flag and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.url,
                                        false, true, pendingIntent);

                            } else {
                                Intent cacheServiceIntent =
                                        new Intent("com.syrilor.myapp.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.syrilor.myapp.extra.FROM_URI", audioItem.url);
                                cacheServiceIntent.putExtra("com.syrilor.myapp.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.syrilor.myapp.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(cacheServiceIntent);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Follows the same download path as group 11 but without autoplay and without a play
            // intent.
            case 12: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.url);

                        } else {
                            Intent cacheServiceIntent =
                                    new Intent("com.syrilor.myapp.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.syrilor.myapp.extra.FROM_URI", audioItem.url);
                            cacheServiceIntent.putExtra("com.syrilor.myapp.extra.AUTOPLAY", false);

                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Don't bother starting the service to shut something down.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the row through playTrackAt.
            case 14: {
                playTrackAt(position);

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }

            case 15: {
                playTrackAt(position);

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }

            // Pausing here and stopping in group 17 act only when the row is the current track of
            // the list the service is playing.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent svcIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent svcIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                break;
            }

            // Rewinds a track to 0. For the service's current track it seeks the player too; for
            // any other row it only resets the cached position, which needs the cache service. The
            // rows are redrawn only when something was reset.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean takeAction = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getTrackKey(position), 0);
                        }
                        takeAction = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getTrackKey(position), 0);
                        takeAction = true;
                    }
                    if (takeAction) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                // Delete from cache
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes directly when the cache service is bound; otherwise a DELETE
                        // intent starts it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);

                        } else {
                            Intent cacheServiceIntent =
                                    new Intent("com.syrilor.myapp.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.syrilor.myapp.extra.FROM_URI", audioItem.url);

                            startService(cacheServiceIntent);
                        }

                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its checks let nothing happen.
        return true;
    }

    /**
     * A null TelephonyManager counts as supported; false is returned only when the manager exists
     * and reports PHONE_TYPE_NONE.
     */
    private boolean isPhoneSupported() {
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    private void requestWriteSettings(int requestCodeValue, int id) {
        // The group and row position are parked because the dialog and the settings screen finish
        // later; pendingPermissionCode holds the row position.
        pendingRequestCode = requestCodeValue;
        pendingPermissionCode = id;

        DialogInterface.OnClickListener onClickListener
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent
                                = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package so the system opens the
                        // write-settings screen for it; request code 50 is matched in
                        // onActivityResult.
                        Uri uri = Uri.parse("package:com.syrilor.myapp");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;

                    // A negative answer, or any other button value, drops the parked choice.
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                }

            }
        };

        // Dismissal by the back key also drops the parked choice, so a later result cannot act on
        // it.
        DialogInterface.OnCancelListener onCancelListener
                = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {

            // The result code is not used; the permission is checked again, which covers a user
            // who enabled it and returned with the back key. The parked choice resumes only when
            // both pending fields are set.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1) {
                    if (pendingPermissionCode != -1) {
                        handleExportChoice(pendingRequestCode, pendingPermissionCode);
                    }
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The choice is recorded again because the rationale dialog and onRequestPermissionsResult
     * read it later. The group number doubles as the permission request code, so
     * onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and alarm.
     */
    private void handleExportChoice(int requestCodeValue, int id) {
        pendingRequestCode = requestCodeValue;
        pendingPermissionCode = id;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, the user is asked first, and the
            // request is made only after OK, using the parked group as its request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why the permission is needed before requesting it.

                DialogInterface.OnClickListener onClickListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The listener runs later, so it reads the parked group from the
                                // field instead of the method argument.
                                ActivityCompat.requestPermissions(Audio596090.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                        }

                    }
                };

                DialogInterface.OnCancelListener onCancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCodeValue);
                // Result handled in onRequestPermissionsResult()
            }
        } else {
            // The permission has been granted. You can continue with the relevant operation.
            switch (requestCodeValue) {
                // With storage access granted the sound is set right away and the pending fields
                // are cleared; a group outside 1 to 3 does nothing.
                case 1:
                    setAsSound(id, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(id, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case 1: {
                // An empty grantResults, which arrives when the request is interrupted, sets
                // nothing. The pending fields are cleared afterwards for every request code,
                // including those passed to super.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
            }

        }

        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    /**
     * True if the given value differs from the last unusable HTML.
     */
    private boolean isNewBadHtml(String html) {
        // Null never counts as new; any other value that differs from lastBadHtml does, including
        // the first one while lastBadHtml is still null.
        return (html != null && !html.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater inflater;
        android.support.v7.app.AlertDialog.Builder builder;
        switch (id) {
            // The dialog's content view is kept in trackInfoView so onPrepareDialog can fill it
            // and onSaveInstanceState can read its scroll offset.
            case 2:
                inflater = LayoutInflater.from(this);
                int resId = R.layout.audio_track_info;

                trackInfoView = inflater.inflate(resId, null);
                builder = new android.support.v7.app.AlertDialog.Builder(
                        this);
                dialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancelling clears showingTrackInfo, so a
                                // later recreation does not reopen the dialog.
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

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // creates a new one; a cancel with no task running leaves the fields as they are.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The user cancelled fetching the track info.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;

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
        AudioItem audioItem;
        switch (id) {
            case 2: // track info
                // Nothing is filled unless showTrackInfo has set the flag and the view exists; the
                // dialog framework calls this method on each show.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                // An empty title shows track_has_no_title. The artist, album, year, stream status
                // and description sections below each hide their heading, divider and text
                // together when their value is null or empty.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView
                        = (View) trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView
                        = (View) trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView
                        = (View) trackInfoView.findViewById(R.id.album_heading);
                View albumLineView
                        = (View) trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView
                        = (View) trackInfoView.findViewById(R.id.year_heading);
                View yearLineView
                        = (View) trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView
                        = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView
                        = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView
                        = (View) trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView
                        = (View) trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description has been
                            // laid out, when the saved offset can be reached. It is restored only
                            // in this branch, when a description exists.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });

                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3: // Get track info.
                audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Non-live items read tags from the file itself: bundled assets through an
                    // asset file descriptor, anything else through a remote task given the url.
                    if (!audioItem.type.isLiveStream()) {
                        pendingTrackItem = audioItem;
                        TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);

                        // Check for local resources and read metadata from them.
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            pendingInfoTask = assetTask;
                            try {
                                String assetName = audioItem.url;
                                // A non-empty playlist folder is prefixed to the asset name.
                                // Example: folder music and url a.mp3 open music/a.mp3.
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    assetName = playlistFolder + "/" + assetName;
                                }

                                // openFd throws IOException for an absent asset and for one stored
                                // compressed; the catch clears the pending fetch and posts an
                                // error runnable for the item.
                                final AssetFileDescriptor fd = getAssets().openFd(assetName);

                                // execute runs the reading step on a worker thread, keeping file
                                // access off the main thread.
                                assetTask.execute(new AssetFileDescriptor[]{fd});

                            } catch (final IOException e) {
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingTrackItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new PendingErrorRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // The task is kept in pendingInfoTask so cancelling the progress
                            // dialog or destroying the screen can stop it.
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                            pendingInfoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.url});
                        }

                    } else {
                        // A live stream whose url equals the last unusable HTML skips the network
                        // and is shown without stream metadata; any other url starts an HTTP
                        // metadata task.
                        if (!isNewBadHtml(audioItem.url)) {
                            // The last bad HTML came from this item, so show it without stream metadata.
                            showTrackInfo(audioItem, LoadedPlaylist.empty());

                        } else {
                            pendingTrackItem = audioItem;

                            RemoteMetadataCallback callback
                                    = new RemoteMetadataCallback(this, audioItem);
                            HttpMetadataTask task = new HttpMetadataTask(callback);
                            pendingInfoTask = task;
                            task.execute(new String[]{audioItem.url});
                        }
                    }

                } else {
                    // With no pending item the dialog is dismissed through a posted runnable,
                    // which runs after the current show has finished.
                    if (mainHandler != null) {
                        mainHandler.post(new DismissDialogRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Fills in the track info fields and shows the track info dialog on the main thread.
     */
    void showTrackInfo(AudioItem audioItem, LoadedPlaylist metadata) {
        // May be called from a task callback: the pending fields are cleared at once, and all view
        // work is posted to mainHandler so it runs on the main thread.
        pendingInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                                 @Override
                                 public void run() {
                                     // The progress dialog is removed before the info dialog is
                                     // shown, so the two never overlap.
                                     removeDialog(3);

                                     String newLine = System.getProperty("line.separator");

                                     // Title
                                     {
                                         // The empty value is compared by identity, and null is
                                         // handled the same way. Example: item title Radio with
                                         // song title Hit gives Radio, two line separators, then
                                         // Hit.
                                         if (metadata == LoadedPlaylist.empty()
                                                 || metadata == null) {

                                             trackInfoTitle = audioItem.title;

                                         } else {
                                             if (metadata.getSongTitle().length() > 0) {
                                                 trackInfoTitle = audioItem.title
                                                         + newLine + newLine
                                                         + metadata.getSongTitle();
                                             } else {
                                                 trackInfoTitle = audioItem.title;
                                             }
                                         }
                                     }

                                     // Shoutcast metadata
                                     {
                                         if (metadata == LoadedPlaylist.empty()
                                                 || metadata == null) {
                                             trackInfoShoutcast = "";

                                         } else {
                                             // A streamStatus other than 0 reads as online. Lines
                                             // for current and unique listeners, peak, maximum and
                                             // bitrate follow, joined by the platform line
                                             // separator.
                                             StringBuilder builder = new StringBuilder(
                                                     getString(metadata.streamStatus != 0
                                                             ? R.string.metadata_status_online
                                                             : R.string.metadata_status_offline));
                                             builder.append(newLine);

                                             builder.append(getString(R.string.metadata_current_listeners,
                                                     metadata.currentListeners, metadata.uniqueListeners));
                                             builder.append(newLine);

                                             builder.append(getString(R.string.metadata_peak_listeners,
                                                     metadata.peakListeners));
                                             builder.append(newLine);

                                             builder.append(getString(R.string.metadata_max_listeners,
                                                     metadata.maxListeners));
                                             builder.append(newLine);

                                             builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                                             trackInfoShoutcast = builder.toString();
                                         }
                                     }

                                     // Artist, album and year are blanked and the description
                                     // comes from the item, so nothing from an earlier track
                                     // remains; the scroll restarts at the top.
                                     trackInfoArtist = "";
                                     trackInfoAlbum = "";
                                     trackInfoYear = "";
                                     trackInfoDescription = audioItem.description;
                                     trackInfoScrollY = 0;

                                     // The flag must be set before showDialog(2), because
                                     // onPrepareDialog returns without filling the view while it
                                     // is false.
                                     showingTrackInfo = true;

                                     showDialog(2);

                                     isNewBadHtml(audioItem.url);
                                 }
                             }
            );
        }
    }

    // Steps called by the track-info callback classes; each repeats statements of the inline path.
    static void resetTrackInfo(Audio596090 activity) {
        // Old track info is cleared before the fields are filled, so nothing stale is left.
        activity.trackInfoTitle = ""; activity.trackInfoArtist = ""; activity.trackInfoAlbum = "";
        activity.trackInfoYear = ""; activity.trackInfoShoutcast = ""; activity.trackInfoDescription = "";
    }
    static void resetTrackInfoScroll(Audio596090 activity) {
        activity.trackInfoScrollY = 0;
    }
    static void clearTrackInfoLoading(Audio596090 activity) {
        // The fetch is over: the task and the pending item are dropped.
        activity.pendingInfoTask = null;
        activity.pendingTrackItem = null;
    }

    // True if the cached file for the given name exists
    private boolean cacheFileExists(String fileName) {
        // False while the cache service is unbound or the name is null or empty; otherwise checks
        // whether a file exists at the local path the service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Only MEDIA_MOUNTED counts; storage mounted read-only gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * Checks run in order: storage, playlist, valid index, live stream, then a ringtone on a
     * device without telephony; each failure ends in a toast. On success SetRingtoneService
     * receives the item, the playlist folder and the type, and answers with broadcasts to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int itemId, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(soundType)),
                    Toast.LENGTH_LONG).show();

        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemId)) {
                item = playlist.getItem(itemId);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getTypeName(soundType)),
                            Toast.LENGTH_LONG).show();

                } else if (!isPhoneSupported()
                        && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();

                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.syrilor.myapp.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.syrilor.myapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.syrilor.myapp.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                // Callers pass only the three RingtoneManager types, so any other value is
                // rejected here.
                throw new IllegalArgumentException(
                        "Invalid type: " + soundType);
        }

    }

    /**
     * Example: title Song with artist A, no album and year 1999 gives Song (A, 1999); a remote
     * item then adds a space and its url. Without a title the url alone is used, and a null item
     * or a null or empty url gives an empty string.
     */
    private String buildShareText(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.url;
                }
            } else {
                trackTitle = audioItem.url;
                if (trackTitle == null || trackTitle.length() <= 0) {
                    trackTitle = "";
                } else {
                    trackTitle = audioItem.url;
                }
            }
        }

        // An empty text stays empty, so the callers share the app's name instead.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands the service this playlist and its current index, or 0 when there is no
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.syrilor.myapp.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.syrilor.myapp.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventPrefix();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // While the service plays this list, previous and next go to the service; otherwise
            // only the list's own current index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, taking the stored mode as
            // the current one, and announces the new mode in a toast.
            Playlist.ShuffleMode newMode;
            String message = null;

            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                message
                        = getString(R.string.audio_shuffle_is_off);
            }

            applyShuffleMode(newMode, message);

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode newMode;
            String message = null;

            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; any other value
            // changes nothing.
            switch (getRepeatMode()) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    message
                            = getString(R.string.repeating_current_song);
                    break;

                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    message
                            = getString(R.string.repeating_all_songs);
                    break;

                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    message
                            = getString(R.string.repeat_is_off);
                    break;

                default:
                    return;
            }

            applyRepeatMode(newMode, message);
        }
    }

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkController
            = new BlinkTimer(new Runnable() {
        // Each tick shows the time when blinkVisible is true and hides it otherwise, then flips
        // the flag; nothing happens before the time view has been looked up.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void showRefreshItem() {
        // Before the menu exists the request is only recorded, and onCreateOptionsMenu applies it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        // No need to handle it when ready as it's hidden
        startProgressWhenReady = false;
    }

    /**
     * Set when bindService is called and cleared only in onStop, so it stays true after the
     * connection arrives.
     */
    private boolean bindPending = false;

    /**
     * Looked up again at the start of each updatePlaybackUi call and set to null in onStop.
     */
    private SeekBar seekBar;

    /**
     * When the service is playing this list, the seek bar is enabled and set from the service's
     * duration and position; otherwise everything is reset to zero and no_track.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasCurrentTrack()) {
                // Handle the situation when the current track is already playing
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when none is shown yet or it still
                // reads no_track, so an error message or a broadcast's text is not overwritten.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 from the service means no position is known and shows 0:00.
                int seekPos = audioService.getCurrentPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTime(TimeFormatter.format(totalTime));
                } else {
                    setTotalTime("0:00");
                }

                // Starts the one-second progress loop only while playing; progressUpdater posts
                // itself again for as long as that holds.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                seekBar.setProgress(0);
            }

            // A new listener replaces the old one on each call.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {
                            // Only drags by the user count. If the service is playing another list
                            // the label follows the drag but no seek is sent.
                            if (fromUser && audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                    });

            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");

            // This reset also runs when the service plays another screen's playlist, so this
            // screen shows no_track.
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the pause button while this playlist is playing, the play button otherwise.
     *
     * @param playing true if the track is playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only while this playlist is the service's; playback of another
        // list leaves the play button visible.
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The Runnable that updates the SeekBar progress.
     */
    private Runnable progressUpdater = new Runnable() {
        // Stops posting itself once playback stops, the service reference is null or onStop has
        // cleared seekBar.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = -1;
                    seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        // -1 is passed on; SeekBar clamps progress to its range, so the bar shows
                        // 0.
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Continue updating the progress bar while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Sequential mode resets the shuffle icon and uses the accent tint; shuffle mode keeps the
     * current drawable and switches only the tint to the normal color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            Drawable iconDrawable;
            switch (mode) {
                case SEQUENTIAL:
                    iconDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);

                    imageButton.setImageDrawable(iconDrawable);
                    imageButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iconDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);

                    imageButton.setImageDrawable(iconDrawable);
                    imageButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon in the accent tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the normal tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            Drawable iconDrawable;
            switch (mode) {
                case OFF:
                    iconDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(iconDrawable);
                    imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    iconDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(iconDrawable);
                    imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    iconDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(iconDrawable);
                    imageView.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iconDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(iconDrawable);
                    imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private ImageButton playButton, pauseButton;

    /**
     * One Toast is reused, so a new message replaces the text of the current one instead of
     * queuing behind it; null or empty messages are ignored.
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

    private boolean blinkVisible = false;
    private TextView timeCurrentView;

    /**
     * The view is looked up once and kept; onStop does not clear it.
     */
    private void setCurrentTime(String msg) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(msg);
        }
    }

    private TextView timeTotalView;

    private void setTotalTime(String msg) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(msg);
        }
    }

    private TextView trackTitleView;

    /* Keep the title for re-entering the activity */
    private String statusText;

    /**
     * statusText is updated even when no title view exists, because it is saved in the instance
     * state and compared with no_track elsewhere.
     */
    private void setTrackTitle(String msg) {
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    // Stops blinking and leaves the current time visible
    private void stopBlinking() {
        // Needs both the timer and the time view; making the view visible ends any hidden blink
        // phase.
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * maxItemAge is in milliseconds. The manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter makes the receiver expand the list from resources.
     */
    private void loadPlaylist(long maxItemAge) {
        final Intent loadIntent
                = new Intent("com.syrilor.myapp.Audio596090.PlaylistManager.action.LOAD", null, this,
                Audio596090_PlaylistManager.class);

        loadIntent.putExtra("com.syrilor.myapp.PlaylistManager.extra.FILENAME", "Audio596090_playlist.json");
        loadIntent.putExtra("com.syrilor.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxItemAge);

        startService(loadIntent);
    }

    private void savePlaylist() {
        final Intent saveIntent
                = new Intent("com.syrilor.myapp.Audio596090.PlaylistManager.action.SAVE", null, this,
                Audio596090_PlaylistManager.class);

        saveIntent.putExtra("com.syrilor.myapp.PlaylistManager.extra.FILENAME", "Audio596090_playlist.json");
        // The playlist travels through the manager's static setter rather than the intent, and is
        // stored before the service is started.
        Audio596090_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Created in a field initializer, so it takes the looper of the thread that constructs the
     * activity, the main thread.
     */
    private final Handler mainHandler = new Handler();

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.syrilor.myapp.Audio596090.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Hand the new playlist to the service only if it is not playing another playlist
                boolean isAutoPlayPermitted = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // isAutoPlayPermitted is computed before playlist is replaced, so it compares the
                // service's list with the old one. The preferred modes are read now and written
                // onto the loaded list, replacing whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio596090_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyLoadedPlaylist carries the current track over and may already hand the
                    // list to the service before the view is refreshed.
                    applyLoadedPlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving at once writes the list, with the preferred modes, back to its file.
                    savePlaylist();

                    // The service gets the list again only if it had none or held the old version
                    // of this list.
                    if (isAutoPlayPermitted) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }

            } else if ("com.syrilor.myapp.Audio596090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is expanded from the resource arrays.
                expandPlaylist();

            } else if ("com.syrilor.myapp.Audio596090.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the new playlist to the service only if it is not playing another playlist
                boolean isAutoPlayPermitted = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio596090_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isAutoPlayPermitted) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not a list came back, ending the progress shown by
                // expandPlaylist. No save is requested here because expandPlaylist asked the
                // manager to save after expanding.
                hideRefreshItem();

            } else if ("com.syrilor.myapp.Audio596090.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.syrilor.myapp.Audio596090.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusToken = intent.getStringExtra("com.syrilor.myapp.PlaylistManager.extra.STATUS");
                if (statusToken != null) {
                    // The status token must name a PlaylistStatus constant or valueOf throws; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus statusType = PlaylistStatus.valueOf(statusToken);

                    switch (statusType) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's current track and player state over to a newly loaded playlist
     * and hands that playlist to the service.
     *
     * @param targetPlaylist the newly-loaded playlist
     */
    private void applyLoadedPlaylist(Playlist targetPlaylist) {
        // Both callers set playlist to targetPlaylist first, so the matches test below compares
        // the service's list with the target itself.
        if (audioService != null && targetPlaylist != null) {
            Playlist prevPlaylist = audioService.getPlaylist();
            if (prevPlaylist != null) {
                Playlist.prepareSync();

                // A service list that does not match and is not the same list belongs elsewhere,
                // and the method returns without giving the service anything. One that is the same
                // list but differs in content has its current track moved across.
                if (!prevPlaylist.matches(playlist)) {
                    if (!prevPlaylist.isSameAs(targetPlaylist)) {
                        return;
                    }

                    AudioItem item;
                    int toItemIndex = prevPlaylist.getCurrentIndex();
                    // The old index is trusted only if it still points at the service's current
                    // item. Otherwise the item is looked up in the new list with indexOf, then
                    // with indexOfUrl. Example: a track at 3 that is now at 5 becomes current at
                    // 5; if it is absent, -1 leaves the index unchanged.
                    if (toItemIndex == -1 || !AudioItem.areSame(prevPlaylist.getItem(toItemIndex),
                            audioService.getCurrentItem())) {
                        item = audioService.getCurrentItem();
                        if (item != null) {
                            toItemIndex = targetPlaylist.indexOf(item);
                            if (toItemIndex == -1) {
                                toItemIndex = targetPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            toItemIndex = -1;
                        }
                    }

                    // Now select the track that was just playing or that was current
                    if (targetPlaylist.isValidIndex(toItemIndex)) {
                        targetPlaylist.setCurrentIndex(toItemIndex);
                    }
                }

                // The player state is copied whether or not the current index changed.
                targetPlaylist.playerState = audioService.getState();
            }

            // Reached when the service had no list or held this one; the target then becomes the
            // service's list.
            audioService.setPlaylist(targetPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.syrilor.myapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.syrilor.myapp.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receiver for broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and the player state, track by
     * track. doInBackground reads the activity's fields on a worker thread, and onPostExecute
     * redraws the list on the main thread when something changed.
     */
    final class CacheStateUpdateTask extends AsyncTask<Object, Void, Boolean> {
        Audio596090 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean modified = false;

            // Nothing happens without a playlist and a bound cache service; the two branches below
            // differ only in whether the player's state is merged in.
            if (playlist != null && activity.audioCacheService != null) {
                final boolean cachingEnabled = CacheSettings.isCachingEnabled();
                final boolean resumeQueued = CacheSettings.isQueueResumeEnabled();

                if (activity.audioService != null) {

                    // A track may be playing, so merge the state associated with it

                    AudioItem item;
                    String itemUri;
                    CacheItem cachedItem;

                    // The service's current item is the playing one only when the service plays
                    // this list; otherwise AudioItem.empty() is what each track is compared with.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem playing;

                    if (isCurrentPlaylist) {
                        playing = activity.audioService.getCurrentItem();
                    } else {
                        playing = AudioItem.empty();
                    }

                    final int len = activity.playlist.size();
                    // isCancelled is checked on every pass, so cancel(true) from onStop ends the
                    // loop early.
                    for (int index = 0; index < len && !isCancelled(); index++) {
                        item = activity.playlist.getItem(index);
                        if (item != null) {
                            itemUri = item.url;
                            final boolean isPlayingItem = item.isSameTrack(playing);
                            if (activity.audioCacheService.containsItem(itemUri)) {
                                cachedItem = activity.audioCacheService.getCacheItem(itemUri);
                                // A flagged entry whose file is gone, or with caching turned off,
                                // loses its flag. An unflagged DOWNLOADED entry gains the flag
                                // when its file exists and otherwise falls back to NONE.
                                if (cachedItem.cacheFlag) {
                                    if (!(cachingEnabled && activity.cacheFileExists(cachedItem.fileName))) {
                                        activity.audioCacheService.setCacheFlag(itemUri, false);
                                        modified = true;
                                    }
                                } else if (cachedItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cacheFileExists(cachedItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState cacheState = cachedItem.state;
                                // With queue resume on, QUEUED remote non-live tracks are
                                // requested again; a PLAYING or STREAMING entry that is not the
                                // service's current item becomes STOPPED.
                                if (resumeQueued
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isPlayingItem)) {
                                    activity.audioCacheService.setStatus(itemUri,
                                            CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // Update the state of the playing item
                            if (isCurrentPlaylist && isPlayingItem) {
                                // The current item's entry follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and untouched when
                                // stopped.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemUri,
                                            CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the flag and DOWNLOADED checks run; the continue
                    // statements skip entries needing no change, so modified stays false for them.
                    AudioItem item;
                    String itemUri;
                    CacheItem cachedItem;

                    final int len = activity.playlist.size();
                    for (int index = 0; index < len && !isCancelled(); index++) {
                        item = activity.playlist.getItem(index);
                        if (item != null) {
                            itemUri = item.url;
                            if (activity.audioCacheService.containsItem(itemUri)) {
                                cachedItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cachedItem.cacheFlag) {
                                    if (cachingEnabled && activity.cacheFileExists(cachedItem.fileName)) {
                                        continue;

                                    } else {
                                        activity.audioCacheService.setCacheFlag(itemUri, false);
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cacheFileExists(cachedItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                modified = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return modified;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Nothing is redrawn after cancellation or when no entry changed.
            if (!isCancelled() && result && activity.recyclerView != null) {
                // Reflect the change in the track list
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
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

}
