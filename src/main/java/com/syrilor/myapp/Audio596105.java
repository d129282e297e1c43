/*
 * Runs an audio player screen that lists a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for cached files, and controls both through start intents and
 * direct calls. When the resource track lists are expandable, the playlist is loaded, expanded and
 * saved by Audio596105_PlaylistManager. Its result comes back as a local broadcast and is handed
 * over through the manager's static last-playlist slot; otherwise the playlist is built in
 * onCreate. Playback changes flow back through AudioServiceReceiver, which updates the seek bar,
 * title, play/pause buttons and a blinking clock. Repeat and shuffle modes live in shared
 * preferences and are pushed to both the local and the service playlist. Context-menu actions show
 * track metadata in managed dialogs, share text, manage cached downloads, and set sounds after
 * storage and write-settings permission steps.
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
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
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
 * Activity that is also the click listener for the player buttons and the row click and
 * context-menu listener of PlaylistAdapter, so adapter callbacks arrive in onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio596105 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	
	private static boolean loggingEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached from this screen.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Context-menu group ids. onContextItemSelected switches on the group and reads the track
	 * index from the item id, so every entry added under one of these groups carries its playlist
	 * index as its id. The ringtone, notification and alarm groups double as permission request
	 * codes in onRequestPermissionsResult.
	 */
	private static final int RINGTONE_MENU_GROUP_ID = 1;
	private static final int NOTIFICATION_MENU_GROUP_ID = 2;
	private static final int ALARM_MENU_GROUP_ID = 3;
	private static final int SHARE_MENU_GROUP_ID = 4;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; 50 differs
	 * from the group ids 1 to 3 that are used as permission request codes.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
	private static final int INFO_MENU_GROUP_ID = 6;
	private static final int START_PLAYBACK_MENU_GROUP_ID = 11;
	private static final int CACHE_START_MENU_GROUP_ID = 12;
	private static final int CACHE_STOP_MENU_GROUP_ID = 13;
	private static final int PLAY_FROM_MENU_GROUP_ID = 14;
	private static final int PLAY_NOW_MENU_GROUP_ID = 15;
	private static final int PAUSE_TRACK_MENU_GROUP_ID = 16;
	private static final int STOP_TRACK_MENU_GROUP_ID = 17;
	private static final int RESET_PROGRESS_MENU_GROUP_ID = 18;
	private static final int DELETE_CACHE_MENU_GROUP_ID = 19;
	
	/**
	 * Keys written by saveListPosition into the activity's own preferences from getPreferences,
	 * next to the listIndex key.
	 */
	private static final String PREF_LAST_TRACK = "currentTrack";
	private static final String PREF_AUDIO_PLAYER_STATE = "playerState";
	/**
	 * These two keys go to the separate named file from getPlayerPreferences and hold RepeatMode
	 * and ShuffleMode enum names.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Set only in onToolbarSwatchReady, and only when a swatch other than -1 arrives.
	 */
	private int swatchColor; // Background color for the view
	/**
	 * Both tints start equal and are replaced in applyToolbarColors; updateShuffleIcon and
	 * updateRepeatIcon use them to mark which modes are on.
	 */
	private int activeTint = 0xdfffffff; // Tint color for elements that need highlighting
	private int inactiveTint = 0xdfffffff; // Tint color for elements without highlighting
	/**
	 * Last text given to setTrackTitle, kept even while titleView is null. It is saved across
	 * recreation and compared with the no_track string to decide whether a new title may overwrite
	 * it.
	 */
	private String statusText;
	/**
	 * Registered with localBroadcastManager in onStart and unregistered and set to null in onStop,
	 * so null means not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Content view of the track info dialog. onCreateDialog(2) inflates it and onPrepareDialog
	 * fills it; onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. showTrackInfo sets them, onSaveInstanceState stores them,
	 * and onCreate reads them back so the dialog can be filled again after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Track whose metadata is being fetched and the task fetching it. Both are set in
	 * onPrepareDialog(3) and cleared by showTrackInfo, by cancelling the progress dialog, or by an
	 * asset open error. pendingItem is parceled, so onCreate treats a fetch that was running as
	 * pending track info.
	 */
	AudioItem pendingItem;
	MetadataTask pendingTask;
	/**
	 * Written by the stream metadata error callback and read by isNewHtml; it is saved and
	 * restored with the instance state.
	 */
	volatile String lastBadHtml; // If set, don't attempt to download metadata from this source URI
	
	/**
	 * True when Playlist.isExpandable reports that the resource track lists need the
	 * PlaylistManager. The playlist is then loaded, expanded and saved through the manager instead
	 * of being built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 once both the playlist and the service exist. The service connection and
	 * updatePlaylistView play it and then clear the flag.
	 */
	private boolean startPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh item of the options menu, or null while the menu is not built or has no refresh
	 * entry. showRefreshAction defers the spinner through startProgressWhenReady while this is
	 * null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady remembers a spinner that was requested before the menu existed, and
	 * needRefreshAction keeps the refresh entry in the menu. Both survive recreation in the
	 * bundle.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	
	// This is saved in the bundle when onSaveInstanceState is called.
	boolean showingTrackInfo;
	
	/**
	 * Playlist shown in the list. It may be replaced by the service's own instance when isSameAs
	 * matches, or by the PlaylistManager's result in the broadcast receiver.
	 */
	private Playlist playlist;
	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	private AudioService audioService;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart skips binding while either flag is true, and onStop unbinds and clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheStatusObserver cacheStatusObserver;
	/**
	 * Switches for the context-menu entries and the share action; all start true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareOptionEnabled = true;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Flipped on each blinkTimer tick. Starting from false, the first tick hides the current-time
	 * view and the second shows it again.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the thread that builds it. showTrackInfo and onPrepareDialog
	 * post dialog work to it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Starts at -1 and is filled in onCreate with the app name resource id; the share fallbacks
	 * use it to name the app.
	 */
	int sourceId = -1;
	/**
	 * Context-menu group and track index waiting for a permission, with -1 meaning none. A grant,
	 * a denial, a declined dialog or a cancelled dialog each puts both back to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private int lastRotationValue = -1;
	/**
	 * Index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of the
	 * service connection and updatePlaylistView first finds both a playlist and a service plays
	 * it, then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * One Toast reused by showToast, whose text is swapped for each message.
	 */
	private Toast toast = null;
	
	/**
	 * Connection to AudioService. On connect it syncs playlists, runs any pending auto-play and
	 * redraws the player.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder exposes the service through serviceRef; the null checks that follow cover
			// a reference that yields null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			
			// Now that the service state can be read, the seek bar, times, title and buttons are
			// redrawn.
			setPlaybackDuration();
			
			// Blink the clock if paused
			if (audioService != null && isPlayingThisPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			
			// Give the activity's playlist to the service, or adopt the service's playlist when it is the same one.
			if (playlist != null && audioService != null) {
				Playlist serverPlaylist = audioService.getPlaylist();
				// Example: a service with no or an empty playlist gets this one. A service already
				// on a playlist that isSameAs this one keeps its own instance, and the activity
				// and adapter switch to it, so index and state changes made by the service show in
				// the list. A service on a different playlist is left alone.
				if (serverPlaylist == null || serverPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(serverPlaylist)) {
					playlist = serverPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(serverPlaylist);
				}
				
				// A pending auto-play track wins over startPlayPending. Both are cleared
				// afterwards, so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlayPending = false;
				} else if (startPlayPending) {
					playTrack(0);
					startPlayPending = false;
				}
			}
			
			// Make sure the shuffle and repeat indicators are correct.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// serviceBinding is left as it was, so onStart does not bind again until onStop has
			// cleared it.
			serviceBound = false;
		}
	};
	
	/**
	 * Connection to AudioCacheService. On connect it makes audio_cache.dat the current cache and
	 * merges Audio596105_cache.dat into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeCache("Audio596105_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// cacheStatusObserver is dropped along with the connection.
			cacheBound = false;
			cacheStatusObserver = null;
		}
	};
	
	/**
	 * Tick action of the blink timer. It toggles the current-time view, so the clock flashes while
	 * paused; startBlinking and stopBlinking start and stop the timer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run()
		{
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Polls the service position once a second. It reposts itself only while isPlaying is true, so
	 * pausing or stopping ends the loop. A position of -1 shows 0:00 in the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run()
		{
			if (audioService == null || seekBar == null)
				return;
			
			int pos = audioService.getCurrentPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(pos);
				setCurrentTime("0:00"); //show initial position as 0:00
			}
			
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};
	
	/**
	 * Delegates to the shared ParentChecker with the "material" parent name.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	/**
	 * The parent class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}
	
	@Override protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio596105_activity_title);
	}
	
	@Override protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override protected String getActivityTypeForAnalytics() { return "Audio"; }
	
	@Override protected boolean isDetailActivity() { return false; }
	@Override protected boolean isToolbarEnabled() { return true; }
	
	@Override protected boolean getHandleCustomWindowColor() { return false; }
	
	/**
	 * Overridden with an empty body, so the superclass's version is not run.
	 */
	@Override protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Builds the controls and list, restores the track info and menu state from the bundle, reads
	 * auto-play from a first-start intent, then obtains the playlist. The playlist is either
	 * awaited from a running PlaylistManager task, requested from it, or built directly from
	 * resource arrays.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio596105_activity_title);
		
		// The player controls come from a ViewStub. With NO_ID as the inflated id, the inflated
		// root keeps its own layout id instead of taking the stub's.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		
		// Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
		// buttons only need this activity as their listener.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so
		// item updates do not trigger a full relayout of the list.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (sourceId == -1)
			sourceId = AppIdentity.getAppNameResId(this);
		
		// True when the track info dialog was showing or being prepared
		boolean trackInfoPending;
		// A parceled pendingItem means a metadata fetch was running, which counts as pending track
		// info even when the dialog itself was not showing.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The restored title is shown at once, before the service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		
		Intent intent = getIntent();
		// Read at the first start only: a screen made again from its saved state has
		// handled it already.
		if (intent != null && savedInstanceState == null) {
			// The index is played later, by the service connection or by updatePlaylistView once
			// both the playlist and the service exist.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		startPlayPending = false;
		
		// Expandability is computed here only on a fresh start, because after recreation it comes
		// from the bundle. The spinner is shown only for an expansion, not for a load.
		if (Audio596105_PlaylistManager.isLoadingOrExpanding(this)) {
			// A PlaylistManager task is active; the playlist arrives by broadcast.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio596105_track_types, R.array.Audio596105_track_files);
			}
			if (Audio596105_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(
				this, R.array.Audio596105_track_types, R.array.Audio596105_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load immediately if the track info dialog has to be shown again.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// Non-expandable tracks are built straight from the resource arrays with the
				// stored modes. The id string is the same one expandPlaylist uses.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio596105/playlist_2";
				builder = builder.addTracks(
					this, R.array.Audio596105_track_files, R.array.Audio596105_track_titles,
					R.array.Audio596105_track_descriptions, R.array.Audio596105_track_types);
				builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				updatePlaylistView();
			}
		}
		
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotationValue = display.getRotation();

        // -1 means no swatch yet, so the tints come from the toolbar theme.
        applyToolbarColors(-1);
	}

    /**
     * With -1, the active tint is the icon color of the toolbar theme, and it keeps its old value
     * if the theme attribute is missing; any other value is used as is. The inactive tint comes
     * from the theme's accent color through getAccentColor, which is given the active tint, and
     * equals the active tint without the theme. Transport buttons, title and times take the active
     * tint; shuffle and repeat take the inactive one until their icon updates mark an active mode.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                activeTint = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, id));
            }
        } else {
            activeTint = swatchColor;
        }
        inactiveTint = activeTint;
        int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, id), activeTint);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeTint);

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeTint);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeTint);
    }

	/**
	 * Paints the controls' background with a real swatch, then re-tints with the toolbar accent
	 * color. An accent of -1 makes applyToolbarColors fall back to theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarAccentColor) {
		if (swatchColor != -1){
			this.swatchColor = swatchColor;
			
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarColors(toolbarAccentColor);
	}
	
	/**
	 * Builds the analytics event key, audio_event.
	 */
	private static String getEventKey()
	{
		return ("Audio".toLowerCase() + "_event");
	}

	@Override public void onStart()
	{
		super.onStart();
		
		playerMode = PodcastPreferences.getPlayerMode(this);
		
		// bindService with BIND_AUTO_CREATE creates the service if needed, and serviceBinding
		// blocks a second bind before the connection arrives. Player type 0 goes in the intent's
		// PLAYER_TYPE extra.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent aaIntent = new Intent("com.syrilor.myapp.audio.action.START", null, this, AudioService.class);
			aaIntent.putExtra("com.syrilor.myapp.extra.PLAYER_TYPE", 0);
			bindService(aaIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound too, so its connection can choose the cache files.
		if (!cacheBound) {
			bindService(new Intent("com.syrilor.myapp.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only when its field is null, so a second onStart without
		// onStop does not register it twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.syrilor.myapp.broadcast.STATE_CHANGED");
			filter.addAction("com.syrilor.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.syrilor.myapp.broadcast.POSITION_CHANGED");
			filter.addAction("com.syrilor.myapp.broadcast.TRACK_CHANGED");
			filter.addAction("com.syrilor.myapp.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.syrilor.myapp.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.syrilor.myapp.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.syrilor.myapp.Audio596105.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.syrilor.myapp.Audio596105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.syrilor.myapp.Audio596105.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.syrilor.myapp.Audio596105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.syrilor.myapp.Audio596105.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		
		// Redraws from the current service, which may still be null here; the connection calls
		// this again once the service arrives.
		setPlaybackDuration();
	}
	
	/**
	 * An expandable playlist is re-read according to the manager's stored status. EXPANDED starts
	 * a new expansion, and SAVED starts a load that accepts a copy up to 86400000 ms old; any
	 * other status changes nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio596105_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * The scroll position and player state are saved every time the screen loses focus, so
	 * updatePlaylistView can scroll back later.
	 */
	@Override public void onPause()
	{
		super.onPause();
		
		saveListPosition();
		
		retainingConfig = false;
	}
	
	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// The playlist is saved unless the manager reports that it is already saving or expanding.
		if (playlistExpandable && !Audio596105_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// A binding still connecting is undone too. serviceBinding is cleared together with
		// serviceBound, so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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
		
		// The cached views are dropped, so setTrackTitle looks its view up again. A null titleView
		// also lets setPlaybackDuration overwrite the title on the next redraw.
		titleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}
	
	@Override public void onDestroy()
	{
		// Cancelling a running metadata task keeps its result from being delivered to this screen
		// after it is gone.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		
		audioService = null;
		
		// The blinking would otherwise go on, and keep this screen, after it is gone.
		blinkTimer.stop();
		super.onDestroy();
	}
	
	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Stores every value onCreate reads back. The scroll offset is taken from the live dialog only
	 * while it is showing; otherwise the key is not written and onCreate reads 0.
	 */
	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			// Save the scroll if showing. If not showing, the scroll will be zero.
			if (trackInfoView != null) {
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {
					trackInfoScrollY = v.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
	
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Asks the manager service to rebuild the playlist from the resource arrays, save it to
	 * Audio596105_playlist.json afterwards, and report back with a broadcast. The spinner stays
	 * until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.syrilor.myapp.Audio596105.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio596105_PlaylistManager.class);
		
		// Same id, modes and owner as the direct build in onCreate, but with no tracks.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio596105/playlist_2";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		
		// Hand the empty playlist to the PlaylistManager, which fills it while expanding.
		Audio596105_PlaylistManager.setLastPlaylist(builder.build());
		
		intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596105_track_files);
		intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596105_track_titles);
		intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596105_track_descriptions);
		intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596105_track_types);
		intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.FILENAME", "Audio596105_playlist.json");
		intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		showRefreshAction();
	}
	
	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, restores the
	 * saved scroll row, and runs a pending auto-play. Example: autoPlayTrack 3 with the service
	 * stopped plays track 3. With the service paused on this same playlist, or playing, nothing is
	 * played, but autoPlayTrack is still reset to -1.
	 */
	private void updatePlaylistView()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596105));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		restoreListPosition();
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (startPlayPending) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			} else {
				return;
			}
			startPlayPending = false;
		}
	}

	/**
	 * Negative indexes are ignored.
	 */
	@Override
	public final void onItemClick(int i) {
		if (i < 0) return;
		
		playTrack(i);
		
		getEventKey();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Marks the track current, gives this playlist to the service, then sends the play action with
	 * TRACK_INDEX through startService. If the adapter has no item at the index, or no service is
	 * connected, nothing is sent, but the playlist's current index has already changed.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if (item == null) return;
		
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			
			// Starting the service keeps it running after the activity stops.
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.syrilor.myapp.extra.TRACK_INDEX", trackIndex);
			startService(startIntent);
			titleView = null; // when the service rebinds, update this view
			
			// Rebind the audio service if necessary. Do this after starting!
			if (!serviceBound) {
				// Binding with the same start intent reconnects; when already bound, the player is
				// redrawn directly.
				serviceBinding = true;
				bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				setPlaybackDuration();
			}
		}
	}

	/**
	 * Player modes live in one named preference file, apart from the per-activity file that holds
	 * the list position.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences(
			"com.syrilor.myapp.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and to the local playlist, updates the icon, and stores the
	 * enum name with a synchronous commit. A toast appears only for a non-empty message, so menu
	 * choices pass null and the button passes text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Shuffles the local playlist, then shuffles the service's playlist only when hasSameOrder
	 * reports that its order differs from the local one, or when there is no local playlist. The
	 * service list gets the new mode either way, and the choice is stored like the repeat mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
	{
		Playlist remotePlaylist;

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if (audioService != null) {
			remotePlaylist = audioService.getPlaylist();
		} else {
			remotePlaylist = null;
		}
		if (remotePlaylist != null) {
			remotePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || remotePlaylist.hasSameOrder(playlist) == false)
					remotePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The stored value wins. readSavedRepeatMode returns OFF when nothing is stored, so the
	 * playlist and service fallbacks are reached only when getPlayerPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode pRepeat = readSavedRepeatMode(); // can be null
		if (pRepeat == null) {
			if (playlist != null) {
				pRepeat = playlist.repeatMode;
			} else if (audioService != null) {
				pRepeat = audioService.getRepeatMode();
			} else {
				pRepeat = Playlist.RepeatMode.OFF; // default
			}
		}
		return pRepeat;
	}

	/**
	 * As with repeat, a missing stored value reads as SEQUENTIAL, so the fallbacks apply only
	 * without a preference object.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode pShuffle = readSavedShuffleMode(); // can be null
		if (pShuffle == null) {
			if (playlist != null) {
				pShuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				pShuffle = audioService.getShuffleMode();
			} else {
				pShuffle = Playlist.ShuffleMode.SEQUENTIAL; // default
			}
		}
		return pShuffle;
	}

	/**
	 * Enum valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode readSavedRepeatMode()
	{
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
			return Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		else
			return null;
	}

	private Playlist.ShuffleMode readSavedShuffleMode()
	{
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
			return Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		else
			return null;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to row 0 when none is stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
	 * on an empty list, and 0 is stored then. The playlist's player state and current index are
	 * saved alongside it.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString(PREF_AUDIO_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_LAST_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * When enabled, share is forced into the toolbar with its icon. The refresh item is kept only
	 * while needRefreshAction is true, and a spinner requested before the menu existed is applied
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareOptionEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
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
	
	/**
	 * Checks the submenu entries that match the current modes each time the menu opens. Any repeat
	 * mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem mi;
		SubMenu subMenu;
		
		mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			subMenu = mi.getSubMenu();
			if (subMenu != null) {
				int resId = R.id.shuffle_mode_on;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					resId = R.id.shuffle_mode_off;
				mi = subMenu.findItem(resId);
				if (mi != null)
					mi.setChecked(true);
			}
		}
		
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			subMenu = mi.getSubMenu();
			if (subMenu != null) {
				int resId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ALL_TRACKS:	resId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:	resId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				mi = subMenu.findItem(resId);
				if (mi != null)
					mi.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The shuffle entries leave handled false, so the superclass also sees them; the repeat
	 * entries count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId()) {
			case R.id.refresh:
				saveListPosition(); // used when list is loaded
				expandPlaylist();
				handled = true;
				
				getEventKey();
				getActivityTitleForAnalytics();
				
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			// Example: a service track with now-playing text X and a remote URL U shares
			// listening_to(X), a space, then U. Without a service track but with a current
			// playlist index, buildListeningText is used, and if both yield nothing the app name
			// is shared.
			case R.id.share: {
				String details = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					// If we're streaming "no track" then there is no title to share.
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track)))
						details = getString(R.string.listening_to, nowPlaying);
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (details.length() > 0)
							details += " ";
						details += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					details = buildListeningText(playlist.getCurrentItem());
				}
				// Fall back to sharing the app name.
				if (details.length() == 0) {
					details = getString(R.string.listening_to, AppIdentity.getAppName(Audio596105.this, sourceId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, details);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist()));
	}
	
	/**
	 * Each entry uses the row index as its id and the action as its group, and
	 * onContextItemSelected decodes both. The ringtone entry also needs telephony.
	 */
	@Override public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index)) return;
		
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(INFO_MENU_GROUP_ID, index, 0,
				R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(RINGTONE_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(NOTIFICATION_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(ALARM_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareContextEnabled) {
			menu.add(SHARE_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Ids of -1 go to the superclass. The three sound entries go straight to setWithPermission
	 * when system settings are writable, and otherwise ask for write-settings access first.
	 */
	@Override public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);
		
		switch (item.getGroupId()) {
			case INFO_MENU_GROUP_ID:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(index);
					if (ai != null) {
						pendingItem = ai;
						// showDialog(3) triggers onPrepareDialog(3), which starts the metadata
						// fetch for pendingItem.
						showDialog(3); // track info progress dialog
					}
				}
				break;
			case RINGTONE_MENU_GROUP_ID:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings())
						setWithPermission(RINGTONE_MENU_GROUP_ID, index);
					else
						requestWriteSettingsPermission(RINGTONE_MENU_GROUP_ID, index);
				}
				break;
			case NOTIFICATION_MENU_GROUP_ID:
				if (notificationMenuEnabled) {
					if (canWriteSettings())
						setWithPermission(NOTIFICATION_MENU_GROUP_ID, index);
					else
						requestWriteSettingsPermission(NOTIFICATION_MENU_GROUP_ID, index);
				}
				break;
			case ALARM_MENU_GROUP_ID:
				if (alarmMenuEnabled) {
					if (canWriteSettings())
						setWithPermission(ALARM_MENU_GROUP_ID, index);
					else
						requestWriteSettingsPermission(ALARM_MENU_GROUP_ID, index);
				}
				break;
			case SHARE_MENU_GROUP_ID:
				if (shareContextEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String listeningTo = buildListeningText(audioItem);
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to, AppIdentity.getAppName(Audio596105.this, sourceId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(
								this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
							this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			// For a remote, non-live track, a download is queued with a PendingIntent that plays
			// it afterwards through AudioService. The play intent carries the playlist id, the
			// manager prefix, the title and a second PendingIntent that loads the saved playlist
			// file.
			case START_PLAYBACK_MENU_GROUP_ID:
				// Download the track and start playback when possible.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Separate request codes give separate PendingIntents, because
						// PendingIntent equality ignores extras and an equal one would be reused
						// with its old extras.
						int requestCode = IdGenerator.nextId();
						Playlist save = playlist;
						String trackTitle = audioItem.title;
						Intent ai = new Intent("com.syrilor.myapp.audio.action.PLAY", null, this, AudioService.class);
						ai.putExtra("com.syrilor.myapp.extra.TRACK_INDEX", index);
						ai.putExtra("com.syrilor.myapp.extra.PLAYER_TYPE", 0);
						if (save != null) {
							ai.putExtra("com.syrilor.myapp.extra.PLAYLIST_ID", save.id);
						}
						ai.putExtra("com.syrilor.myapp.extra.PLAYLIST_MANAGER_PREFIX",
							Audio596105_PlaylistManager.getPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
							ai.putExtra("com.syrilor.myapp.extra.TITLE", trackTitle);
						// Lets the service have the playlist loaded if it has none.
						Intent loadIntent = Audio596105_PlaylistManager.createLoadIntent(
							this, "Audio596105_playlist.json");
						PendingIntent pi = PendingIntent.getService(
							this, IdGenerator.nextId(), loadIntent, 0);
						ai.putExtra("com.syrilor.myapp.extra.PLAYLIST_LOAD_INTENT", pi);
						PendingIntent playIntent = PendingIntent.getService(this, requestCode, ai, 0);
						if (playIntent != null) {
							// Without a bound cache service, the download goes to
							// AudioCacheService as a start intent carrying the same URI and play
							// intent.
							if (cacheService != null) {
								cacheService.enqueueDownload(audioItem.url, false, true, playIntent);
							} else {
								Intent serialIntent = new Intent("com.syrilor.myapp.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								serialIntent.putExtra("com.syrilor.myapp.extra.FROM_URI", audioItem.url);
								serialIntent.putExtra("com.syrilor.myapp.extra.AUTOPLAY", true);
								serialIntent.putExtra("com.syrilor.myapp.extra.AUTOPLAY_INTENT", playIntent);
								startService(serialIntent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
								this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case CACHE_START_MENU_GROUP_ID:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.requestDownload(audioItem.url);
						} else {
							Intent serialIntent = new Intent("com.syrilor.myapp.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							serialIntent.putExtra("com.syrilor.myapp.extra.FROM_URI", audioItem.url);
							serialIntent.putExtra("com.syrilor.myapp.extra.AUTOPLAY", false);
							startService(serialIntent);
						}
					}
				}
				break;
			case CACHE_STOP_MENU_GROUP_ID:
				if (playlist != null
					&& cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case PLAY_FROM_MENU_GROUP_ID:
				playTrack(index);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			case PLAY_NOW_MENU_GROUP_ID:
				playTrack(index);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			case PAUSE_TRACK_MENU_GROUP_ID:
				// Only used when the item is the current track of this playlist
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null, Audio596105.this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case STOP_TRACK_MENU_GROUP_ID:
				// Only used when the item is the current track of this playlist
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(
						audioService.getStopAction(), null, Audio596105.this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			// On the current track of this playlist, the player is also rewound. For any other
			// track only the stored position is zeroed, which needs the cache service. The list is
			// redrawn only when something was reset.
			case RESET_PROGRESS_MENU_GROUP_ID:
				if (audioService != null && playlist != null) {
					boolean success = false;
					if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getTrackKey(index), 0);
						}
						success = true;
					} else if (cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getTrackKey(index), 0);
						success = true;
					}
					if (success) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			
			case DELETE_CACHE_MENU_GROUP_ID:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item2.url);
						} else {
							Intent serialIntent = new Intent("com.syrilor.myapp.AudioCache.action.DELETE", null,
								Audio596105.this.getApplicationContext(), AudioCacheService.class);
							serialIntent.putExtra("com.syrilor.myapp.extra.FROM_URI", item2.url);
							startService(serialIntent);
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
	 * Records the pending action, then asks for storage permission when it is missing, through a
	 * rationale dialog when Android advises one, and finishes in onRequestPermissionsResult. When
	 * permission is already granted, it sets the sound at once and clears the pending state. The
	 * menu group is the request code, so the result handler knows which sound type to set.
	 */
	private void setWithPermission(int menuGroupId, int index)
	{
		pendingPermissionType = menuGroupId;
		pendingPermissionTrack = index;
		int permissionCheck = ContextCompat
			.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Explain why access is needed if appropriate
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// pendingPermissionType still holds the menu group recorded above,
								// so it serves as the request code.
								ActivityCompat.requestPermissions(
									Audio596105.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cul = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), cl, cul);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					menuGroupId);
				// Result comes in onRequestPermissionsResult.
			}
		} else {
			switch (menuGroupId) {
				case RINGTONE_MENU_GROUP_ID:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_MENU_GROUP_ID:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_MENU_GROUP_ID:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}
	
	/**
	 * Both buttons share one click listener that tells them apart by its which argument.
	 * Dismissing by back or by touching outside runs the cancel listener instead.
	 */
	private void showPermissionDialog(
		String message,
		DialogInterface.OnClickListener cl,
		DialogInterface.OnCancelListener cul)
	{
		android.support.v7.app.AlertDialog.Builder builder =
			new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, cl)
			.setNegativeButton(android.R.string.cancel, cl)
			.setOnCancelListener(cul)
			.create()
			.show();
	}

	/**
	 * An empty result array counts as denied, and the pending action is cleared whatever the
	 * outcome.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults)
	{
		// The request code is the context menu group of the pending request.
		switch (requestCode) {
			case RINGTONE_MENU_GROUP_ID:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_MENU_GROUP_ID:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_MENU_GROUP_ID:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Clear the pending request.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
	/**
	 * After the explanation, opens the system write-settings page for this package.
	 * onActivityResult checks the outcome and re-enters setWithPermission while the pending action
	 * is still recorded.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = index;
		DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.syrilor.myapp"));
						startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cul = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), cl, cul);
	}
	
	/**
	 * Before API 23 the setting needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		// Settings.System.canWrite is available in API 23.
		boolean canWrite = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			? Settings.System.canWrite(this) : true;
		return canWrite;
	}
	
	/**
	 * Ends a metadata fetch: it clears the pending task and item, then on the handler removes the
	 * progress dialog, fills the dialog fields and shows dialog 2. Metadata other than
	 * LoadedPlaylist.empty() adds the song title and stream status lines, while null or empty
	 * metadata uses only the item's title. Artist, album and year are always emptied, and the
	 * scroll restarts at 0.
	 */
	void showTrackInfo(AudioItem item, LoadedPlaylist metadata)
	{
		final AudioItem trackInfoItem = item;
		final LoadedPlaylist trackData = metadata;
		
		pendingTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				public void run()
				{
					removeDialog(3); // track info progress dialog
					
					if (trackData != null && trackData != LoadedPlaylist.empty()) {
						String newLine = System.getProperty("line.separator");
						// Example: item title Radio and song title Tune give Radio, two line
						// separators, then Tune; an empty song title leaves just Radio.
						if (trackData.getSongTitle().length() > 0)
							trackInfoTitle = trackInfoItem.title + newLine + newLine + trackData.getSongTitle();
						else
							trackInfoTitle = trackInfoItem.title;
						
						// A streamStatus of 0 selects the offline string and any other value the
						// online one, followed by the listener and bitrate lines.
						trackInfoShoutcast =
							getString(trackData.streamStatus != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + newLine
								
								+ getString(R.string.metadata_current_listeners,
								trackData.currentListeners, trackData.uniqueListeners) + newLine
								
								+ getString(R.string.metadata_peak_listeners, trackData.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners, trackData.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate, trackData.bitrate);
					} else {
						trackInfoTitle = trackInfoItem.title;
						trackInfoShoutcast = "";
					}
					
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackInfoItem.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(2); // track info dialog
					
					isNewHtml(trackInfoItem.url);
				}
			});
		}
	}

	// Steps called by the track-info callback classes; each repeats statements of the inline path.
	void resetTrackInfo() {
		// Old track info is cleared before the fields are filled, so nothing stale is left.
		trackInfoTitle = ""; trackInfoArtist = ""; trackInfoAlbum = "";
		trackInfoYear = ""; trackInfoShoutcast = ""; trackInfoDescription = "";
	}
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}
	void clearTrackInfoLoading() {
		// The fetch is over: the task and the pending item are dropped.
		pendingTask = null;
		pendingItem = null;
	}
	
	/**
	 * A null URL is never new. Any other URL is new unless it equals lastBadHtml, so a null
	 * lastBadHtml makes every non-null URL new.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Activity-managed dialogs are created once per id and reused by later showDialog calls, which
	 * is why the progress dialog is dropped with removeDialog(3) each time. Dialog 2's OK button
	 * and cancel clear showingTrackInfo; dialog 3's cancel stops the running task.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id) {
			case 2: // track info dialog
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3: // ProgressDialog
				ProgressDialog pDialog = new ProgressDialog(this);
				dialog = pDialog;
				
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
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
	 * Runs on every showDialog, including the re-show after recreation, so the stored fields are
	 * pushed into the view each time and a new fetch starts for each progress dialog.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			// trackInfoView references the view inflated in onCreateDialog.
			if (!showingTrackInfo || trackInfoView == null)
				return;
			
			TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					tv.setText(trackInfoTitle);
				else
					tv.setText(getString(R.string.track_has_no_title));
			}
			
			// Each optional section shows its heading, divider and text only when its string is
			// non-empty, and hides all three otherwise. The same pattern repeats for album, year,
			// stream status and description.
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					
					// Restore the saved scroll position after recreating the view.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					// Posting defers the scroll until after the current pass, when the new text is
					// already in the view.
					if (scrollView != null)
						scrollView.post(new Runnable() {
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			
		} else if (id == 3) {
			final AudioItem item = pendingItem; // pendingItem can be replaced
			// With no item to fetch, the progress dialog is removed from a posted runnable rather
			// than inside its own prepare call.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						public void run()
						{
							removeDialog(3);
						}
					});
				}
				return;
			}
			
			// Live streams use HttpMetadataTask, and a URL that failed before is shown at once
			// with empty metadata. Other items use AssetMetadataTask for assets or
			// RemoteMetadataTask for everything else.
			if (item.type.isLiveStream()) {
				// Do not start a new task for a source that failed before
				if (!isNewHtml(item.url)) {
					showTrackInfo(item, LoadedPlaylist.empty());
					return;
				}
				pendingItem = item;
				HttpMetadataTask.PlaylistCallback streamAction = new HttpMetadataTask.PlaylistCallback() {
					@Override
					public final void onLoaded(LoadedPlaylist response)
					{
						showTrackInfo(item, response);
						return;
					}
					
					@Override
					public final void onError(String url, int code)
					{
						// An unusable page is not fetched again for this stream.
						if (code == -3 || code == -1)
							lastBadHtml = url;
					}
				};
				HttpMetadataTask streamTask = new HttpMetadataTask(streamAction);
				pendingTask = streamTask;
				streamTask.execute(new String[]{item.url});
				return;
			}
			
			pendingItem = item;
			// Results of the non-stream tasks are not passed on: showTrackInfo gets null, so the
			// dialog shows the item's own title and description.
			TrackInfoListener metadataAction = new TrackInfoListener() {
				@Override
				public final void onTrackInfo(TrackInfo response)
				{
					showTrackInfo(item, null);
					return;
				}
				
				public final void cancelled()
				{
				}
			};
			if (item.isAsset()) {
				AssetMetadataTask aaTask = new AssetMetadataTask(metadataAction);
				pendingTask = aaTask;
				try {
					String filename = item.url;
					String folder = playlist != null ? playlist.folder : null;
					// Example: folder music and url a.mp3 open music/a.mp3, and a null or empty
					// folder opens a.mp3.
					String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
					aaTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					return;
				} catch (IOException e) {
					e.printStackTrace();
					pendingTask = null;
					pendingItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							public void run()
							{
								showTrackInfo(item, LoadedPlaylist.empty());
							}
						});
					}
					return;
				}
			}
			RemoteMetadataTask rmTask = new RemoteMetadataTask(metadataAction);
			pendingTask = rmTask;
			rmTask.execute(new String[]{item.url});
		}
	}
	
	/**
	 * Back from the write-settings page: if writing is now allowed and an action is pending,
	 * setWithPermission resumes it, which may still ask for storage permission; otherwise the
	 * pending action is dropped.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// requestCode is the int passed to startActivityForResult.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
						setWithPermission(pendingPermissionType, pendingPermissionTrack);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Whether the device has telephony; assumed when unknown.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null) ? true : (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Checks external storage, then the track, then telephony for ringtones, each with its own
	 * toast, and hands the item, playlist folder and RingtoneManager type to SetRingtoneService.
	 * Its outcome comes back as a SetRingtoneService broadcast.
	 */
	private void setAsRingtone(int index, final int ringtoneType)
	{
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist != null) {
			AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.syrilor.myapp.SetRingtoneService.AUDIO_ITEM", selectedItem);
				intent.putExtra("com.syrilor.myapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.syrilor.myapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Throws for any type other than the three RingtoneManager types the context menu uses.
	 */
	private String ringtoneTypeLabel(int ringtoneType)
	{
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			default:
				throw new IllegalArgumentException(
					"Invalid type: " + String.valueOf(ringtoneType));
		}
	}
	
	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED
			.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Example: title "Song", artist "A", album "B" gives "Song (A, B)", then a space and the URI
	 * when it is shareable. Without a title only the URI is used. The result goes through
	 * listening_to; an empty detail gives "", so the callers share the app's name instead.
	 */
	private String buildListeningText(AudioItem item)
	{
		String detail = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				detail = item.title;
				
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// Example: no artist, album B and year 1999 give Song (B, 1999); only a year gives
				// Song (1999).
				if (haveArtist || haveAlbum || haveYear) {
					detail += " (";
					if (haveArtist) {
						detail += artist;
						if (haveAlbum)
							detail += ", " + album;
						if (haveYear)
							detail += ", " + year;
					} else if (haveAlbum) {
						detail += album;
						if (haveYear)
							detail += ", " + year;
					} else if (haveYear) {
						detail += year;
					}
					detail += ")";
				}
				
				if (item.isRemote()) {
					if (detail.length() > 0)
						detail += " ";
					detail += item.url;
				}
			} else {
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					detail = item.url;
				}
			}
		}
		
		return detail.length() > 0 ? getString(R.string.listening_to, detail) : "";
	}

	/**
	 * Play resumes from the playlist's current index with player type 0. Prev and next go to the
	 * service only when it plays this playlist, and otherwise just move the local current index
	 * and redraw the list. Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {

		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.syrilor.myapp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.syrilor.myapp.extra.PLAYER_TYPE", 0);
				startService(startIntent);
				getEventKey();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(
					Audio596105.this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(
					Audio596105.this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode pRepeat = getRepeatMode();
			switch (pRepeat) {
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
	 * Swaps the refresh icon for an indeterminate progress view. Without a menu yet, the request
	 * is remembered and applied in onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			// Apply once the options menu exists.
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);
		startProgressWhenReady = false;
	}
	
	/**
	 * Central redraw of the player, called on connect, in onStart, after playTrack when bound, on
	 * the Playing state and after a loaded playlist. While the service plays this playlist, it
	 * sets range, position, times, title and buttons and attaches a seek listener; otherwise it
	 * resets everything to 0:00 and no_track and stops the blinking.
	 */
	private void setPlaybackDuration()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		
		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			
			if (audioService.hasCurrentTrack()) {
				seekBar.setMax(audioService.getDuration());
				
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					// If the track title view is already showing the correct status, don't clobber it.
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				// Example: a duration of 200000 and a position of 65000 set max 200000 and
				// progress 65000, and both are shown through TimeFormatter.format; a position or
				// duration of -1 shows 0:00.
				int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00"); //show initial position as 0:00
				}
				
				int max = audioService.getDuration();

                if (max != -1) {
					setTotalTime(TimeFormatter.format(max));
                } else {
                	setTotalTime("0:00");
                }

				// Starts the once-a-second progressUpdater loop only while playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else {
				seekBar.setProgress(0);
			}
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					// A drag seeks only while the service is on this playlist, but the time label
					// follows the thumb either way.
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
				
				@Override
				public final void onStartTrackingTouch(SeekBar bar)
				{
				}
				
				@Override
				public final void onStopTrackingTouch(SeekBar bar)
				{
				}
			});
			
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00"); //show initial position as 0:00
			setTotalTime("0:00"); //show initial duration as 0:00
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Asks the manager to load the playlist file, accepting a saved copy up to maxAgeMillis old.
	 * The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent =
			new Intent("com.syrilor.myapp.Audio596105.PlaylistManager.action.LOAD", null, this, Audio596105_PlaylistManager.class);

		intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.FILENAME", "Audio596105_playlist.json");
		intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist travels through the manager's static slot, not the intent, so the slot is set
	 * before startService.
	 */
	private void savePlaylist()
	{
		Intent intent =
			new Intent("com.syrilor.myapp.Audio596105.PlaylistManager.action.SAVE", null, this, Audio596105_PlaylistManager.class);

		intent.putExtra("com.syrilor.myapp.PlaylistManager.extra.FILENAME", "Audio596105_playlist.json");
		Audio596105_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Do not show pause button if this view is showing a different playlist than the service.
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only applies the active tint; every other mode resets
	 * the drawable and uses the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (ib != null) {
			switch (mode) {
				case SEQUENTIAL:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE: ib.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with the active
	 * tint, while OFF and any other mode end with the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);

		if (iv != null) {
			switch (mode) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getAttrColor(
						this, R.attr.colorPrimary));
					iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * statusText changes even when no title view exists, so the text can be saved and shown again
	 * after recreation.
	 */
	private void setTrackTitle(String string)
	{
		statusText = string;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(string);
	}

	/**
	 * Does nothing while currentTimeView is still null. Otherwise it stops the timer and leaves
	 * the clock visible, whatever phase the blink was in.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void resetPosition()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * True only when the cache service maps the file name to a path that exists on disk; null or
	 * empty names are rejected before the lookup.
	 */
	private boolean isCachedFileAvailable(String localFile)
	{
		return cacheService != null && localFile != null && localFile.length() > 0
			&& new File(cacheService.getLocalPath(localFile)).exists();
	}

	/**
	 * Hands the new playlist to the service, keeping the service's current track
	 * and state when it plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareSync();
				// Both callers pass the playlist field, which already holds the new list. If the
				// service list does not match it and is a different playlist, the method returns
				// without handing it over. For the same playlist, the service's current item is
				// found in the new list, first as an item and then by URL. Example: index 4 no
				// longer holds the service's current item, whose URL now sits at 6, so 6 becomes
				// current.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(current.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the new list before it is handed
				// over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Broadcast Intent receiver for playback service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every broadcast is ignored while the service plays another playlist. STATE_CHANGED
			// reshapes the controls per state and redraws the rows, POSITION_CHANGED moves the
			// seek bar, NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows its message as
			// the title.
			final String action = intent.getAction();
			
			if (!isPlayingThisPlaylist())
				return;
			
			if ("com.syrilor.myapp.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.syrilor.myapp.extra.STATE");
				intent.getIntExtra("com.syrilor.myapp.extra.PLAYER_TYPE", 0);
				// Update the playback view and buttons when the state changes.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetPosition();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Example: stopping while Song shows blanks the title, but a title already
						// equal to no_track is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						setPlaybackDuration();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// The clock blinks until Preparing, Stopped, Playing or a redraw without this
					// playlist calls stopBlinking.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.syrilor.myapp.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.syrilor.myapp.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.syrilor.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.syrilor.myapp.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0) {
					// Clear the text when the service has stopped.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlaying = "";
				} else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
			} else if (!"com.syrilor.myapp.broadcast.TRACK_CHANGED".equals(action)
				&& "com.syrilor.myapp.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.syrilor.myapp.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.syrilor.myapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.syrilor.myapp.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Broadcast Intent receiver for AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Broadcast Intent receiver for PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * LOADED and EXPANDED replace the local playlist with the manager's, keep the stored
		 * modes, sync the service and redraw. LOADED also saves the list, redraws the player and
		 * restarts the blink when paused. NOT_LOADED falls back to an expansion, and among the
		 * error statuses only ERROR_EXPANDING hides the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.syrilor.myapp.Audio596105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Only hand the playlist to a service that has none or the same one.
				boolean updateService = !(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				// Save the repeat and shuffle modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// updateService, computed above against the old playlist, is true when a service
				// exists and has either no playlist or one that isSameAs the old local list. The
				// modes are read before the swap, so the stored choice carries over to the new
				// list.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio596105_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					// Preserve repeat and shuffle modes in the playlist.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView(); // restores the saved list position
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					setPlaybackDuration();

					// Blink the clock if paused
					if (audioService != null
						&& isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}

			} else if ("com.syrilor.myapp.Audio596105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.syrilor.myapp.Audio596105.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = !(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				// Save the repeat and shuffle modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio596105_PlaylistManager.getLastPlaylist();
				if (expandedPlaylist != null) {
					// Preserve repeat and shuffle modes in the playlist.
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView(); // restores the saved list position
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshAction();

			} else if (!"com.syrilor.myapp.Audio596105.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.syrilor.myapp.Audio596105.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.syrilor.myapp.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus s = PlaylistStatus.valueOf(statusStr);
					switch (s) {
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

	/**
	 * Reconciles cache records with the playlist in the background, and redraws the list in
	 * onPostExecute when any record changed and the task was not cancelled. Every read goes
	 * through the activity field, so it has to be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio596105 activity;

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean contentChanged = (Boolean)result;
			// contentChanged is true if the cache status changed for at least one item
			if (!isCancelled() && contentChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist list = activity.playlist;
			boolean contentChanged = false;

			// With the audio service present, the current track is taken from the service only
			// when it plays this playlist; otherwise AudioItem.empty() is used, so no row counts
			// as current.
			if (list != null && activity.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isQueueResumeEnabled();

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					contentChanged = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String itemUri = item.url;
						boolean isCurrent = item.isSameTrack(current);

						if (activity.cacheService.containsItem(itemUri)) {
							CacheItem cachedItem = activity.cacheService.getCacheItem(itemUri);

							// Example: a flagged record whose file is gone, or with caching off,
							// loses its flag. A DOWNLOADED record with its file present gains the
							// flag, and otherwise falls back to NONE.
							if (cachedItem.cacheFlag) {
								// Reset the flag when the cached file is no longer usable
								if (!(cachingEnabled && activity.isCachedFileAvailable(cachedItem.fileName))) {
									activity.cacheService.setCacheFlag(itemUri, false);
									contentChanged = true;
								}
							} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cachingEnabled && activity.isCachedFileAvailable(cachedItem.fileName)) {
									activity.cacheService.setCacheFlag(itemUri, true);
								} else {
									activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
								}
								contentChanged = true;
							}

							CacheItem.CacheState status = cachedItem.state;

							// With queue resume on, QUEUED remote non-live tracks are requested
							// again. A PLAYING or STREAMING mark on any row that is not the
							// service's current track becomes STOPPED.
							if (autoDownload && status == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									activity.cacheService.requestDownload(item.url);
								}
							} else if ((status == CacheItem.CacheState.PLAYING
								|| status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
								activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
								contentChanged = true;
							}
						}

						// The current track takes its status from the service.
						if (samePlaylist && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
								}
								contentChanged = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
								contentChanged = true;
							}
						}
					}
				} else {

					// Without the audio service, only cache flags and DOWNLOADED states are
					// reconciled, and play states are left as they are.
					int count = activity.playlist.size();
					contentChanged = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String itemUri = item.url;

						if (activity.cacheService.containsItem(itemUri)) {
							CacheItem cachedItem = activity.cacheService.getCacheItem(itemUri);

							if (cachedItem.cacheFlag) {
								if (cachingEnabled && activity.isCachedFileAvailable(cachedItem.fileName)) {
									continue;
								}
								activity.cacheService.setCacheFlag(itemUri, false);
							} else {
								if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cachingEnabled && activity.isCachedFileAvailable(cachedItem.fileName)) {
									activity.cacheService.setCacheFlag(itemUri, true);
								} else {
									activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
								}
							}
							contentChanged = true;
						}
					}

				}

			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			// Stays false when the playlist or the cache service is missing.
			return contentChanged;
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
