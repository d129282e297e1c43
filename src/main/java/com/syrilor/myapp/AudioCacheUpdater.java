/*
 * Records a finished download in a cache map and saves it. The map used is the one registered
 * under the given file name if there is one, else the one read from that file, else a new empty
 * map. The KEY entry is marked cached, given PATH as its file name and set to DOWNLOADED, then
 * written through AudioCacheSaver.write. The reply broadcast repeats every extra of the request,
 * so receivers can tell which download it answers.
 */
package com.syrilor.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download (KEY, PATH) in a cache map that is not the service's current one
 * (AUDIO_CACHE_FILENAME) and writes that map's file; answers SAVED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_save_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.syrilor.myapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.syrilor.myapp.extra.KEY");
        String event = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setCached(key, true);
            map.setFileName(key, intent.getStringExtra("com.syrilor.myapp.extra.PATH"));
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException e) {
            event = "ERROR";
        }
        Intent broadcast = new Intent("com.syrilor.myapp.AudioCacheUpdater.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
