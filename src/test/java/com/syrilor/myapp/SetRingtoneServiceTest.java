/*
 * Tests a ringtone service by starting it with an intent that carries an item, a null folder and a
 * sound type, then waiting for its broadcast reply. The host records every broadcast with either
 * the success or the error action into one list, and each set() waits for exactly one more entry.
 * A success must report a URI that the system has made the default for that type. The URI must
 * also name a media row with the expected file name, directory and kind flag, and the stream
 * behind it must hold real audio. Failures must carry a specific message and leave no default set.
 */
package com.syrilor.myapp;

import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra and action name is this prefix plus a suffix.
     */
    private static final String PREFIX = "com.syrilor.myapp.SetRingtoneService.";
    private Host host;
    private List<Intent> answers;

    @Before
    public void setUp() {
        host = new Host();
        // Static and set up before any service is started, so the remote items below have
        // something to fetch from.
        Host.serveStubs();
        // One list for the whole test, filled by every reply with either action.
        answers = host.record(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
    }

    private Intent set(AudioItem item, int type) {
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", (String) null);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        host.app.startService(intent);
        // Waits for one more answer than have been recorded so far. Three calls in a row wait for
        // counts 1, 2 and 3, and each returns its own reply, not an earlier one.
        int count = answers.size() + 1;
        host.await(answers, count);
        return answers.get(count - 1);
    }

    private void assertSet(AudioItem item, int type, String directory, String fileName) {
        Intent answer = set(item, type);
        assertEquals(PREFIX + "RINGTONE_SET", answer.getAction());
        Uri uri = answer.getParcelableExtra(PREFIX + "URI");
        // The default for this type must be the very URI the service reported, not just some
        // ringtone.
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        try (Cursor row = host.app.getContentResolver().query(uri, null, null, null, null);
             InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            row.moveToFirst();
            assertEquals(fileName, row.getString(row.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(directory, row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
            // The flag column follows the type: a ringtone checks IS_RINGTONE, an alarm checks
            // IS_ALARM, and any other type checks IS_NOTIFICATION.
            assertEquals(1, row.getInt(row.getColumnIndex(type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.Media.IS_RINGTONE
                    : type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.Media.IS_ALARM : MediaStore.Audio.Media.IS_NOTIFICATION)));
            // skip returns the number of bytes it actually skipped, so this needs more than 10000
            // bytes, checking no further than 100000.
            assertTrue("the audio is there", in.skip(100000) > 10000);
        } catch (IOException e) {
            // An I/O error while querying, reading or closing fails the test.
            throw new AssertionError(e);
        }
    }

    @Test
    public void anAssetBecomesEachKindOfSound() {
        AudioItem chime = new AudioItem("Low Chime", "", "chime_low.wav", AudioItem.TrackType.ASSET);
        // One item is set three times in a row, and each call waits for its own new reply in the
        // shared list.
        assertSet(chime, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "chime_low.wav");
        assertSet(chime, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "chime_low.wav");
        assertSet(chime, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "chime_low.wav");
    }

    @Test
    public void aRemoteFileIsDownloadedFirst() {
        AudioItem episode = new AudioItem("Episode 1", "", "http://localhost:8808/episode_1.wav", AudioItem.TrackType.URL);
        // The stored file takes its name from the last path segment of the URL.
        assertSet(episode, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "episode_1.wav");
    }

    @Test
    public void aLiveStreamOrAMissingFileIsAnError() {
        Intent answer = set(new AudioItem("Radio", "", "http://localhost:8808/stream", AudioItem.TrackType.STREAM),
                RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "ERROR", answer.getAction());
        // The message names the requested kind, here "alarm sound", in lowercase words.
        assertEquals("A live stream cannot be set as alarm sound.", answer.getStringExtra(PREFIX + "MESSAGE"));

        answer = set(new AudioItem("Gone", "", "http://localhost:8808/gone.wav", AudioItem.TrackType.URL),
                RingtoneManager.TYPE_RINGTONE);
        assertEquals("Unable to set the track as ringtone.", answer.getStringExtra(PREFIX + "MESSAGE"));
        // A failed set must leave the default ringtone unset in the fresh test environment.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) == null);
    }
}
