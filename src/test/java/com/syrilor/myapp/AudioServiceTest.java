/*
 * Exercises AudioService playback with a two-track playlist: an asset of 3000 ms and a remote file
 * of 5000 ms, whose lengths Host registers with the media player shadow. Commands go in as start
 * intents and time moves only through host.pass, so a track ends exactly when the test advances
 * the looper by its length.
 */
package com.syrilor.myapp;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Host host;
    private AudioService service;
    private Playlist playlist;
    private List<Intent> states;

    @Before
    public void setUp() {
        host = new Host();
        host.assetMedia("chime_low.wav", 3000);
        host.media("http://localhost/two.mp3", 5000);
        playlist = new Playlist.PlaylistBuilder("test/playlist", "Test")
                .addTracks(new String[]{"chime_low.wav", "http://localhost/two.mp3"},
                        new String[]{"One", "Two"}, new String[]{"", ""}, new String[]{"asset", "url"})
                .build();
        service = host.service(AudioService.class);
        service.setPlaylist(playlist);
        // Registered after setPlaylist, so any broadcast that setPlaylist sends is not recorded.
        states = host.record("com.syrilor.myapp.broadcast.STATE_CHANGED");
    }

    /**
     * Index -1 is passed for commands that take no track; each send also lets 100 ms pass so the
     * service reacts before the assertions.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, host.app, AudioService.class);
        intent.putExtra("com.syrilor.myapp.extra.TRACK_INDEX", index);
        host.app.startService(intent);
        host.pass(100);
    }

    private List<String> stateNames() {
        List<String> names = new ArrayList<>();
        for (Intent intent : states) {
            names.add(intent.getStringExtra("com.syrilor.myapp.extra.STATE"));
        }
        return names;
    }

    @Test
    public void playsPausesResumesSkipsSeeksAndStops() {
        send(service.getPlayAction(), 0);
        assertEquals("[Preparing, Playing]", stateNames().toString());
        assertEquals("One", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int pausedAt = service.getCurrentPosition();
        // Play on a paused track resumes it; the index 0 passed along does not restart track 0.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertTrue("resumed, not restarted", service.getCurrentPosition() >= pausedAt);

        send(service.getNextAction(), -1);
        assertEquals("Two", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        assertEquals("One", service.getCurrentItem().title);

        // seekTo is a direct call, and pass(0) runs the looper so the seek completes.
        service.seekTo(2000);
        host.pass(0);
        assertEquals(2000, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // Track 1 is the last track and lasts 5000 ms, so passing exactly its length reaches its
        // end.
        send(service.getPlayAction(), 1);
        host.pass(5000);
        assertTrue("repeat off stops after the last track", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, the end of track 0 after 3000 ms starts that track again instead of
        // moving on.
        send(service.getPlayAction(), 0);
        host.pass(3000);
        assertEquals("One", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // Repeat is turned off mid-play, so the next end of track 0 moves on to Two, which is then
        // playing.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        host.pass(3000);
        assertEquals("Two", service.getNowPlayingText());

        // Two ends after 5000 ms and, under ALL_TRACKS, playback wraps to track 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        host.pass(5000);
        assertEquals("wraps to the first", "One", service.getNowPlayingText());
    }

    @Test
    public void shuffleFollowsTheShuffledOrder() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffled before the play, so getIndexInOrder gives the order the service is expected to
        // follow.
        playlist.shuffle();
        int first = playlist.getIndexInOrder(0);
        // Index -1 leaves the choice to the service, which must start at the first track of the
        // shuffled order.
        send(service.getPlayAction(), -1);
        assertEquals(first, playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        assertEquals(playlist.getIndexInOrder(1), playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotBePlayedGivesAnError() {
        // The media shadow throws IOException when this URL is opened, so the track cannot be
        // played.
        host.brokenMedia("http://localhost/broken.mp3");
        service.setPlaylist(new Playlist.PlaylistBuilder("test/broken", "Broken")
                .addTracks(new String[]{"http://localhost/broken.mp3"}, new String[]{"Broken"},
                        new String[]{""}, new String[]{"stream"}).build());
        List<Intent> errors = host.record("com.syrilor.myapp.broadcast.ERROR");
        send(service.getPlayAction(), 0);
        assertEquals(1, errors.size());
        assertEquals("Unable to play Broken", errors.get(0).getStringExtra("com.syrilor.myapp.extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }
}
