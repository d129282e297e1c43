package com.syrilor.myapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.syrilor.myapp.AudioCacheMap.CacheDeleteCallback;
import com.syrilor.myapp.CacheItem.CacheState;
import com.syrilor.myapp.CacheStatusObserver.CacheStatusCallback;
import com.syrilor.myapp.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service handles loading and saving of the AudioCacheMap.
 * In addition, it manages the background downloading of audio files.  Client classes can enqueue
 * files for download, or set cache items.  Once a file download is complete, the service
 * broadcasts an intent with details of the downloaded file.
 */
public class AudioCacheService extends Service implements CacheStatusObserver {
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Empty means no cache name chosen yet. setCurrentCache then keeps the data already in memory.
	 */
	private String currentName = "";
	private long lastSaveTime; // the last time the cache was saved
	private long lastChangeTime; // the last time the status of an item in the cache changed
	
	private NotificationManager notificationManager;
	
	private AudioCacheSaverReceiver saverReceiver;
	private String pendingSaveName;
	private AudioCacheLoaderReceiver loaderReceiver;
	private String pendingLoadName;
	/**
	 * Empty means no load is waiting. Cleared when that load starts.
	 */
	private String queuedLoadName = "";
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationCompat.Builder notificationBuilder;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	// keeps track of file download requests that have not been completed or cancelled
	private Set<String> queuedUrls; // a set of URLs that have been sent to the download queue but haven't finished yet
	/**
	 * Raised only in startForegroundNotification, lowered on completion, cancel or error, and
	 * never left below zero.
	 */
	private int activeDownloads; // a count of how many downloads are underway
	
