/*
 * Tests the three metadata tasks. HttpMetadataTask takes a stream URL, reads its status page and
 * reports either a LoadedPlaylist or an error code to its PlaylistCallback. AssetMetadataTask and
 * RemoteMetadataTask read tags through MediaMetadataRetriever, which Robolectric's shadow answers
 * only from metadata registered beforehand. Every result goes into the single delivered list in
 * arrival order, and each test polls Host.until for enough entries before asserting. tearDown
 * counts down Host.held so that a latch set by the cancellation test leaves nothing blocked.
 */
package com.syrilor.myapp;

import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MetadataTasksTest {
    private Host host;
    /**
     * Holds LoadedPlaylist and TrackInfo objects, error strings and nulls alike; the tests cast
     * each entry to the kind they expect at that index.
     */
    private final List<Object> delivered = new ArrayList<>();
    private HttpServer statusServer;

    /**
     * An error is recorded as the URL, a space and the code, so tests compare against strings such
     * as url + " -1".
     */
    private final HttpMetadataTask.PlaylistCallback callback = new HttpMetadataTask.PlaylistCallback() {
        @Override
        public void onLoaded(LoadedPlaylist metadata) {
            delivered.add(metadata);
        }

        @Override
        public void onError(String url, int code) {
            delivered.add(url + " " + code);
        }
    };

    @Before
    public void setUp() {
        host = new Host();
        Host.serveStubs();
    }

    @After
    public void tearDown() {
        Host.held.countDown();
        if (statusServer != null) {
            statusServer.stop(0);
        }
    }

    /** A stream server of its own whose status page has this body. */
    private String streamServing(String body) throws IOException {
        // Port 0 lets the system choose a free port, so the returned URL is built from the bound
        // port. The page is served at /7.html while the URL ends in /stream, so the task is
        // expected to reach the status page from the stream address.
        statusServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        statusServer.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        statusServer.start();
        return "http://localhost:" + statusServer.getAddress().getPort() + "/stream";
    }

    private void fetchStatus(String streamUrl, int answers) {
        new HttpMetadataTask(callback).execute(streamUrl);
        // The count lets a caller wait for an error and also for the null that follows it.
        host.until(() -> delivered.size() >= answers);
    }

    @Test
    public void aStatusPageGivesTheStreamDetails() {
        fetchStatus("http://localhost:8808/stream", 1);
        LoadedPlaylist metadata = (LoadedPlaylist) delivered.get(0);
        assertEquals(1, metadata.streamStatus);
        assertEquals(3, metadata.currentListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(12, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Tone Radio - Live A", metadata.getSongTitle());
    }

    @Test
    public void unusablePagesAndNoServerReportACodeThenNoDetails() throws IOException {
        // A page with no comma-separated numbers is expected to give -1, and after every error the
        // callback also receives a null.
        String notAStatusPage = streamServing("<html><body>Welcome</body></html>");
        fetchStatus(notAStatusPage, 2);
        assertEquals(notAStatusPage + " -1", delivered.get(0));
        assertNull(delivered.get(1));
        statusServer.stop(0);

        delivered.clear();
        // Four numbers are fewer than the task needs, giving -3 instead of -1.
        String shortOfFields = streamServing("<html><body>3,1,12,100</body></html>");
        fetchStatus(shortOfFields, 2);
        assertEquals(shortOfFields + " -3", delivered.get(0));
        assertNull(delivered.get(1));
        statusServer.stop(0);

        // The server behind shortOfFields was stopped just above, so the same URL now finds
        // nothing listening and the code is -2. The test checks only the end of the string.
        delivered.clear();
        fetchStatus(shortOfFields, 2);
        assertTrue(((String) delivered.get(0)).endsWith(" -2"));
        assertNull(delivered.get(1));
    }

    @Test
    public void tagsOfAnAssetAndOfARemoteFile() {
        // The shadow matches metadata by data source, so the asset's tags are keyed by
        // host.asset(...) and the remote file's tags by its exact URL string.
        DataSource asset = host.asset("chime_low.wav");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Chimes");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8808/episode_1.wav",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        TrackInfoListener listener = delivered::add;

        try {
            new AssetMetadataTask(listener).execute(host.app.getAssets().openFd("chime_low.wav"));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        new RemoteMetadataTask(listener).execute("http://localhost:8808/episode_1.wav");
        new RemoteMetadataTask(listener).execute("http://localhost:8808/untagged.wav");
        // Three results are expected: two TrackInfo objects, then a null for untagged.wav, which
        // has no metadata registered.
        host.until(() -> delivered.size() == 3);

        TrackInfo assetInfo = (TrackInfo) delivered.get(0);
        assertEquals("Low", assetInfo.title);
        assertEquals("Chimes", assetInfo.artist);
        // A tag that was never registered reads back as an empty string, not null.
        assertEquals("", assetInfo.album);
        assertEquals("Tones", ((TrackInfo) delivered.get(1)).album);
        assertNull("nothing readable", delivered.get(2));
    }

    @Test
    public void aCancelledTaskDeliversNothing() throws InterruptedException {
        // An unreleased latch is put in Host.held before the request. The test then waits until
        // Host has counted that request, cancels the task and only then releases the latch.
        Host.held = new CountDownLatch(1);
        int before = Host.requests.get();
        HttpMetadataTask task = new HttpMetadataTask(callback);
        task.execute("http://localhost:8808/stream");
        host.until(() -> Host.requests.get() > before);
        task.cancel(true);
        Host.held.countDown();
        host.until(task::isCancelled);
        // The sleep and idle give any late result time to reach the main looper, so an empty list
        // shows that nothing was delivered after cancel.
        Thread.sleep(200);
        host.idle();
        assertTrue(delivered.isEmpty());
    }
}
