/*
 * Drives AudioCacheService through Host against the stub HTTP server. Every test records the
 * cache's local broadcasts, starts work with start intents or direct calls, and waits with
 * host.until while the main looper and server threads run. The cases cover a download with
 * autoplay, a repeated request, a deletion, a cancellation, a 404, and saving, reloading and
 * merging the cache map.
 */
package com.syrilor.myapp;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These prefixes must match the strings the service sends; a mismatch shows only as a 10 s
     * timeout in awaitEvent.
     */
    private static final String BROADCAST = "com.syrilor.myapp.AudioCache.broadcast.";
    private static final String EXTRA = "com.syrilor.myapp.extra.";
    private static final String EPISODE = "http://localhost:8808/episode_1.wav";
    private Host host;
    private AudioCacheService cache;
    private List<Intent> events;

    @Before
    public void setUp() {
        startProcess();
    }

    /**
     * Also reused mid-test to imitate a restart: the new Host clears static state, so the service
     * must rebuild its map from the saved file.
     */
    private void startProcess() {
        host = new Host();
        Host.serveStubs();
        cache = host.service(AudioCacheService.class);
        events = host.record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED");
    }

    @After
    public void tearDown() {
        // Releases any request a test left held, so no server thread stays blocked, and deletes
        // the cache files so the next test starts empty.
        Host.held.countDown();
        new File(cache.getCacheDirectory()).listFiles(file -> file.delete());
    }

    /**
     * Builds an explicit start intent; host.deliver or host.until hands it to the service.
     */
    private Intent request(String action, String url) {
        Intent intent = new Intent("com.syrilor.myapp.AudioCache.action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", url);
        return intent;
    }

    /**
     * Returns the newest broadcast with that action, waiting up to 10 s; a broadcast sent earlier
     * in the test satisfies it too.
     */
    private Intent awaitEvent(String name) {
        host.until(() -> last(name) != null);
        return last(name);
    }

    private Intent last(String name) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).getAction().equals(BROADCAST + name)) {
                return events.get(i);
            }
        }
        return null;
    }

    @Test
    public void aDownloadIsCachedReportedAndAutoplayedFromItsCopy() {
        // Registers decodable lengths for the stub files, so the downloaded WAV can be played.
        host.standInMedia();
        cache.setCurrentCache("audio_cache.dat");
        AudioService audio = host.service(AudioService.class);
        audio.setPlaylist(new Playlist.PlaylistBuilder("p", "P").addTracks(new String[]{EPISODE},
                new String[]{"Episode 1"}, new String[]{""}, new String[]{"url"}).build());
        Intent play = new Intent(audio.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 0);
        List<Intent> statuses = host.record(BROADCAST + "STATUS_CHANGE");

        Intent download = request("DOWNLOAD", EPISODE);
        download.putExtra(EXTRA + "AUTOPLAY", true);
        // The assertions below expect the service to fire this PendingIntent once the download
        // ends, which starts AudioService on track 0.
        download.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(host.app, 1, play, 0));
        host.app.startService(download);
        String path = awaitEvent("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");

        assertEquals(16044, new File(path).length());
        CacheItem item = cache.getCacheItem(EPISODE);
        assertTrue(item.cacheFlag);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(path, cache.getLocalPath(EPISODE));
        List<String> states = new ArrayList<>();
        for (Intent status : statuses) {
            states.add(status.getStringExtra(EXTRA + "STATUS"));
        }
        // Each status change is one broadcast, so this also checks that no state repeats or is
        // skipped.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states.toString());
        assertTrue("the download notification is gone", shadowOf(cache).isForegroundStopped());
        // The autoplay start intent reaches AudioService only when Host delivers it; pass(100)
        // does that and lets preparation run.
        host.pass(100);
        assertTrue("the autoplay intent played it", audio.isPlaying());
        assertFalse("from the downloaded copy", audio.isStreaming());

        host.app.startService(request("DOWNLOAD", EPISODE));
        assertEquals(path, awaitEvent("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue("no notification is left up for a request that needs no download",
                shadowOf(cache).isForegroundStopped());

        host.app.startService(request("DELETE", EPISODE));
        awaitEvent("DELETED");
        assertFalse(new File(path).exists());
        assertFalse(cache.getCacheItem(EPISODE).cacheFlag);
    }

    @Test
    public void aCancelledAndAFailingDownload() {
        // Holding the server lets the test cancel while the download is surely in flight:
        // DOWNLOADING has been sent and the request counter has risen.
        Host.held = new CountDownLatch(1);
        int before = Host.requests.get();
        assertTrue(cache.requestDownload(EPISODE));
        awaitEvent("DOWNLOADING");
        host.until(() -> Host.requests.get() > before);
        cache.cancelDownload(EPISODE);
        // Runs the main looper so the cancel is handled before the held response is released.
        host.deliver();
        Host.held.countDown();
        host.until(() -> cache.getCacheItem(EPISODE).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.getCacheItem(EPISODE).cacheFlag);
        assertFalse(new File(cache.getLocalPath(EPISODE)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());

        String missing = "http://localhost:8808/missing.wav";
        // A file missing from stubs/www makes the server answer 404.
        cache.requestDownload(missing);
        awaitEvent("ERROR");
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(missing).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theMapIsSavedToItsFileAndLoadedBack() throws IOException {
        cache.setCurrentCache("test_cache.dat");
        host.deliver();
        cache.requestDownload(EPISODE);
        awaitEvent("DOWNLOADED");
        assertEquals("test_cache.dat", awaitEvent("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A fresh Host with the same files on disk: because the static maps were cleared, the flag
        // read back must come from test_cache.dat.
        startProcess();
        cache.setCurrentCache("test_cache.dat");
        awaitEvent("LOADED");
        assertTrue(cache.getCacheItem(EPISODE).cacheFlag);

        // Another screen's map is merged into the current one, and its file deleted.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setCached("http://localhost:8808/episode_2.wav", true);
        AudioCacheSaver.write(host.app, "screen_cache.dat", other);
        cache.mergeCache("screen_cache.dat");
        // Merging happens asynchronously, so the test polls for the new entry and then for the
        // removal of the file.
        host.until(() -> cache.containsItem("http://localhost:8808/episode_2.wav"));
        assertTrue(cache.getCacheItem(EPISODE).cacheFlag);
        host.until(() -> !host.app.getFileStreamPath("screen_cache.dat").exists());
    }
}
