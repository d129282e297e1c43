/*
 * Runs on IntentService's single worker thread, one intent at a time. The FILENAME extra names a
 * file among the app's private files, read() turns its UTF-8 JSON into an AudioCacheMap, and the
 * outcome becomes the last part of a local broadcast's action.
 */
package com.syrilor.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map file FILENAME of the app's files, registers the map with AudioCacheService
 * under that name and answers LOADED; FILE_NOT_FOUND or ERROR when it cannot.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.syrilor.myapp.extra.FILENAME");
        // LOADED stays unless read() throws; a malformed JSON file also ends as ERROR, because
        // read() wraps JSONException in an IOException.
        String event = "LOADED";
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            event = "ERROR";
        }
        Intent broadcast = new Intent("com.syrilor.myapp.AudioCacheLoader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.syrilor.myapp.extra.FILENAME", filename);
        // MERGE_AND_DELETE is passed on from the request unchanged, false when it was absent;
        // nothing here acts on it.
        broadcast.putExtra("com.syrilor.myapp.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.syrilor.myapp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop ends when read() returns -1 at the end of the stream; an empty file leaves
            // text empty, and the JSON parse then fails.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                text.write(buffer, 0, n);
            }
            return AudioCacheMap.fromJson(text.toString("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
