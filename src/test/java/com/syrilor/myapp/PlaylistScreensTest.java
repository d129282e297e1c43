/*
 * Drives each playlist screen as a user would and checks the results on the shared AudioService,
 * the saved mode preferences, shown dialogs and toasts. Screen wraps the running activity and does
 * the taps, menus, time passing and rotation. Each parameter row lists the screen's rows in order
 * with a track type per row, and first(type) picks the first row of a type. A job therefore runs
 * on a track the screen actually has, or is skipped when there is none. Host supplies polling, the
 * stub server switches down and held, and the permission and settings answers.
 */
package com.syrilor.myapp;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of each playlist screen, driven as a user would. The screens are separate code, so each
 * runs every job; the tracks a job needs are taken from the screen's own list.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // titles and types line up index for index, so titles[first("url")] is the title of the
        // first remote-file row.
        return Arrays.asList(new Object[][]{
                // name, class, rows, track types, shows a file's tags, has a toast for missing info
                {"Audio596090", Audio596090.class, new String[]{"Low Chime", "High Chime", "Tone Radio"},
                        new String[]{"asset", "asset", "stream"}, true, true},
                {"Audio596105", Audio596105.class, new String[]{"Tone Radio", "Single Tone", "High Chime"},
                        new String[]{"stream", "url", "asset"}, false, false},
                {"Audio596108", Audio596108.class, new String[]{"Episode 1: A", "Episode 2: A and C sharp",
                        "Episode 3: A major", "Low Chime"}, new String[]{"url", "url", "url", "asset"}, false, false},
                {"Audio596110", Audio596110.class, new String[]{"Episode 1: A", "Episode 2: A and C sharp",
                        "Episode 3: A major", "Tone Radio"}, new String[]{"url", "url", "url", "stream"}, true, true},
                {"Audio596094", Audio596094.class, new String[]{"Episode 1: A", "Episode 2: A and C sharp",
                        "Episode 3: A major", "Three Tones"}, new String[]{"url", "url", "url", "url"}, true, false},
        });
    }

    private final String name;
    private final Class<? extends AppCompatActivity> type;
    private final String[] titles;
    private final List<String> types;
    private final boolean showsTags;
    private final boolean toastsMissingInfo;
    private Host host;
    private Screen screen;

    public PlaylistScreensTest(String name, Class<? extends AppCompatActivity> type, String[] titles, String[] types,
                               boolean showsTags, boolean toastsMissingInfo) {
        this.name = name;
        this.type = type;
        this.titles = titles;
        // Kept as a List so indexOf can find a type's first row.
        this.types = Arrays.asList(types);
        this.showsTags = showsTags;
        this.toastsMissingInfo = toastsMissingInfo;
    }

    @Before
    public void setUp() {
        host = new Host();
        Host.serveStubs();
        host.standInMedia();
        // Setup waits for the full row count, because some lists arrive only after a manager has
        // built or loaded them.
        screen = new Screen(host, type).awaitRows(titles.length);
    }

    @After
    public void tearDown() {
        Host.held.countDown();
    }

    private int first(String trackType) {
        // Returns -1 when the screen has no row of that type, which the tests check with >= 0
        // before using it.
        return types.indexOf(trackType);
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    private SharedPreferences modes() {
        // Modes are stored under the AudioActivity class name as enum names, such as "ONE_TRACK"
        // or "SHUFFLE".
        return host.app.getSharedPreferences("com.syrilor.myapp.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void theListShows() {
        assertEquals(activityTitle(), screen.title());
        // A zero result from the bitmask means DISPLAY_HOME_AS_UP is not set.
        assertEquals("no parent screen, so no Up arrow", 0, screen.activity().getSupportActionBar().getDisplayOptions()
                & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP);
        List<String> rows = screen.rows();
        assertEquals(titles.length, rows.size());
        for (int i = 0; i < titles.length; i++) {
            // Each row's text is expected to start with its title followed by " | ".
            assertTrue(rows.get(i), rows.get(i).startsWith(titles[i] + " | "));
        }
        assertEquals(host.app.getString(R.string.no_track), screen.text(R.id.track_title));
        assertNotNull("the bound cache service keeps the shared cache", AudioCacheService.getRegisteredCache("audio_cache.dat"));
    }

    private String activityTitle() {
        // Looks the title string up by name; for example screen "Audio596090" needs a string
        // resource named "Audio596090_activity_title".
        return host.app.getString(host.app.getResources().getIdentifier(name + "_activity_title", "string", host.app.getPackageName()));
    }

    @Test
    public void aRowTapAndThePlayButtonPlayATrack() {
        screen.tapRow(1);
        assertEquals(titles[1], screen.text(R.id.track_title));
        assertEquals(TimeFormatter.format(audio().getDuration()), screen.text(R.id.time_total));
        // The seek bar's range is the track length in the same units as getDuration, so the bar
        // maps straight onto positions.
        assertEquals(audio().getDuration(), ((SeekBar) screen.activity().findViewById(R.id.seekbar)).getMax());
        assertTrue(screen.shown(R.id.pause));
        assertFalse(screen.shown(R.id.play));
        // The playing row is marked by a "> " prefix.
        assertTrue(screen.rows().get(1).startsWith("> "));

        screen.menu(R.id.stop);
        // After stop, play restarts the current track instead of moving to another one.
        screen.tap(R.id.play);
        assertTrue(audio().isPlaying());
        assertEquals("the current track plays again", titles[1], screen.text(R.id.track_title));
    }

    @Test
    public void pauseAndResume() {
        screen.tapRow(0).pass(1000);
        screen.tap(R.id.pause);
        assertTrue(audio().isPaused());
        assertTrue(screen.shown(R.id.play));
        int position = audio().getCurrentPosition();
        View time = screen.activity().findViewById(R.id.time_current);
        screen.pass(500);
        // Visibility is sampled 500 ms after the pause and again 500 ms later; while paused the
        // two samples must differ.
        boolean visible = time.getVisibility() == View.VISIBLE;
        screen.pass(500);
        assertTrue("the time blinks while paused", visible != (time.getVisibility() == View.VISIBLE));

        screen.tap(R.id.play);
        assertTrue(audio().isPlaying());
        // At least, not equal, because playback may already have moved past the paused position.
        assertTrue("resumed where it paused", audio().getCurrentPosition() >= position);
        assertTrue(screen.shown(R.id.pause));
        for (int i = 0; i < 3; i++) {
            assertEquals("the time stands while playing", View.VISIBLE, time.getVisibility());
            screen.pass(500);
        }
    }

    @Test
    public void aStartThatAsksForATrackPlaysItOnceAcrossARotation() {
        screen.finish();
        // The extra asks for row 1 at start. After the user picks row 0 and the screen rotates,
        // the recreated activity must not act on the same extra again.
        screen = new Screen(host, type, new Intent().putExtra("AutoPlayTrack", 1)).awaitRows(titles.length);
        host.until(() -> audio().isPlaying() && titles[1].equals(screen.text(R.id.track_title)));
        screen.tapRow(0);
        screen.rotate();
        assertEquals("the asked-for track is not started again", titles[0], audio().getNowPlayingText());
    }

    @Test
    public void stopFromTheMenu() {
        screen.tapRow(0).pass(1000);
        screen.menu(R.id.stop);
        assertTrue(audio().isStopped());
        assertTrue(screen.shown(R.id.play));
        assertEquals("0:00", screen.text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousWithTheServicePlayingThisListAndWithout() {
        screen.tapRow(0);
        screen.tap(R.id.next);
        assertEquals(titles[1], audio().getNowPlayingText());
        assertEquals(titles[1], screen.text(R.id.track_title));
        screen.tap(R.id.prev);
        assertEquals(titles[0], screen.text(R.id.track_title));

        // Another screen's list takes the service over: only this list's own current track moves.
        audio().setPlaylist(new Playlist.PlaylistBuilder("other", "Other").addTracks(new String[]{"chime_high.wav"},
                new String[]{"Other"}, new String[]{""}, new String[]{"asset"}).build());
        screen.tap(R.id.next);
        assertTrue(screen.rows().get(1).startsWith("> "));
        screen.tap(R.id.prev).tap(R.id.prev);
        assertTrue("it wraps to the last", screen.rows().get(titles.length - 1).startsWith("> "));
        // The service's now-playing text stays on titles[0] from the first tap; the taps above did
        // not start another track.
        assertEquals(titles[0], audio().getNowPlayingText());
    }

    @Test
    public void seekWithTheBar() {
        screen.tapRow(0);
        screen.seek(1000);
        assertTrue(audio().getCurrentPosition() >= 1000);
        // 1000 ms shows as "0:01" in minutes and seconds.
        assertEquals("0:01", screen.text(R.id.time_current));
    }

    private MenuItem shownMenuItem(int id) {
        // The menu is rebuilt and the looper idled so that the item's checked state reflects the
        // mode just chosen.
        screen.activity().invalidateOptionsMenu();
        host.idle();
        return ((Toolbar) screen.activity().findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private int icon(int id) {
        // Robolectric records which resource a bitmap was decoded from, so the button's icon can
        // be compared with R.drawable ids.
        return shadowOf(((BitmapDrawable) ((ImageView) screen.activity().findViewById(id)).getDrawable()).getBitmap())
                .getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatFromTheButtons() {
        // Each tap moves the repeat mode on: the first gives ONE_TRACK, the second ALL_TRACKS.
        screen.tap(R.id.indicator_repeat);
        assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        assertTrue(shownMenuItem(R.id.repeat_mode_single).isChecked());
        screen.tap(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));

        screen.tap(R.id.indicator_shuffle);
        assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertTrue(shownMenuItem(R.id.shuffle_mode_on).isChecked());
        // The saved modes reach the service only when a track starts, hence the row tap before
        // reading them back.
        screen.tapRow(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
    }

    @Test
    public void shuffleAndRepeatFromTheMenu() {
        screen.menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertTrue(shownMenuItem(R.id.repeat_mode_all).isChecked());
        screen.menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertTrue(shownMenuItem(R.id.shuffle_mode_on).isChecked());
        screen.menu(R.id.shuffle_mode_off);
        screen.menu(R.id.repeat_mode_off);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));
        assertTrue(shownMenuItem(R.id.repeat_mode_off).isChecked());
    }

    private String trackInfo(int position) {
        screen.contextMenu(position, R.string.audio_context_menu_track_info);
        // Info arrives asynchronously, so the test waits for a shown dialog whose title starts
        // with the chosen row's title and not for any dialog at all.
        host.until(() -> trackInfoDialog() != null && ((TextView) trackInfoDialog().findViewById(R.id.title_text))
                .getText().toString().startsWith(titles[position]));
        Dialog dialog = trackInfoDialog();
        StringBuilder shown = new StringBuilder();
        // Joins title, artist, shoutcast and description with "|", with "" for a hidden view, so
        // each field keeps its position. For example, an asset with an artist tag reads "Low
        // Chime|The Chimes|...".
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            shown.append(view.getVisibility() == View.VISIBLE ? view.getText() : "").append("|");
        }
        return shown.toString();
    }

    private Dialog trackInfoDialog() {
        // Only showing dialogs that contain title_text count; the result is null when none is
        // open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
        }
        return null;
    }

    private void closeTrackInfo() {
        ((AlertDialog) trackInfoDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dismissal run before the next dialog is looked for.
        host.idle();
    }

    @Test
    public void trackInfo() {
        if (first("asset") >= 0) {
            ShadowMediaMetadataRetriever.addMetadata(host.asset("chime_low.wav"),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Chimes");
            String shown = trackInfo(first("asset"));
            // Screens with showsTags false leave the artist empty even when the file has a tag.
            assertTrue(shown, shown.startsWith(titles[first("asset")] + (showsTags ? "|The Chimes|" : "||")));
            closeTrackInfo();
        }
        if (first("url") >= 0) {
            // All three episodes are tagged, so whichever one is the screen's first remote file
            // has an artist.
            for (int episode = 1; episode <= 3; episode++) {
                ShadowMediaMetadataRetriever.addMetadata("http://localhost:8808/episode_" + episode + ".wav",
                        MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
            }
            String shown = trackInfo(first("url"));
            assertTrue(shown, shown.startsWith(titles[first("url")] + (showsTags ? "|The Tones|" : "||")));
            closeTrackInfo();
        }
        if (first("stream") >= 0) {
            String shown = trackInfo(first("stream"));
            // A stream shows its title, a blank line and the song title from the status page. The
            // status counts 3, 9, 12, 100 and 128 are laid out as lines of text.
            assertTrue(shown, shown.startsWith(titles[first("stream")] + "\n\nTone Radio - Live A|"));
            assertTrue(shown, shown.contains("Stream online\nListeners: 3 (9 unique)\nPeak listeners: 12\n"
                    + "Maximum listeners: 100\nBitrate: 128 kbit/s|"));
        }
    }

    @Test
    public void trackInfoThatCannotBeHad() throws Exception {
        // The stream's server is down, or the file has no tags: the track's own title shows alone.
        Host.down = true;
        // The stream row if there is one, else the first remote file.
        int track = first("stream") >= 0 ? first("stream") : first("url");
        String shown = trackInfo(track);
        // "|||" right after the title means the title view holds the title alone and both artist
        // and shoutcast are empty.
        assertTrue(shown, shown.startsWith(titles[track] + "|||"));
        Host.down = false;
        if (!toastsMissingInfo) {
            // Only rows with toastsMissingInfo continue, and those rows all have a stream row, so
            // first("stream") below is a real index.
            return;
        }
        closeTrackInfo();
        // The fetch ends just as the device turns: the restored screen has no track to fetch for.
        Host.held = new CountDownLatch(1);
        screen.contextMenu(first("stream"), R.string.audio_context_menu_track_info);
        Host.held.countDown();
        while (pendingItem() != null) {
            // Main-looper tasks are run one at a time until the screen's pending track is cleared,
            // so the rotation comes right after the fetch's result and not later.
            host.until(() -> !shadowOf(Looper.getMainLooper()).isIdle());
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        screen.rotate();
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** A track that can be set as a sound: an asset, else a remote file. */
    private int settable() {
        // Takes the first asset row when there is one, else the first remote-file row.
        return first("asset") >= 0 ? first("asset") : first("url");
    }

    private AlertDialog confirmDialog() {
        return (AlertDialog) screen.dialog();
    }

    private boolean isSet(int soundType) {
        // The default URI for the type is non-null once the app has set it.
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, soundType) != null;
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmThroughThePermissionDialogs() {
        // The first set needs the write-settings dialog. After the positive button opens settings
        // and both settings and storage are allowed, later sets need no dialog.
        screen.contextMenu(settable(), R.string.audio_context_menu_ringtone);
        assertEquals(host.app.getString(R.string.write_settings_permission_request),
                ((TextView) confirmDialog().findViewById(android.R.id.message)).getText().toString());
        confirmDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.idle();
        host.writeSettings(AppOpsManager.MODE_ALLOWED);
        host.settingsClosed(screen.activity());
        host.answerPermissions(screen.activity(), true);
        host.until(() -> isSet(RingtoneManager.TYPE_RINGTONE));

        screen.contextMenu(settable(), R.string.audio_context_menu_notification_sound);
        host.until(() -> isSet(RingtoneManager.TYPE_NOTIFICATION));
        screen.contextMenu(settable(), R.string.audio_context_menu_alarm_sound);
        host.until(() -> isSet(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void setAsSoundRefusals() {
        screen.contextMenu(settable(), R.string.audio_context_menu_ringtone);
        confirmDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        host.idle();
        // A negative answer starts no settings screen.
        assertNull("no settings screen", shadowOf(screen.activity()).getNextStartedActivityForResult());

        // With settings allowed but storage permission refused, nothing is set even after time
        // passes.
        host.writeSettings(AppOpsManager.MODE_ALLOWED);
        screen.contextMenu(settable(), R.string.audio_context_menu_notification_sound);
        host.answerPermissions(screen.activity(), false);
        screen.pass(500);
        assertFalse(isSet(RingtoneManager.TYPE_NOTIFICATION));

        // With storage granted, the remaining refusals come only from the stream check and the
        // missing external storage.
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (first("stream") >= 0) {
            screen.contextMenu(first("stream"), R.string.audio_context_menu_alarm_sound);
            assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen.contextMenu(settable(), R.string.audio_context_menu_alarm_sound);
        assertEquals(host.app.getString(R.string.unable_to_set_no_external_storage, host.app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        screen.pass(500);
        assertFalse(isSet(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareFromTheMenuAndFromTheContextMenu() {
        screen.tapRow(0);
        screen.menu(R.id.share);
        Intent share = screen.startedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = host.app.getString(R.string.listening_to, titles[0]);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith(text));

        // A remote track is picked so that its address appears in the shared text.
        int remote = first("stream") >= 0 ? first("stream") : first("url");
        screen.contextMenu(remote, R.string.audio_context_menu_share);
        String shared = screen.startedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith(host.app.getString(R.string.listening_to, titles[remote])));
        // The text must end with a space and a localhost:8808 address containing no whitespace.
        assertTrue("a remote track's address is shared", shared.matches(".* http://localhost:8808/\\S+"));
    }

    @Test
    public void aRotationKeepsTheOpenTrackInfoAndTheStatusLine() {
        screen.tapRow(0);
        // The stream row if there is one, else a track that can be set as a sound.
        int track = first("stream") >= 0 ? first("stream") : settable();
        String shown = trackInfo(track);
        screen.rotate();
        // A list that a manager builds is loaded again first.
        host.until(() -> screen.text(R.id.track_title).equals(titles[0]));
        host.until(() -> trackInfoDialog() != null);
        // Only the title part, the text before the first "|", is compared after the rotation.
        assertEquals(shown.split("\\|")[0], ((TextView) trackInfoDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aRotationWhileAFilesInfoIsReadReadsItAgain() {
        // Only screens that have an asset row read a file's info this way.
        if (first("asset") < 0) {
            return;
        }
        List<Runnable> reads = new ArrayList<>();
        // The task executor only queues work here, so the read is still pending when the screen
        // rotates.
        ShadowPausedAsyncTask.overrideExecutor(reads::add);
        screen.contextMenu(first("asset"), R.string.audio_context_menu_track_info);
        screen.rotate();
        // An index loop over the live size also runs reads queued while earlier ones run, without
        // the ConcurrentModificationException an iterator would raise.
        for (int i = 0; i < reads.size(); i++) {
            reads.get(i).run();
        }
        host.until(() -> trackInfoDialog() != null);
        assertEquals(titles[first("asset")], ((TextView) trackInfoDialog().findViewById(R.id.title_text)).getText().toString());
    }

    /** The track whose info the screen is fetching. */
    private Object pendingItem() throws Exception {
        // Looks only at the screen class's own declared fields, not inherited ones. It returns the
        // value of the first field of type AudioItem whose name starts with "pending", and null
        // means no fetch is waiting.
        for (java.lang.reflect.Field field : type.getDeclaredFields()) {
            if (field.getType() == AudioItem.class && field.getName().startsWith("pending")) {
                field.setAccessible(true);
                return field.get(screen.activity());
            }
        }
        throw new AssertionError("no pending track field");
    }
}
