/*
 * Records a finished download in a cache file on the worker thread. It prefers the registered
 * in-memory map, so the change is seen by code that already holds that map. Otherwise it loads the
 * file, and if the file is missing it starts from an empty map, in which case the saved file holds
 * only this item. Either way the map is written back, and the reply carries every extra of the
 * request so the receiver can carry on, for example with autoplay.
 */
package com.galbetra.FelizCumpleHermana;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the current one: in its registered map if there is one, else in the map read from the file,
 * and saves the file. Answers SAVED, CANCELLED (destroyed before the change) or ERROR, carrying the
 * intent's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT ...).
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.galbetra.FelizCumpleHermana.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.galbetra.FelizCumpleHermana.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.galbetra.FelizCumpleHermana.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.galbetra.FelizCumpleHermana.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_KEY = "com.galbetra.FelizCumpleHermana.extra.KEY";
    public static final String EXTRA_PATH = "com.galbetra.FelizCumpleHermana.extra.PATH";

    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so on API 26+ it must go to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses the same "audio_cache" channel as AudioCacheSaver, with its own notification
            // id.
            startForeground(R.id.audio_cache_updater_notification,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // Stays ERROR for any other action, for a missing filename or key, or when reading or
        // writing throws IOException.
        String action = BROADCAST_ERROR;
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) &&
            (filename != null) && (filename.length() > 0) &&
            (key != null) && (key.length() > 0)) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
                    File file = getFileStreamPath(filename);
                    // Without the file, the map stays empty apart from the entry added below.
                    if (file.exists()) {
                        map.read(new FileInputStream(file));
                    }
                }
                // Checked after any file read, so a destroy during reading leaves the file
                // unchanged.
                if (cancelled) {
                    action = BROADCAST_CANCELLED;
                } else {
                    // The path and the cached flag are set before the state, because setState
                    // notifies the map's StatusListener, and a listener on a registered map then
                    // sees a complete item.
                    map.setPath(key, path);
                    map.setCached(key, true);
                    map.setState(key, CacheItem.CacheState.DOWNLOADED);
                    // MODE_PRIVATE replaces the file's contents, and write closes the stream.
                    map.write(openFileOutput(filename, MODE_PRIVATE));
                    action = BROADCAST_SAVED;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, so the filename, key and path come back to the
        // receiver unchanged.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