	/*
	 * When a cache is requested, it is kept in memory in this Map in case another cache needs it
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Maps report deletions through this callback. A false result becomes a localized error naming
	 * the path.
	 */
	private CacheDeleteCallback deleteCallback = new CacheDeleteCallback() {
		@Override
		public void onDeleted(String key, String localPath, boolean result) {
			if (result)
				broadcastDeleted(key, localPath);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, localPath));
		}
	};
	
	// Use a dummy cache until we are ready to switchToCache.  This prevents the application from
	// causing errors if it makes any method calls to the AudioCacheService before it is ready.
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
	
	private CacheStatusCallback listener;
	
	// this is used to notify listeners when the status of a cache item has changed
	private CacheStatusCallback statusListener = new CacheStatusCallback() {
		@Override
		public void onStatusChanged(String key, CacheState status) {
			// Every status change makes isDirty true until the next completed save.
			lastChangeTime = System.currentTimeMillis();
			Intent broadcast = new Intent();
			broadcast.setAction("com.syrilor.myapp.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.syrilor.myapp.extra.STATUS", status.name());
			broadcast.putExtra("com.syrilor.myapp.extra.FILE", key);
			localBroadcastManager.sendBroadcast(broadcast);
			if (listener != null)
				listener.onStatusChanged(key, status);
		}
	};
	
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
        	if ("com.syrilor.myapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        		final String filename = intent.getStringExtra("com.syrilor.myapp.extra.FILENAME");
        		// Only the save this instance started is reported. Broadcasts for other names, or
        		// arriving after pendingSaveName was cleared, are ignored.
        		if (filename == null || !filename.equals(pendingSaveName))
        			return;  // it's not our file
        		
        		lastSaveTime = System.currentTimeMillis(); // update last save so the save service knows that a save is not needed 
        		Intent broadcast = new Intent();
        		broadcast.setAction("com.syrilor.myapp.AudioCache.broadcast.SAVED");
        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        		broadcast.putExtra("com.syrilor.myapp.extra.FILENAME", filename);
        		localBroadcastManager.sendBroadcast(broadcast);
        		pendingSaveName = "";
        		
        		// A load that waited for this save is started once the save ends, whether it
        		// saved, was cancelled or failed.
        		if (queuedLoadName != null && queuedLoadName.length() > 0) { // start the queued loader
        			startLoader(queuedLoadName);
        			queuedLoadName = "";
        		}
        		return;
        	}
    		
        	if ("com.syrilor.myapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        		final String filename = intent.getStringExtra("com.syrilor.myapp.extra.FILENAME");
        		if (filename == null || !filename.equals(pendingSaveName))
        			return;  // it's not our file
        		broadcastCancelled(filename);
        		pendingSaveName = "";
        		
        		if (queuedLoadName != null && queuedLoadName.length() > 0) { // start the queued loader
        			startLoader(queuedLoadName);
        			queuedLoadName = "";
        		}
        		return;
        	}
        	
        	if ("com.syrilor.myapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        		final String filename = intent.getStringExtra("com.syrilor.myapp.extra.FILENAME");
        		if (filename == null || !filename.equals(pendingSaveName))
        			return;  // it's not our file
        		
        		broadcastError();
        		pendingSaveName = "";
        		
        		if (queuedLoadName != null && queuedLoadName.length() > 0) { // start the queued loader
        			startLoader(queuedLoadName);
        			queuedLoadName = "";
        		}
        	}
        }
    }

    // this receiver listens for cache loading broadcasts, including those caused by the merge feature
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		final String action = intent.getAction();
    		if ("com.syrilor.myapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
    			final String filename = intent.getStringExtra("com.syrilor.myapp.extra.FILENAME");
    			if (filename != null && filename.length() > 0) {
    				// In merge-and-delete, the loaded map for filename absorbs the current cache's
    				// data and becomes the current cache. The current name is then registered to
    				// it, and its source file is deleted. The name is marked not found and dropped
    				// from cacheMaps, so it cannot be merged again.
    				if (intent.getBooleanExtra("com.syrilor.myapp.extra.MERGE_AND_DELETE", false)) { // delete the source map file and merge to the current map
    					boolean success = false;
    					if (filename.length() > 0 && !filename.equals(currentName)) {
    						final AudioCacheMap otherMap = getRegisteredCache(filename);
    						if (otherMap != null) {
    							otherMap.deleteCallback = deleteCallback;
    	    					otherMap.statusListener = statusListener;
    							// Merge direction is current into other: otherMap receives the
    							// current items before it replaces cache. Skipped when both are
    							// the same object.
    							if (otherMap != cache && cache != null)
    								otherMap.merge(cache); // update the other map's items as needed, then we will switchToCache
        						cache = otherMap; // switchToCache over to the other map
        						success = true;
        						
        						// After the swap, currentName resolves to the merged map, so later
        						// saves and switches under that name use it.
        						registerCache(currentName, cache); // register the currentName with the other map
        						
        						// delete the other file
        						final File f = getFileStreamPath(filename);
        						final String path = f.getAbsolutePath();
        						if (f.exists()) { 
        							// we delete the file here in the service rather than letting the loader do it
        		        			FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback() {
        		        				@Override
        		        				public void onComplete(boolean result) {
        		        					// the result of deleting the old file is ignored
        		        				}});
        		        			task.execute(path);
        						}
        						// mergeCache checks this flag, so a later merge request for the
        						// same name does nothing.
        						markNotFound(AudioCacheService.this, filename); // make sure this file doesn't get loaded in future
        						if (filename != null && filename.length() > 0 && cacheMaps != null)
        							cacheMaps.remove(filename); // remove this name from the map collection
    						}
    					}
	    				if (success) {
	    					lastChangeTime = System.currentTimeMillis();
	    					broadcastLoaded(filename);
	    				}
    				} else { // this loader was just called normally
	    				// A plain load result is applied only if its name is still the current
	    				// one. Results for a name the service has since switched away from are
	    				// dropped here.
	    				if (filename.equals(currentName)) {
	    					// pendingLoadName still equals filename at this point. If
	    					// switchToCache finds no registered map, its own startLoader call is a
	    					// no-op, so no second load is started before pendingLoadName is
	    					// cleared below.
	    					switchToCache(filename, true);
	    					if (filename.equals(queuedLoadName)) // remove any queued requests to load it
	    						queuedLoadName = "";
	    					lastChangeTime = System.currentTimeMillis();
	    					broadcastLoaded(filename);
	    					pendingLoadName = "";
	    				}
    				}
    			}
    			return;
    		}
    		
    		if ("com.syrilor.myapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        		final String filename = intent.getStringExtra("com.syrilor.myapp.extra.FILENAME");
        		if (filename != null && filename.equals(pendingLoadName)) {
	        		broadcastCancelled(filename);
	        		pendingLoadName = "";
        		}
        		return;
    		}
        	
    		if ("com.syrilor.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
    			// merge-and-delete requests don't broadcast an error here
    			final String filename = intent.getStringExtra("com.syrilor.myapp.extra.FILENAME");
    			// A missing file for a merge is marked, so mergeCache skips that name from then
    			// on. No error is broadcast.
    			if (intent.getBooleanExtra("com.syrilor.myapp.extra.MERGE_AND_DELETE", false))
    				markNotFound(AudioCacheService.this, filename); // just make sure any future attempts to load this cache from the original file do not work
    			else {
	    			if (filename != null && filename.equals(pendingLoadName)) {
	    				broadcastError();
		        		pendingLoadName = "";
	    			}
    			}
        		return;
        	}
        	
        	if ("com.syrilor.myapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        		// Merge-and-delete errors are dropped silently, and pendingLoadName is left as it
        		// is.
        		if (intent.getBooleanExtra("com.syrilor.myapp.extra.MERGE_AND_DELETE", false))
        			return; // errors of merge-and-delete requests are not broadcast
        		
        		final String filename = intent.getStringExtra("com.syrilor.myapp.extra.FILENAME");
        		if (filename != null && filename.equals(pendingLoadName)) {
	        		broadcastError();
	        		pendingLoadName = "";
        		}
        	}

    	}
    }
    
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.syrilor.myapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.syrilor.myapp.extra.KEY");
				if (key == null || key.length() <= 0)
					return; // the item was not identified
				
				final String path = intent.getStringExtra("com.syrilor.myapp.extra.PATH");

				// The autoplay intent is fired before queue bookkeeping, so playback does not wait
				// for the save that may follow.
				if (intent.getBooleanExtra("com.syrilor.myapp.extra.AUTOPLAY", false)) {
					final PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.syrilor.myapp.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
							// the autoplay intent was cancelled, so there is nothing to play
						}
					}
				}

				// Must be read before the key is removed below, or the counter would never be
				// lowered.
				final boolean wasQueued = isQueued(key); 
				if (wasQueued) { // remove from the queued list
					if (queuedUrls != null){
						queuedUrls.remove(key);
						if (queuedUrls.isEmpty())
							queuedUrls = null;
					}
				}

				broadcastDownloaded(key, path);

				if (wasQueued) { // reduce the count of active downloads
					activeDownloads--;
					// The clamp matters because several broadcasts can report the end of the same
					// URL, such as the downloader and then the updater.
					if (activeDownloads <= 0) { 
						activeDownloads = 0;
						saveIfChanged(); // if the current map changed, this will start-up the current map save service
						// Passing true also removes the download notification.
						stopForeground(true); // we are no longer in the foreground since we aren't downloading anymore
					}
				}
			}
			
			if ("com.syrilor.myapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.syrilor.myapp.extra.KEY");
				if (key == null || key.length() <= 0)
					return; // the item was not identified
				if (!isQueued(key))
					return; // this item was already handled, or not queued by this instance of the service
				if (queuedUrls != null){
					queuedUrls.remove(key);
					if (queuedUrls.isEmpty())
						queuedUrls = null;
				}
				activeDownloads--;
				if (activeDownloads <= 0) { 
					activeDownloads = 0;
					saveIfChanged(); // if the current map changed, this will start-up the current map save service
					stopForeground(true); // we are no longer in the foreground since we aren't downloading anymore
				}
			}
			
			if ("com.syrilor.myapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.syrilor.myapp.extra.KEY");
				if (key == null || key.length() <= 0)
					return; // the item was not identified
				if (!isQueued(key))
					return; // this item was already handled, or not queued by this instance of the service
				if (queuedUrls != null){
					queuedUrls.remove(key);
					if (queuedUrls.isEmpty())
						queuedUrls = null;
				}
				activeDownloads--;
				if (activeDownloads <= 0) { 
					activeDownloads = 0;
					saveIfChanged(); // if the current map changed, this will start-up the current map save service
					stopForeground(true); // we are no longer in the foreground since we aren't downloading anymore
				}
			}

		}
	}

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
        	final String cacheName = intent.getStringExtra("com.syrilor.myapp.extra.AUDIO_CACHE_FILENAME");
			// Events tagged with another cache name are still handled when the current cache holds
			// the same URL. Otherwise they are only forwarded on DOWNLOADED.
			final boolean isCurrent = cacheName != null && cacheName.equals(currentName);
			
        	if ("com.syrilor.myapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            	final String url = intent.getStringExtra("com.syrilor.myapp.extra.FROM_URI");
        		if (url != null && url.length() > 0 && (isCurrent || cache.contains(url))) {

        			final String toPath = intent.getStringExtra("com.syrilor.myapp.extra.TO_PATH");
        			
        			// track it as queued
        			cache.setStatus(url, CacheState.DOWNLOADING);
        			addQueued(url); 
        			
        			// use a local broadcast manager
        			Intent broadcast = new Intent();
        			broadcast.setAction("com.syrilor.myapp.AudioCache.broadcast.DOWNLOADING");
        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        			broadcast.putExtra("com.syrilor.myapp.extra.FROM_URI", url);
        			broadcast.putExtra("com.syrilor.myapp.extra.TO_PATH", toPath);
        			localBroadcastManager.sendBroadcast(broadcast);
        		}
			}
        	if ("com.syrilor.myapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            	final String url = intent.getStringExtra("com.syrilor.myapp.extra.FROM_URI");
        		if (url == null || url.length() <= 0)
        			return;
        		if (!isCurrent && !cache.contains(url)) {
        			// not cached in memory, so do nothing
        		} else {
        			final String toPath = intent.getStringExtra("com.syrilor.myapp.extra.TO_PATH");
        			
        			cache.setCached(url, true);
            		cache.setStatus(url, CacheState.DOWNLOADED);
            		
					if (intent.getBooleanExtra("com.syrilor.myapp.extra.AUTOPLAY", false)) {
						final PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.syrilor.myapp.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// the autoplay intent was cancelled, so there is nothing to play
							}
						}
					}
            		
					// Downloads tagged with the current cache name count as active even when they
					// never reached queuedUrls, so they still lower the counter. The clamp at zero
					// keeps surplus decrements from driving it negative.
					boolean wasQueued = isCurrent || isQueued(url); 
            		if (queuedUrls != null){
    					queuedUrls.remove(url);
    					if (queuedUrls.isEmpty())
    						queuedUrls = null;
    				}
                	broadcastDownloaded(url, toPath); // use a local broadcast manager

                	if (wasQueued) { // reduce the count of active downloads
	                	activeDownloads--;
	                	if (activeDownloads <= 0) { 
	                		activeDownloads = 0;
	                		saveIfChanged(); // if the current map changed, this will start-up the current map save service
	                		stopForeground(true); // we are no longer in the foreground since we aren't downloading anymore
	                	}
                	}
        		}


            	// send this URL and its local file path to the AudioCacheUpdater
        		if (!isCurrent) {
        			final String toPath = intent.getStringExtra("com.syrilor.myapp.extra.TO_PATH");
        			if (cacheName != null && cacheName.length() > 0) {
            			if (url != null && url.length() > 0) {
            				if (toPath != null && toPath.length() > 0) {
            					Intent updaterIntent = new Intent("com.syrilor.myapp.AudioCacheUpdater.action.SET_DOWNLOADED", 
            							null, getApplicationContext(), AudioCacheUpdater.class);
	            				if (intent != null) {
	            					// All original extras are copied first, so the explicit puts
	            					// below override any same-named keys.
	            					updaterIntent.putExtras(intent.getExtras());
	            				}
	                			updaterIntent.putExtra("com.syrilor.myapp.extra.AUDIO_CACHE_FILENAME", cacheName);
            					updaterIntent.putExtra("com.syrilor.myapp.extra.KEY", url);
            					updaterIntent.putExtra("com.syrilor.myapp.extra.PATH", toPath);
            					ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            				}
            			}
        			}
        		}

        		return;
        	}
        	if ("com.syrilor.myapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
            	final String url = intent.getStringExtra("com.syrilor.myapp.extra.FROM_URI");
        		if (url != null && url.length() > 0 && (isCurrent || cache.contains(url))) {
        			final long progress = intent.getLongExtra("com.syrilor.myapp.extra.PROGRESS_BYTES", 0);
        			final long size = intent.getLongExtra("com.syrilor.myapp.extra.TOTAL_BYTES", 0);
        			final String toPath = intent.getStringExtra("com.syrilor.myapp.extra.TO_PATH");
        			String disp = "";
        			if (toPath != null) { // show only the file name
        				// For example, "/a/b/song.mp3" shows as "song.mp3". A path with no
        				// separator is shown whole.
        				int p = toPath.lastIndexOf('/');
	        			if (p < 0)
	        				p = toPath.lastIndexOf('\\');
	        			disp = p >= 0 ? toPath.substring(p + 1) : toPath;
        			}
        			final Notification notification = getNotificationBuilder()
        					.setContentText(disp)
        					.setProgress((int)size, (int)progress, false)
        					.build();
        			// Uses the same id as startForeground, so this updates the foreground
        			// notification in place.
        			notificationManager.notify(R.id.audio_download_notification, notification);
        		}
        		return;
        	}
        	if ("com.syrilor.myapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	final String url = intent.getStringExtra("com.syrilor.myapp.extra.FROM_URI");
        		if (url != null && url.length() > 0 && (isCurrent || cache.contains(url))) {
        			cache.setStatus(url, CacheState.CANCELLED);
        			
        			if (isCurrent || isQueued(url)) {
        				if (queuedUrls != null){
	    					queuedUrls.remove(url);
	    					if (queuedUrls.isEmpty())
	    						queuedUrls = null;
	    				}
        				activeDownloads--;
        				if (activeDownloads <= 0) { 
        					activeDownloads = 0;
        					saveIfChanged(); // if the current map changed, this will start-up the current map save service
        					stopForeground(true); // we are no longer in the foreground since we aren't downloading anymore
        				}
        			}
        		}
            	return;
        	}
        	if ("com.syrilor.myapp.FileDownloader.broadcast.ERROR".equals(action)) {
            	final String url = intent.getStringExtra("com.syrilor.myapp.extra.FROM_URI");
        		if (url != null && url.length() > 0 && (isCurrent || cache.contains(url))) {
        			cache.setStatus(url, CacheState.ERROR);
        			
            		// Any error details go in the FILE extra of this broadcast, not ERROR_MESSAGE.
            		final String errordetails = intent.getStringExtra("com.syrilor.myapp.extra.ERROR_MESSAGE");
                	if (errordetails != null && errordetails.length() > 0) {
                		Intent broadcast = new Intent();
                		broadcast.setAction("com.syrilor.myapp.AudioCache.broadcast.ERROR");
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		broadcast.putExtra("com.syrilor.myapp.extra.FILE", errordetails);
                		localBroadcastManager.sendBroadcast(broadcast);
                	} else
                		broadcastError();
                	
                	if (isCurrent || isQueued(url)) {
	    				if (queuedUrls != null){
	    					queuedUrls.remove(url);
	    					if (queuedUrls.isEmpty())
	    						queuedUrls = null;
	    				}
	    				activeDownloads--;
	    				if (activeDownloads <= 0) { 
	    					activeDownloads = 0;
	    					saveIfChanged(); // if the current map changed, this will start-up the current map save service
	    					stopForeground(true); // we are no longer in the foreground since we aren't downloading anymore
	    				}
                	}
        		}
            	return;
        	}
        }
    }
	
	public AudioCacheService() {
	}

    public void onCreate() {
    	super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	// Notification channels exist only from API 26. The id "audio_cache" must match the one
    	// used by getNotificationBuilder.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    		final NotificationChannel channel = new NotificationChannel("audio_cache",
    				getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
    	}
		
		// Replaces the placeholder map from field initialisation with one of the default size and
		// wires status reporting to it.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
		cache.statusListener = statusListener;
		
	    if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.syrilor.myapp.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.syrilor.myapp.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.syrilor.myapp.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.syrilor.myapp.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.syrilor.myapp.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
	    }
	    if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.syrilor.myapp.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.syrilor.myapp.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.syrilor.myapp.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// pendingSaveName is reset only when the receiver is newly registered. The same
				// holds for pendingLoadName below.
				pendingSaveName = "";
			}
	    }
	    if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.syrilor.myapp.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.syrilor.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.syrilor.myapp.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.syrilor.myapp.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				pendingLoadName = "";
			}
	    }
	    if (updaterReceiver == null) {
	    	IntentFilter intentFilter = new IntentFilter("com.syrilor.myapp.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.syrilor.myapp.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.syrilor.myapp.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
	    }
    }
    
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();
        if (action.equals("com.syrilor.myapp.AudioCache.action.START")) { // nothing to do besides starting the service
        	
        } else if (action.equals("com.syrilor.myapp.AudioCache.action.SAVE_CACHE")) { // user is saving the current cache (or the one specified, if specified)
        	String filename = intent.getStringExtra("com.syrilor.myapp.extra.FILENAME");
        	if ((filename == null || filename.length() <= 0) && currentName != null && currentName.length() > 0)
        		filename = currentName;
        	// With ONLY_IF_CHANGED set, nothing is saved unless isDirty.
        	if (!intent.getBooleanExtra("com.syrilor.myapp.extra.ONLY_IF_CHANGED", false) || isDirty()) 
        		saveCache(filename);
        	
        } else if (action.equals("com.syrilor.myapp.AudioCache.action.LOAD_CACHE")) {  // user is loading a specific cache (custom request)
        	String filename = intent.getStringExtra("com.syrilor.myapp.extra.FILENAME");
        	if ((filename == null || filename.length() <= 0) && currentName != null && currentName.length() > 0)
        		filename = currentName;
        	startLoader(filename);
            
        } else if (action.equals("com.syrilor.myapp.AudioCache.action.SET_ITEM")) { // nothing to do
        	
        } else if (action.equals("com.syrilor.myapp.AudioCache.action.DOWNLOAD")) { // client classes are requesting that a cacheable item be downloaded
        	enqueueDownload(intent.getStringExtra("com.syrilor.myapp.extra.FROM_URI"),
        			intent.getBooleanExtra("com.syrilor.myapp.extra.OVERWRITE", false),
        			intent.getBooleanExtra("com.syrilor.myapp.extra.AUTOPLAY", false),
        			(PendingIntent)intent.getParcelableExtra("com.syrilor.myapp.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.syrilor.myapp.AudioCache.action.DELETE")) { // client classes are requesting to delete the cached copy of a file
        	deleteCachedFile(intent.getStringExtra("com.syrilor.myapp.extra.FROM_URI"));
        }
        
        // don't redeliver this intent after the service is killed
        return START_NOT_STICKY;	
    }

    
    /*
     * Count a new download and put the service in the foreground with the given notification.
     */
	private void startForegroundNotification(Notification notification) {
		// Each call must be balanced by one completion, cancel or error broadcast that decrements
		// the count. When it reaches zero, a dirty map is saved and the foreground state ends.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/*
	 * Check if the current cache map was changed, and if so, save it.  No action is taken if the map was unchanged.
	 */
	private void saveIfChanged() {
		if (isDirty()) {
			final long changetime = System.currentTimeMillis();
			startSaver(currentName, cache);
		}
	}

	/*
	 * Launch an asynchronous save intent that will save the cache asynchronously
	 */
	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/*
	 * Launch an asynchronous save intent that will save the cache asynchronously
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		// don't start a save of a file that is already being saved
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(pendingSaveName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, map);
			intent.putExtra("com.syrilor.myapp.extra.FILENAME", filename);
			pendingSaveName = filename;
			// On API 26 and later, a service started this way must call startForeground soon
			// after, or the system stops it.
			ContextCompat.startForegroundService(this, intent);
		}	
	}
	
	/*
	 * Initiate an asynchronous loader task for the indicated filename
	 */
	void startLoader(String filename) {
		// don't load the same cache over and over
		if (filename != null && filename.length() > 0 && !filename.equals(pendingLoadName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.syrilor.myapp.extra.FILENAME", filename);
			pendingLoadName = filename;
			startService(intent);
			if (filename.equals(queuedLoadName))
				queuedLoadName = ""; // it is already loading, so no need to delay it
		}
	}
	
	/*
	 * Save a cache by filename for future retrieval.  A null map removes the filename.
	 */
	public static void registerCache(String filename, AudioCacheMap map) {
		// Empty or null names are ignored. A ConcurrentHashMap is used because callers are not
		// limited to one thread.
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheMaps != null) {
				if (map != null)
					cacheMaps.put(filename, map);
				else
					cacheMaps.remove(filename);
			}
		}
	}
	
	/*
	 * Retrieve a previously registered cacheMap and return it, or null if not registered.
	 */
	public static AudioCacheMap getRegisteredCache(String filename) {
		if (filename == null || filename.length() <= 0)
			return null;
		return (cacheMaps != null) ? cacheMaps.get(filename) : null;
	}

	/*
	 * Merge another cache into the current map.  The other cache is loaded, merged into the
	 * current cache, and then deleted.  Nothing is done if the named cache was marked as not found
	 * or is the current cache.
	 */
	public void mergeCache(String name) {
		if (name.length() > 0 && !isMarkedNotFound(this, name) && !name.equals(currentName)) {
			// load the other cache and merge it into the current cache, then delete the other
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.syrilor.myapp.extra.FILENAME", name);
			intent.putExtra("com.syrilor.myapp.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}
	
	/**
	 * With no current name yet, the data gathered so far is kept and merged into the new name.
	 * Otherwise the current cache is registered and saved under its old name, and the new one is
	 * switched to without merging.
	 */
	public void setCurrentCache(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentName))
					return; // don't need to do anything
				if (currentName == null || currentName.length() <= 0) { // no current name yet, so keep the current data
					switchToCache(filename, true);
					return;
				}
				persistCurrent(); // register and save the CURRENT cache
			}
			switchToCache(filename, false);
		}
	}
	
    public void onTaskRemoved(Intent rootIntent) {
    	super.onTaskRemoved(rootIntent);
    }

    public void onLowMemory() {
    	super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }
    
    
    @Override
    public void onDestroy() {
    	if (downloaderReceiver != null) {
    		localBroadcastManager.unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}
    	if (saverReceiver != null) {
    		localBroadcastManager.unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		pendingSaveName = "";
    	}
    	if (loaderReceiver != null) {
    		localBroadcastManager.unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		pendingLoadName = "";
    	}
    	if (updaterReceiver != null) {
    		localBroadcastManager.unregisterReceiver(updaterReceiver);
    		updaterReceiver = null;
    	}
    	
    	// Receivers are already unregistered here, so the SAVED broadcast from this last save is
    	// not seen by this instance.
    	saveIfChanged();
    	
    	// The map can outlive the service in the static cacheMaps, so its callbacks are detached
    	// to keep it from calling into a destroyed service.
    	if (cache != null) {
    		cache.statusListener = null;
    		cache.deleteCallback = null;
    	}
    	cache = null;
    	
        super.onDestroy();
    }
    
    private void persistCurrent() {
    	registerCache(currentName, cache);
    	saveCache(currentName);
    }
    
    /*
     * Switch to a named cache, or construct a new one.
     */
    private void switchToCache(String filename, boolean merge) {
		final AudioCacheMap map = getRegisteredCache(filename);
		if (map == null) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
			cache.statusListener = statusListener;
			registerCache(filename, cache);
			startLoader(filename); // it can be loaded asynchronously, so only request a load if not already cached
		} else {
			map.deleteCallback = deleteCallback;
			map.statusListener = statusListener;
			if (merge && cache != null && map != cache) {
				map.merge(cache); // copy all of the information about the current cache to the map
			}
			cache = map;
		}
		currentName = filename;
    }
    
	/**
	 * @return true if the cache changed since it was last saved
	 */
	private boolean isDirty() {
		// lastChangeTime moves on every status change and successful load. lastSaveTime moves only
		// when this instance receives SAVED for its pending name.
		return lastChangeTime > lastSaveTime;
	}
	
	/*
	 * add a download request to the task queue
	 */
	private void addQueued(String key) {
		if (queuedUrls == null)
			queuedUrls = new ArraySet<String>(); // use a set so that each entry is unique
		queuedUrls.add(key);
	}
	
	/*
	 * return true if the item is queued, false otherwise
	 */
	boolean isQueued(String key) {
		return (queuedUrls != null && key != null && queuedUrls.contains(key));
	}
	
	/*
	 * request download of the file specified by a url, without overwriting an existing cached file
	 */
	public boolean requestDownload(final String url) {
		return enqueueDownload(url, false, false, null);
	}
    
	/*
	 * Return a download service notification builder, where the content title is "Downloading".  You can
	 * modify this notification by re-calling the methods on the returned builder.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/*
	 * Schedule a file for download.  Returns true if the caching of the file is either successful,
	 * or is in progress, false otherwise.
	 */
	public boolean enqueueDownload(final String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A URL already in queuedUrls returns true without a second notification or counter
		// increment.
		if (isQueued(url))
			return true;
		
		if (cache == null || url == null || url.length() <= 0)
			return false;

		// Without overwrite, an existing local file ends the request: the item becomes READY and
		// ALREADY_IN_CACHE is broadcast instead of a download.
		if (!overwrite) {  // check if a download is necessary for this file
			if (cache.isCached(url)) {
				final String path = cache.getLocalPath(url);
				final File f = new File(path);
				// A cached flag whose file no longer exists falls through to a fresh download.
				if (f.exists()) { // the file is already downloaded
            		cache.setStatus(url, CacheState.READY);
            		broadcastAlreadyCached(url, path);
					return true;
				}
			}
		}
		
		// Checked after the already-cached shortcut, so existing files are still reported when
		// caching is off.
		if (!CacheSettings.isCachingEnabled())
			return false;
		
		cache.setStatus(url, CacheState.QUEUED);
		
		// make sure the target directory exists
		new File(cache.getDirectory()).mkdirs();
		
		// make up a cache name for this URL
		final String toFileName = cache.makeFileName(url);
		// The file name is recorded before the download, so getLocalPath below already returns the
		// target path.
		cache.setFileName(url , toFileName); // update the download name even though we haven't downloaded that name yet
		
    	// send out a request to download the file
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.syrilor.myapp.extra.FROM_URI", url);
        intent.putExtra("com.syrilor.myapp.extra.TO_PATH", cache.getLocalPath(url));
        intent.putExtra("com.syrilor.myapp.extra.ACCEPT_HEADER", "audio/*");  // audio downloads only
        intent.putExtra("com.syrilor.myapp.extra.AUTOPLAY", autoplay);
        // The current cache name travels with the request, so the downloader's broadcasts can be
        // matched as isCurrent.
        intent.putExtra("com.syrilor.myapp.extra.AUDIO_CACHE_FILENAME", currentName);
        intent.putExtra("com.syrilor.myapp.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
			intent.putExtra("com.syrilor.myapp.extra.AUTOPLAY_INTENT", autoplayIntent);
		// The overwrite decision was made above, so the downloader never overwrites on its own.
		intent.putExtra("com.syrilor.myapp.extra.OVERWRITE", false); // AudioCacheService takes care of that decision
		final ArrayList<String> mimeTypes = new ArrayList<String>();
		mimeTypes.add("text/html");
		// A response of type text/html is refused, so an HTML page is not cached as audio.
		intent.putStringArrayListExtra("com.syrilor.myapp.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
		
    	// The foreground notification is shown and the counter raised only for a request that goes
    	// to the downloader, whose end lowers them again.
    	startForegroundNotification(getNotificationBuilder()
    			.setContentText("")
    			.build());
		startService(intent);

		// The URL is tracked only after the request is sent. Until then, isQueued does not block a
		// duplicate call.
		addQueued(url);

		return true;
	}


	/* 
	 * Cancel a file download
	 */
	public void cancelDownload(String url) {
		if (cache == null || url == null || url.length() <= 0)
			return; // can't handle the download if no cache is set
		
		CacheState status = cache.getStatus(url);
		// Only QUEUED and DOWNLOADING items are cancelled. Counters change later, when the
		// downloader broadcasts CANCELLED.
		if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
			// ask the downloader service to cancel the download
			final Intent intent = new Intent("com.syrilor.myapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.syrilor.myapp.extra.FROM_URI", url);
			intent.putExtra("com.syrilor.myapp.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.syrilor.myapp.extra.AUDIO_CACHE_FILENAME", currentName);
			startService(intent);
		}
	}
	
	/*
	 * Delete a cached file from storage
	 */
	public boolean deleteCachedFile(final String url) {
		if (cache == null || url == null || url.length() <= 0)
			return false; // can't delete anything from the cache if no cache is set
		
		if (!CacheSettings.isCachingEnabled())
			return false;

		if (!cache.isCached(url))
			return false; // it was not cached

		final String localPath = cache.getLocalPath(url);
		// An empty local path counts as success and leaves the cached flag untouched.
		if (localPath == null || localPath.length() <= 0) {
			return true; // there is no such local file, so just succeed and move on
		}
		final File localFile = new File(localPath);
		if (localFile.exists()) { // if the file doesn't exist, just change "isCached" to false and move on
			FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback() {
				@Override
				public void onComplete(boolean result) {
					// The cached flag and status change only after the file is actually deleted. A
					// failed delete leaves the item cached and broadcasts a message.
					if (result) {
						cache.setCached(url, false);
						cache.setStatus(url, CacheState.READY);
						broadcastDeleted(url, localPath);
					} else
						broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, localPath));
				}});
			task.execute(localPath);
		} else {
			cache.setCached(url, false); // unmark the cached flag
			cache.setStatus(url, CacheState.READY);
		}
		
		return true;
	}
	
	
	/**
	 * @return the cache directory, as a path name, or empty string if no cache is set
	 */
	public String getCacheDirectory() {
		return (cache != null) ? cache.getDirectory() : "";
	}
	
	/**
	 * @return the cache item for the key, or an empty item if no cache is set
	 */
	public CacheItem getCacheItem(String key) {
		return (cache != null) ? cache.getItem(key) : CacheItem.empty();
	}
	
	/*
	 * Find out if an item is in the cache list
	 */
	public boolean containsItem(String key) {
		return (cache != null) ? cache.contains(key) : false;
	}

	/**
	 * @return true if the key matches an item in the cache and this item has a downloaded local file, false otherwise
	 */
	public boolean hasCachedFile(String key) {
		return (cache != null) ? cache.isCached(key) : false;
	}

	/**
	 * set the cache flag for an item
	 */
	public void setCacheFlag(String key, boolean keep) {
		if (cache != null)
			cache.setCached(key, keep);
	}

	public void setPlaybackPosition(String key, int progress) {
		if (cache != null)
			cache.setProgress(key, progress);
	}
	
	public void setStatus(String key, CacheState status) {
		if (cache != null)
			cache.setStatus(key, status);
	}

	/**
	 * Set the status and the progress of an item in the cache at the same time.
	 * @param key
	 * @param progress
	 * @param status
	 */
	public void setProgressStatus(String key, int progress, CacheState status) {
		if (cache != null)
			cache.setProgressStatus(key, progress, status);
	}

	/**
	 * Get the local storage location of an item
	 */
	public String getLocalPath(String key) {
		return (cache != null) ? cache.getLocalPath(key) : "";
	}

	/**
	 * Get the download path of an item, or empty string if no cache is set
	 */
	public String getDownloadPath(String key) {
		return (cache != null) ? cache.getDownloadPath(key) : "";
	}

	/**
	 * Sends a broadcast to notify others when a file has successfully downloaded to its final
	 * resting place.  If there was an error while caching the file, use broadcastError().
	 * @param key
	 * @param localPath this is the file's resting place
	 */
	void broadcastDownloaded(final String key, final String localPath) {
		
		Intent broadcast = new Intent();
		broadcast.setAction("com.syrilor.myapp.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.syrilor.myapp.extra.FROM_URI", key);
		broadcast.putExtra("com.syrilor.myapp.extra.TO_PATH", localPath);
		localBroadcastManager.sendBroadcast(broadcast);
	
	}
	
	/**
	 * Send a broadcast indicating that a cached download was not actually downloaded to the local
	 * target.  This is sent out when a URL is requested but not downloaded, since the cache already
	 * has the file.
	 * @param key the download source URL
	 * @param localPath the destination path
	 */
	private void broadcastAlreadyCached(final String key, final String localPath) {
		
		Intent broadcast = new Intent();
		broadcast.setAction("com.syrilor.myapp.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.syrilor.myapp.extra.FROM_URI", key);
		broadcast.putExtra("com.syrilor.myapp.extra.TO_PATH", localPath);
		localBroadcastManager.sendBroadcast(broadcast);
	
	}
	
	/**
	 * A broadcast indicates that loading the cache is completed.
	 * @param filename
	 */
	void broadcastLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.syrilor.myapp.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.syrilor.myapp.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	void broadcastCancelled(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.syrilor.myapp.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.syrilor.myapp.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Sends a broadcast to notify others a file was deleted from the cache.
	 * @param key
	 * @param localPath
	 */
	void broadcastDeleted(final String key, final String localPath) {
		
		Intent broadcast = new Intent();
		broadcast.setAction("com.syrilor.myapp.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.syrilor.myapp.extra.FROM_URI", key);
		broadcast.putExtra("com.syrilor.myapp.extra.TO_PATH", localPath);
		localBroadcastManager.sendBroadcast(broadcast);
	
	}
	
	/**
	 * Notifies others that an operation of the cache failed.
	 */
	void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.syrilor.myapp.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.syrilor.myapp.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Notifies others that an operation on a file failed.
	 * @param filename the file
	 * @param message a localized message to display to the user
	 */
	void broadcastErrorMessage(String filename, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.syrilor.myapp.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.syrilor.myapp.extra.ERROR_MESSAGE", message); // displayed by others on the UI
        broadcast.putExtra("com.syrilor.myapp.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Stored as "notfound_" plus the filename in private preferences. apply writes asynchronously,
	 * so the flag is visible in memory at once.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true); // when we try to load this cache for any reason, just silently ignore it
					editor.apply();
				}
			}
		}
	}
	
	/*
	 * A filename parameter can be marked with a flag so that we know when that cache cannot be loaded
	 */
	private static boolean isMarkedNotFound(Context context, String filename) {
		// Unmarked names, and null or empty names, report false.
		boolean result = false; // will return false if the preference was not found
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				result = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return result;
	}
	
	/**
	 * Same size as the placeholder map built at field initialisation.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}
}
