/*
 * Runs on the IntentService worker thread, one intent at a time. onDestroy sets a flag on the main
 * thread, and that flag is checked only after the whole file has been read. Each request ends with
 * one local broadcast, whatever the outcome.
 */
package com.galbetra.FelizCumpleHermana;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache map saved in the app's files dir under the intent's FILENAME and registers it
 * under that name, so AudioCacheService.getCache(filename) finds it. Answers LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE, or CANCELLED with FILENAME when the
 * service is destroyed while reading.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.galbetra.FelizCumpleHermana.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.galbetra.FelizCumpleHermana.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.galbetra.FelizCumpleHermana.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.galbetra.FelizCumpleHermana.AudioCacheLoader.broadcast.ERROR";

    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        // Stays ERROR for a null or empty filename and for any IOException; a malformed file also
        // lands here, because read wraps JSON errors as IOException.
        String action = BROADCAST_ERROR;
        if ((filename != null) && (filename.length() > 0)) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                action = BROADCAST_FILE_NOT_FOUND;
            } else {
                try {
                    // No DeleteListener is given, so items dropped for exceeding the size while
                    // the file is read are not reported to anyone.
                    AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
                    map.read(new FileInputStream(file));
                    // A destroy during reading still lets the read finish, but the map is then
                    // thrown away rather than registered.
                    if (cancelled) {
                        action = BROADCAST_CANCELLED;
                    } else {
                        AudioCacheService.registerCache(filename, map);
                        action = BROADCAST_LOADED;
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // Only the cancelled reply leaves out MERGE_AND_DELETE.
        if (!BROADCAST_CANCELLED.equals(action)) {
            result.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        }
        // A local broadcast reaches only receivers inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
