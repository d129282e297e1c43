/*
 * Round-trips a Playlist through Playlist.PlaylistLoader. A builder makes a two-track list with
 * repeat mode, author, expiry and current index set. One loader saves it to an app-private file,
 * and a new loader loads that file and creates a Playlist that must match in every one of those
 * fields. The second test tells apart load's two failures: a missing file throws
 * FileNotFoundException, while a file that is not JSON throws another IOException and leaves
 * hasFailed() true.
 */
package com.syrilor.myapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

    @Test
    public void aSavedPlaylistIsReadBackEqual() throws IOException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio596090/playlist_0", "Chimes");
        builder.ownerClassName = "com.syrilor.myapp.Audio596090";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.author = "Author";
        builder.expiry = 42;
        Playlist saved = builder.addTracks(new String[]{"chime_low.wav", "http://localhost/live"},
                new String[]{"Low", "Live"}, new String[]{"A low chime", "A stream"},
                new String[]{"asset", "stream"}).build();
        // Index 1 is the "stream" track, so after reading back, getCurrentItem() must be the one
        // whose type is a live stream.
        saved.setCurrentIndex(1);
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(RuntimeEnvironment.getApplication(), "test_playlist.json");
        Playlist read = loader.createPlaylist(RuntimeEnvironment.getApplication());

        assertTrue(read.isSameAs(saved));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals("Author", read.author);
        assertEquals(42, read.expiry);
        assertEquals(2, read.size());
        assertEquals(1, read.getCurrentIndex());
        assertTrue(read.getItem(0).isSameTrack(saved.getItem(0)));
        assertEquals("A low chime", read.getItem(0).description);
        assertTrue(read.getCurrentItem().type.isLiveStream());
        // The loader is expected to set timestamp during load, so a positive value shows that the
        // file was read.
        assertTrue(loader.timestamp > 0);
    }

    @Test
    public void aMissingFileAndAnUnreadableOneFailApart() throws IOException {
        try {
            new Playlist.PlaylistLoader().load(RuntimeEnvironment.getApplication(), "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Mode 0 is Context.MODE_PRIVATE, the same app-private storage that load reads from.
        FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("bad.json", 0);
        out.write("not json".getBytes());
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(RuntimeEnvironment.getApplication(), "bad.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            assertTrue(loader.hasFailed());
        }
    }
}
