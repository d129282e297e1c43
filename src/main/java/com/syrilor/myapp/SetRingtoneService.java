/*
 * Runs each request on the IntentService worker thread: onHandleIntent reads the item, folder and
 * sound type from extras and refuses missing items and live streams. For the rest, setAsSound
 * creates the MediaStore entry, streams the audio into it from an asset or over HTTP, and only
 * then sets the default. Every failure ends as one ERROR broadcast that names the sound type.
 */
package com.syrilor.myapp;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio into the
 * shared Ringtones, Notifications or Alarms directory, registers it with MediaStore as that kind
 * of sound and sets it as the default. Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of every action and extra key this service reads or sends; clients must build the
     * same strings.
     */
    private static final String PREFIX = "com.syrilor.myapp.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means TYPE_RINGTONE; any value other than TYPE_ALARM and
        // TYPE_NOTIFICATION is treated as a ringtone, both here and in setAsSound.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        Intent answer;
        // These are refused before any entry or file exists, so nothing needs undoing.
        if (item == null || item.type.isLiveStream()) {
            answer = new Intent(PREFIX + "ERROR");
            answer.putExtra(PREFIX + "MESSAGE", getString(R.string.unable_to_set_live_stream, typeName));
        } else {
            try {
                Uri uri = setAsSound(item, folder, type);
                answer = new Intent(PREFIX + "RINGTONE_SET");
                answer.putExtra(PREFIX + "RINGTONE_TYPE", type);
                answer.putExtra(PREFIX + "URI", uri);
            } catch (IOException | RuntimeException e) {
                answer = new Intent(PREFIX + "ERROR");
                answer.putExtra(PREFIX + "MESSAGE", getString(R.string.unable_to_set_sound, typeName));
            }
        }
        // Receivers' filters must list CATEGORY_DEFAULT, since an intent matches a filter only if
        // every one of its categories is in that filter.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private Uri setAsSound(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file is named after the URL's last path segment, e.g. a/b/chime.wav gives chime.wav;
        // before Q an existing file of that name is overwritten.
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Exactly one flag is true, and it matches the directory chosen above by the same rule.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        OutputStream out;
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The shared directories are MediaStore's to write: the file is named, placed and opened through it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = uri != null ? getContentResolver().openOutputStream(uri) : null;
        } else {
            // Before Q the public directory is written directly; if it cannot be created, the
            // method aborts before any entry is inserted.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            File file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            out = new FileOutputStream(file);
        }
        // No entry or no stream means nothing can be written, and onHandleIntent turns this into
        // ERROR.
        if (uri == null || out == null) {
            throw new IOException("not registered: " + name);
        }
        HttpURLConnection connection = null;
        try {
            InputStream in;
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
            } else {
                connection = (HttpURLConnection) new URL(item.url).openConnection();
                // Any status other than 200 fails the copy, which then deletes the entry below.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                in = connection.getInputStream();
            }
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A failed copy deletes the entry, so no half-written sound stays registered; the
            // exception is then rethrown.
            getContentResolver().delete(uri, null, null);
            throw e;
        } finally {
            out.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The default is set only after a complete copy. This needs permission to write system
        // settings, and a refusal throws and becomes ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }
}
