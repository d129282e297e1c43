/*
 * Saves an in-memory audio cache map to an app-private file as UTF-8 JSON. A request names the
 * file, and onHandleIntent looks up the map registered under that name with AudioCacheService. It
 * writes the map with write, then broadcasts SAVED or ERROR locally, carrying the same file name.
 * The service runs in the foreground with the saving notification while the worker thread handles
 * requests one by one. AudioCacheUpdater shares write and savingNotification.
 */
package com.syrilor.myapp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file of the app's files, and answers
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started as a foreground service, it shows that it is saving.
        startForeground(R.id.audio_save_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.syrilor.myapp.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
        String event = "SAVED";
        try {
            // An unregistered name is handled like a failed write, so the sender gets an ERROR
            // reply rather than no reply.
            if (map == null) {
                throw new IOException("No cache is registered as " + filename);
            }
            write(this, filename, map);
        } catch (IOException e) {
            event = "ERROR";
        }
        Intent broadcast = new Intent("com.syrilor.myapp.AudioCacheSaver.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.syrilor.myapp.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        try {
            // The JSON is built before the file is opened, so a map that cannot be serialized
            // leaves the existing file untouched. Opening with MODE_PRIVATE replaces the file's
            // old content.
            byte[] json = map.toJson().getBytes("UTF-8");
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json);
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
