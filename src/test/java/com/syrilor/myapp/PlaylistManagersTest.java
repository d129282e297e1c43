/*
 * Runs the same intent-driven jobs against each of the five playlist manager services. Each
 * parameter row adapts a manager's differently named static setter, getter and status reader to
 * one Consumer, Supplier and Function shape. A test starts the service with an explicit intent and
 * runs host.deliver(). It then waits in order for the recorded broadcasts, whose actions all start
 * with the screen's own prefix. The expansion fills a template list from resource arrays, then
 * saves it, loads it by age, reports missing or stale files, and reports failure or cancellation
 * through an ERROR broadcast.
 */
package com.syrilor.myapp;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The five playlist managers are separate code, so each goes through its own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * The extra keys are shared by all managers, while the action and broadcast names carry each
     * screen's name in prefix.
     */
    private static final String EXTRA = "com.syrilor.myapp.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(
                manager("Audio596090", Audio596090_PlaylistManager.class, Audio596090_PlaylistManager::setLoadedPlaylist,
                        Audio596090_PlaylistManager::getLoadedPlaylist, Audio596090_PlaylistManager::getStatus),
                manager("Audio596094", Audio596094_PlaylistManager.class, Audio596094_PlaylistManager::setCurrentPlaylist,
                        Audio596094_PlaylistManager::getCurrentPlaylist, Audio596094_PlaylistManager::readStatus),
                manager("Audio596105", Audio596105_PlaylistManager.class, Audio596105_PlaylistManager::setLastPlaylist,
                        Audio596105_PlaylistManager::getLastPlaylist, Audio596105_PlaylistManager::readStatus),
                manager("Audio596108", Audio596108_PlaylistManager.class, Audio596108_PlaylistManager::setCurrentPlaylist,
                        Audio596108_PlaylistManager::getCurrentPlaylist, Audio596108_PlaylistManager::loadStatus),
                manager("Audio596110", Audio596110_PlaylistManager.class, Audio596110_PlaylistManager::setLoadedPlaylist,
                        Audio596110_PlaylistManager::getLoadedPlaylist, Audio596110_PlaylistManager::getStatus));
    }

    /**
     * Order must match the constructor's parameters, since the runner passes each array to it
     * position by position.
     */
    private static Object[] manager(String screen, Class<? extends Service> type, Consumer<Playlist> set,
                                    Supplier<Playlist> get, Function<ContextWrapper, PlaylistStatus> status) {
        return new Object[]{screen, type, set, get, status};
    }

    private final String screen;
    private final Class<? extends Service> type;
    private final Consumer<Playlist> set;
    private final Supplier<Playlist> get;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final String prefix;
    private Host host;
    private List<Intent> broadcasts;

    public PlaylistManagersTest(String screen, Class<? extends Service> type, Consumer<Playlist> set,
                                Supplier<Playlist> get, Function<ContextWrapper, PlaylistStatus> status) {
        this.screen = screen;
        this.type = type;
        this.set = set;
        this.get = get;
        this.status = status;
        // For example, screen "Audio596090" gives actions such as
        // "com.syrilor.myapp.Audio596090.PlaylistManager.action.LOAD".
        this.prefix = "com.syrilor.myapp." + screen + ".PlaylistManager.";
    }

    @Before
    public void setUp() {
        host = new Host();
        Host.serveStubs();
        // Every broadcast outcome is recorded into one list, so received(n) can check the nth
        // answer whatever its action.
        broadcasts = host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        // Both switches are static on Host, so they are reset after every test to keep one test's
        // failure or held request from reaching the next.
        Host.down = false;
        Host.held.countDown();
    }

    private Intent send(String action) {
        // An explicit intent aimed at the parameter's service class, with the file name kept apart
        // per screen so managers never share a saved file.
        Intent intent = new Intent(prefix + "action." + action, null, host.app, type);
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        return intent;
    }

    private Intent received(int count) {
        // Waits until at least count broadcasts are recorded; index count - 1 is then the newest
        // one.
        host.await(broadcasts, count);
        return broadcasts.get(count - 1);
    }

    private void expand() {
        // The template has no name and no tracks. Expansion takes both from the feed and the
        // arrays, so afterwards the name is "Tone Podcast" and there are four items.
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(screen + "/playlist", null);
        template.ownerClassName = "com.syrilor.myapp." + screen;
        set.accept(template.build());
        Intent intent = send("EXPAND");
        // Every manager is given Audio596108's arrays, so expected titles and URLs are the same
        // for all parameters.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio596108_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio596108_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio596108_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio596108_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        host.app.startService(intent);
        host.deliver();
    }

    private String load(int count) {
        Intent intent = send("LOAD");
        // 86400000 ms is one day. A file made two days older below exceeds it, so the load answers
        // STALE.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        host.app.startService(intent);
        host.deliver();
        Intent answer = received(count);
        // Yields the action with the prefix removed plus the STATUS extra. A successful load
        // carries no STATUS, so it reads "broadcast.PLAYLIST_LOADED null".
        return answer.getAction().substring(prefix.length()) + " " + answer.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandsSavesAndLoadsByAge() {
        expand();
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received(1).getAction());
        Playlist expanded = get.get();
        assertEquals("three episodes and the asset", 4, expanded.size());
        assertEquals("Episode 2: A and C sharp", expanded.getItem(1).title);
        assertEquals("http://localhost:8808/episode_2.wav", expanded.getItem(1).url);
        assertEquals(AudioItem.TrackType.URL, expanded.getItem(1).type);
        assertEquals("Low Chime", expanded.getItem(3).title);
        assertEquals("Tone Podcast", expanded.name);
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", received(2).getAction());
        assertEquals(PlaylistStatus.SAVED, status.apply(host.app));

        // Clearing the current list means the next check can only pass if the list really came
        // back from the file.
        set.accept(null);
        assertEquals("broadcast.PLAYLIST_LOADED null", load(3));
        assertTrue(get.get().isSameAs(expanded));
        assertEquals(4, get.get().size());
        assertEquals(PlaylistStatus.FRESH, status.apply(host.app));

        File file = host.app.getFileStreamPath(screen + "_playlist.json");
        file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", load(4));

        file.delete();
        // Once the file is deleted, the same load reports NOT_FOUND instead of STALE.
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", load(5));

        // SAVE needs a current list to write, so the expanded one is set back first; the file then
        // exists again.
        set.accept(expanded);
        host.app.startService(send("SAVE"));
        host.deliver();
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", received(6).getAction());
        assertTrue(file.exists());
    }

    @Test
    public void aFeedThatCannotBeFetchedLeavesNoList() {
        // With the stub feed down, expansion fails. The template stays set with zero tracks
        // instead of being cleared.
        Host.down = true;
        expand();
        Intent error = received(1);
        assertEquals(prefix + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertNotNull("the list to expand is kept", get.get());
        assertEquals(0, get.get().size());
    }

    @Test
    public void aCancelledExpansionEndsCancelled() throws InterruptedException {
        Host.held = new CountDownLatch(1);
        int before = Host.requests.get();
        expand();
        // Spins until Host has counted the feed request, so the CANCEL intent arrives while the
        // expansion is blocked on the held latch.
        while (Host.requests.get() == before) {
            Thread.sleep(5);
        }
        // CANCEL carries no file name extra, unlike the intents built by send.
        host.app.startService(new Intent(prefix + "action.CANCEL", null, host.app, type));
        host.deliver();
        // Releasing the latch only after cancel lets the blocked fetch finish into a task already
        // cancelled, which must report CANCELLED_EXPANDING.
        Host.held.countDown();
        Intent error = received(1);
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(host.app));
    }
}
