/*
 * Keeps the in-memory map of cached audio items for one current cache file and runs the helper
 * services that download files, load and save map files, and update maps that are not in memory.
 * Requests arrive as intents in onStartCommand or as AudioCache calls on the bound service.
 * Results come back as local broadcasts to four inner receivers, which update item states, the
 * pending-download set and the active-download count, then re-broadcast this service's own
 * actions. The static registry cacheMaps, the current map `cache` and the loading, saving and
 * queued filenames are shared by all of these paths. A save runs only when lastAccessTime is later
 * than lastSaveTime. onCreate must register the receivers before any results arrive, and onDestroy
 * unregisters them and saves pending changes.
 */
package com.galbetra.FelizCumpleHermana;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCache method is delegated to the current map `cache` and checks it for null first,
 * because unload and onDestroy set it to null while callers may still hold this service.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * onStartCommand compares the incoming intent action with these strings using equals, so
     * callers must use them exactly.
     */
    public static final String ACTION_START = "com.galbetra.FelizCumpleHermana.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.galbetra.FelizCumpleHermana.AudioCache.action.DOWNLOAD";
    public static final String ACTION_SAVE_CACHE = "com.galbetra.FelizCumpleHermana.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.galbetra.FelizCumpleHermana.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DELETE = "com.galbetra.FelizCumpleHermana.AudioCache.action.DELETE";
    public static final String ACTION_SET_ITEM = "com.galbetra.FelizCumpleHermana.AudioCache.action.SET_ITEM";

    /**
     * Each of these is sent through the LocalBroadcastManager with CATEGORY_DEFAULT added, so a
     * receiver's IntentFilter must list that category as well as the action to match.
     */
    public static final String BROADCAST_DOWNLOADING = "com.galbetra.FelizCumpleHermana.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.galbetra.FelizCumpleHermana.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.galbetra.FelizCumpleHermana.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_ERROR = "com.galbetra.FelizCumpleHermana.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DELETED = "com.galbetra.FelizCumpleHermana.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_SAVED = "com.galbetra.FelizCumpleHermana.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.galbetra.FelizCumpleHermana.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.galbetra.FelizCumpleHermana.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE = "com.galbetra.FelizCumpleHermana.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * These keys are shared with the downloader, loader, saver and updater services, which read
     * and write extras under the same names. EXTRA_FILE carries a URI or an error message in the
     * error and status broadcasts, not a file.
     */
    public static final String EXTRA_OVERWRITE = "com.galbetra.FelizCumpleHermana.extra.OVERWRITE";
    public static final String EXTRA_FROM_URI = "com.galbetra.FelizCumpleHermana.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.galbetra.FelizCumpleHermana.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.galbetra.FelizCumpleHermana.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.galbetra.FelizCumpleHermana.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.galbetra.FelizCumpleHermana.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.galbetra.FelizCumpleHermana.extra.TOTAL_BYTES";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.galbetra.FelizCumpleHermana.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP = "com.galbetra.FelizCumpleHermana.extra.TIMESTAMP";
    public static final String EXTRA_ERROR_MESSAGE = "com.galbetra.FelizCumpleHermana.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME = "com.galbetra.FelizCumpleHermana.extra.FILENAME";
    public static final String EXTRA_FILE = "com.galbetra.FelizCumpleHermana.extra.FILE";
    public static final String EXTRA_AUTOPLAY = "com.galbetra.FelizCumpleHermana.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.galbetra.FelizCumpleHermana.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.galbetra.FelizCumpleHermana.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.galbetra.FelizCumpleHermana.extra.MERGE_AND_DELETE";
    public static final String EXTRA_STATUS = "com.galbetra.FelizCumpleHermana.extra.STATUS";

    /**
     * Not-found flags are kept in this preferences file, one boolean per cache file, under
     * ENTRY_NOTFOUND plus the filename; for filename "a.map" the key is "notfound_a.map".
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String ENTRY_NOTFOUND = "notfound_";
    private static final String AUDIO_CACHE_CHANNEL_ID = "audio_cache";

    /**
     * Static registry from cache filename to map, shared by every instance of the service and
     * created lazily by registerCache. ConcurrentHashMap accepts no null values, so registerCache
     * removes an entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Handles the loader's four result actions. Only results whose filename matches the current or
     * loading file change state here, except for merge-and-delete results.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED has two modes: a merge-and-delete load folds another file's map into the
            // current one, while a plain load of the current file makes its map current.
            if ("com.galbetra.FelizCumpleHermana.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // broadcast LOADED is received when the loader finishes
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // this was a merge and delete operation
                        boolean deleted = false;
                        // In merge mode the loaded file must differ from the current one. Example
                        // with current "b" and loaded "a": the map of "a" gets this service's
                        // listeners and the entries of "b" merged in, is registered under "b", and
                        // "a" is then deleted from disk, flagged not found and dropped from the
                        // registry.
                        if (!filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheMap fromCache = getCache(filename);
                            if (fromCache != null) {
                                fromCache.deleteListener = deleteListener;
                                fromCache.statusListener = statusListener;
                                // Merging is skipped when the loaded map is already the current
                                // object, since merging a map into itself would add nothing, and
                                // when there is no current map.
                                if ((fromCache != cache) &&
                                    (cache != null)) {
                                    // merge the currently loaded cache into this one
                                    fromCache.mergeFrom(cache);
                                }
                                // new cache with merged values
                                cache = fromCache;
                                // register cache for current filename
                                registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);
                                // delete original file
                                File fromFile = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, so the delete targets the app's own copy of the
                                // map file.
                                String fromPath = fromFile.getAbsolutePath();
                                // The deletion runs asynchronously and its callback does nothing,
                                // so a failed delete goes unreported; the file is flagged not
                                // found below anyway.
                                if (fromFile.exists()) {
                                    // delete file in background, result is ignored
                                    (new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override public void onComplete(boolean result) {
                                        }
                                    })).execute(new String[] {fromPath});
                                }
                                // mark old cache as not found
                                markNotFound(AudioCacheService.this, filename);
                                // unregister old cache
                                if ((filename != null) && (filename.length() > 0)) {
                                    // The registry may not exist yet if nothing was ever
                                    // registered.
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                // Set only when the other file's map was found in the registry; if
                                // it was missing nothing was merged, and no LOADED broadcast is
                                // sent.
                                deleted = true;
                            }
                        }
                        // Stamping lastAccessTime after a merge makes hasUnsavedChanges true, so
                        // the next saveIfChanged writes the merged map under the current filename.
                        // The LOADED broadcast names the file that was merged in, not the current
                        // one.
                        if (deleted) {
                            lastAccessTime = System.currentTimeMillis();
                            // broadcast the loaded cache file
                            broadcastLoaded(filename);
                        }
                    } else
                    if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // this cache may have already been registered, select
                        // it if its name matches the current cache filename
                        selectCache(filename, true);
                        // clear if queued
                        if (filename.equals(queuedFilename)) {
                            // This plain-load branch runs selectCache with merging on.
                            // loadingFilename is still this file at that point, so if selectCache
                            // finds no registered map and calls startLoader, the loadingFilename
                            // guard stops a second load; it is cleared only after the broadcast.
                            queuedFilename = "";
                        }
                        // update last access time
                        lastAccessTime = System.currentTimeMillis();
                        // broadcast LOADED on application broadcast channel
                        broadcastLoaded(filename);
                        // clear loading filename
                        loadingFilename = "";
                    } else
                    if (filename.equals(AudioCacheService.this.loadingFilename)) {
                        // a load of a file that is no longer current ends here too
                        loadingFilename = "";
                    }
                }
            } else
            if ("com.galbetra.FelizCumpleHermana.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // broadcast CANCELLED is received when the loader is cancelled
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only a cancellation of the file being loaded is reported; cancellations of other
                // loads are dropped.
                if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename))) {
                    // broadcast CANCELLED on application broadcast channel
                    broadcastCancelled(filename);
                    // clear loading filename
                    loadingFilename = "";
                }
            } else
            if ("com.galbetra.FelizCumpleHermana.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // broadcast FILE_NOT_FOUND is received when the file is not found
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // On a merge-and-delete load, a missing file only flags it not found, so
                // isNotFound returns true for it from then on. No error is broadcast and
                // loadingFilename is left as it is.
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // For a plain load, FILE_NOT_FOUND is reported to listeners as a generic ERROR and
                // frees the loading slot.
                if (mergeAndDelete) {
                    // mark old cache as not found
                    markNotFound(AudioCacheService.this, filename);
                } else
                if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename))) {
                    // broadcast ERROR on application broadcast channel if this error was not a merge operation
                    broadcastError();
                    // clear loading filename
                    loadingFilename = "";
                }
            } else
            if ("com.galbetra.FelizCumpleHermana.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // broadcast ERROR is received when there is any loading error
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Merge-and-delete loads that fail are ignored here; only a failed plain load of
                // the tracked file broadcasts ERROR and frees the loading slot.
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Both conditions are needed: without the filename check, an error from an earlier
                // load that is no longer tracked would clear the slot of the current one.
                if ((!mergeAndDelete) &&
                    (filename != null) && (filename.equals(AudioCacheService.this.loadingFilename))) {
                    // broadcast ERROR on application broadcast channel if this error was not a merge operation
                    broadcastError();
                    // clear loading filename
                    loadingFilename = "";
                }
            }
        }
    };
    /**
     * Handles the saver's results. Each of the three outcomes frees the saving slot and then
     * starts any queued load, so a load never runs while a save of the map is in progress.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galbetra.FelizCumpleHermana.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // broadcast SAVED is received when the saver finishes
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the save started by startSaver is tracked. lastSaveTime is the time that save
                // started, so a status change made while it was running still counts as unsaved.
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename))) {
                    // Only SAVED advances lastSaveTime. After CANCELLED or ERROR,
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    AudioCacheService.this.lastSaveTime = saveStartTime;
                    // broadcast SAVED on application broadcast channel
                    broadcastSaved(filename);
                    // clear saving filename
                    savingFilename = "";
                    // check for pending cache load operations
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        // startLoader clears queuedFilename itself only when it actually starts;
                        // clearing here as well also drops a queued name that startLoader refused
                        // because it was already loading.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else
            if ("com.galbetra.FelizCumpleHermana.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // broadcast CANCELLED is received when the saver is cancelled
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancelled save reports CANCELLED with the filename and releases the slot,
                // leaving lastSaveTime unchanged.
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename))) {
                    // broadcast CANCELLED on application broadcast channel
                    broadcastCancelled(filename);
                    // clear saving filename
                    savingFilename = "";
                    // check for pending cache load operations
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        // A queued load runs even though the save did not finish.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else
            if ("com.galbetra.FelizCumpleHermana.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // broadcast ERROR is received when there is any saving error
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save error broadcasts the generic ERROR, which has an empty EXTRA_FILE,
                // instead of naming the file.
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename))) {
                    // broadcast ERROR on application broadcast channel
                    broadcastError();
                    // clear saving filename
                    savingFilename = "";
                    // check for pending cache load operations
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        // A queued load also runs after a failed save.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    };
    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * whose cache file is not current. The extra KEY holds the downloaded URI and PATH holds the
     * local file path.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galbetra.FelizCumpleHermana.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.galbetra.FelizCumpleHermana.extra.KEY");
                // Results without a key cannot be matched to a download and are dropped.
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.galbetra.FelizCumpleHermana.extra.PATH");
                    // check for autoplay function
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // The autoplay PendingIntent is fired before the bookkeeping; if it was
                    // cancelled, the CanceledException is swallowed and playback is simply
                    // skipped.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way, but only a URI this service counted as
                    // pending lowers activeDownloads, so results from other sources cannot drive
                    // the count below what this service started.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // this was a pending download
                        broadcastDownloaded(key, path);
                        // The count is clamped at zero. When it reaches zero, pending changes are
                        // saved and stopForeground(true) removes the download notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // not a pending download
                        broadcastDownloaded(key, path);
                    }
                }
            } else
            if ("com.galbetra.FelizCumpleHermana.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update is handled only for a pending URI. It sends no broadcast of
                // its own and only releases the pending entry and the active count.
                String key = intent.getStringExtra("com.galbetra.FelizCumpleHermana.extra.KEY");
                if ((key != null) && (key.length() > 0) &&
                    (isPending(key))) {
                    // if this download is in the set of pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else
            if ("com.galbetra.FelizCumpleHermana.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An update error is handled the same way as a cancellation and is not reported to
                // listeners.
                String key = intent.getStringExtra("com.galbetra.FelizCumpleHermana.extra.KEY");
                if ((key != null) && (key.length() > 0) &&
                    (isPending(key))) {
                    // if this download is in the set of pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    };
    /**
     * Handles FileDownloader broadcasts. A result is applied to the current map when it was
     * stamped with the current cache filename or when that map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // EXTRA_AUDIO_CACHE_FILENAME is the currentFilename that download() stamped on the
            // request, so results stay tied to their file even after the current file changes.
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean currentFile = ((filename != null) && (filename.equals(AudioCacheService.this.currentFilename)));
            if ("com.galbetra.FelizCumpleHermana.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                // DOWNLOADING moves the item to DOWNLOADING and adds the URI to the pending set,
                // which makes any later download() call for it return early.
                if ((fromURI != null) && (fromURI.length() > 0) &&
                    ((currentFile) || (cache.contains(fromURI)))) {
                    // broadcast changed state for cache item
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setState(fromURI, CacheItem.CacheState.DOWNLOADING);
                    // add to pending downloads
                    addPending(fromURI);
                    // broadcast DOWNLOADING on application broadcast channel
                    broadcastDownloading(fromURI, toPath);
                }
            } else
            if ("com.galbetra.FelizCumpleHermana.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    // The current map is updated when the request belongs to the current file or
                    // when that map already lists the URI.
                    if ((currentFile) || (cache.contains(fromURI))) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The cached flag is set before the DOWNLOADED state, so status listeners
                        // see the item already marked as cached.
                        cache.setCached(fromURI, true);
                        cache.setState(fromURI, CacheItem.CacheState.DOWNLOADED);
                        // check for autoplay function
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }
                        // check if should count active downloads
                        boolean countActiveDownloads = ((currentFile) || (isPending(fromURI)));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // broadcast DOWNLOADED on application broadcast channel
                        broadcastDownloaded(fromURI, toPath);
                        // Only downloads that belong to the current file or were pending lower the
                        // count that keeps the service in the foreground.
                        if (countActiveDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // save changes
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For another cache file the in-memory map is not that file's map, so the
                    // updater is started to record the download in it. This can run in addition to
                    // the update above when the current map also lists the URI.
                    if (!currentFile) {
                        // start updater
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The updater is started only when the filename, URI and path are all
                        // non-empty.
                        if ((filename != null) && (!filename.isEmpty()) &&
                            (fromURI != null) && (!fromURI.isEmpty()) &&
                            (toPath != null) && (!toPath.isEmpty())) {
                            // All incoming extras, including the autoplay extras, are copied
                            // first, and then the filename, KEY and PATH extras are set explicitly
                            // on top.
                            Intent updaterIntent = new Intent("com.galbetra.FelizCumpleHermana.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updaterIntent.putExtra("com.galbetra.FelizCumpleHermana.extra.KEY", fromURI);
                            updaterIntent.putExtra("com.galbetra.FelizCumpleHermana.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else
            if ("com.galbetra.FelizCumpleHermana.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null) && (fromURI.length() > 0) &&
                    ((currentFile) || (cache.contains(fromURI)))) {
                    // Missing byte counts default to 0.
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // extract filename from path
                    String caption = "";
                    if (toPath != null) {
                        int index = toPath.lastIndexOf('/');
                        if (index < 0)
                            index = toPath.lastIndexOf('\\');
                        if (index >= 0) {
                            caption = toPath.substring(index + 1);
                        } else {
                            caption = toPath;
                        }
                    }
                    // The shared builder keeps this caption until the next update. The byte counts
                    // are cast to int because NotificationCompat.Builder.setProgress takes int
                    // values, and false selects a determinate bar.
                    Notification notification = getNotificationBuilder()
                    .setContentText(caption)
                    .setProgress((int) totalBytes, (int) progressBytes, false)
                    .build();
                    // Posting with the id that startForeground uses replaces the foreground
                    // notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else
            if ("com.galbetra.FelizCumpleHermana.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null) && (fromURI.length() > 0) &&
                    ((currentFile) || (cache.contains(fromURI)))) {
                    // A cancelled download is marked CANCELLED, and only a counted download
                    // releases its pending entry and active count.
                    cache.setState(fromURI, CacheItem.CacheState.CANCELLED);
                    boolean countActiveDownloads = ((currentFile) || (isPending(fromURI)));
                    if (countActiveDownloads) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else
            if ("com.galbetra.FelizCumpleHermana.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null) && (fromURI.length() > 0) &&
                    ((currentFile) || (cache.contains(fromURI)))) {
                    cache.setState(fromURI, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // Unlike broadcastErrorMessage, this ERROR puts the message text itself in
                    // EXTRA_FILE and sets no EXTRA_ERROR_MESSAGE.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        // broadcast ERROR carrying the message in the file extra
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_FILE, errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        // broadcast generic ERROR
                        broadcastError();
                    }
                    boolean countActiveDownloads = ((currentFile) || (isPending(fromURI)));
                    if (countActiveDownloads) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    };
    /**
     * Name of the cache file whose map is `cache`; "" means none. download() stamps it on each
     * request, and save and load fall back to it when no filename is given.
     */
    String currentFilename = "";
    /**
     * Names of the load and save in progress, "" when idle; onCreate sets them. startLoader and
     * startSaver refuse a second start for the same name, and the receivers act only on results
     * that match these names.
     */
    private String loadingFilename;
    private String savingFilename;

    /**
     * Returns null for a null or empty name, before any map was registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCache(final String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            return ((cacheMaps != null) ? cacheMaps.get(filename) : null);
        }
        return null;
    }

    /**
     * Capacity passed to every AudioCacheMap that this service creates.
     */
    static int cacheSize() {
        return 1024;
    }

    /**
     * Reads the flag that markNotFound writes, and returns false when it was never set. The
     * filename must be non-null, because its length is checked first.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean(ENTRY_NOTFOUND + filename, false);
            }
        }
        return false;
    }

    /**
     * apply() writes the preference asynchronously, while the in-memory preferences reflect it at
     * once, so isNotFound sees the flag immediately.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(ENTRY_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A null map unregisters the name. The registry is created on first use even for a null map.
     */
    public static void registerCache(final String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Saves the current map under currentFilename only when a status change or a merge happened
     * after the last completed save started.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // startSaver ignores the request when currentFilename is empty, the map is null or a
            // save of the same name is already running, so a change then stays unsaved until a
            // later call.
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Each broadcast helper builds a fresh intent with CATEGORY_DEFAULT and sends it through the
     * local broadcast manager, so only receivers inside this app process get it.
     */
    private void broadcastAlreadyInCache(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_FILE is set to "" so receivers reading it get an empty string instead of null for a
     * generic error.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass the item URI as filename, so EXTRA_FILE holds the URI and EXTRA_ERROR_MESSAGE
     * holds the text.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Current map; null after unload or onDestroy. selectCache replaces it and reattaches both
     * listeners.
     */
    AudioCacheMap cache;

    LocalBroadcastManager broadcastManager;

    /**
     * URIs with a download that was started or reported as running. The set is kept null when
     * empty: every removal site resets it to null once it is empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads keeping the service in the foreground; raised in
     * startForegroundNotification and lowered, clamped at zero, by results for counted URIs.
     */
    private int activeDownloads;
    /**
     * Time of the last status change or merge. hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastAccessTime;
    private long lastSaveTime;
    /**
     * Time the running save started; it becomes lastSaveTime only when that save reports SAVED.
     */
    private long saveStartTime;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * One lazily built builder serves both the foreground notification and progress updates. Its
     * settings persist between builds, which is why download() resets the content text to "" each
     * time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_CHANNEL_ID)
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

    /**
     * Each call adds one active download. The count is lowered only by downloader or updater
     * results for counted URIs. download() calls this once per download that it starts, after its
     * cache and offline checks.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        // Calling startForeground again with the same id replaces the notification, so several
        // downloads share one notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The set is created lazily; because it is a set, a URI added both by download() and by the
     * DOWNLOADING broadcast is stored once.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isPending(String uri) {
        return ((pendingDownloads != null) && (uri != null) && (pendingDownloads.contains(uri)));
    }

    /**
     * Both times start at 0, so a new service with no status changes reports no unsaved changes.
     * After a change at t=150 and a save started at t=100, 150 > 100 means unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastAccessTime > lastSaveTime;
    }

    /**
     * If no map is registered for the name, a blank map is registered and a load of its file
     * starts; otherwise the existing map gets this service's listeners and, when mergeCurrent is
     * set, the current map's entries. Either way the map then becomes current.
     */
    final void selectCache(final String filename, boolean mergeCurrent) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            newCache = new AudioCacheMap(cacheSize(), deleteListener);
            newCache.statusListener = statusListener;
            registerCache(filename, newCache);
            // also need to load data for new cache map
            startLoader(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if ((mergeCurrent) && (cache != null) &&
                (newCache != cache)) {
                // merge previous cache data into new
                newCache.mergeFrom(cache);
            }
        }
        cache = newCache;
        currentFilename = filename;
    }

    /**
     * Name of a load waiting for the running save to finish; "" when nothing waits. Saver results
     * start it.
     */
    private String queuedFilename = "";

    /**
     * Only one load is tracked. Starting a different file replaces loadingFilename, so later
     * results for the earlier file no longer match it and only the LOADED branch for the current
     * file still acts on them.
     */
    final void startLoader(final String filename) {
        if ((filename != null) && (filename.length() > 0) &&
            (!filename.equals(AudioCacheService.this.loadingFilename))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            // The loader is started with startService, while the saver and updater use
            // startForegroundService.
            startService(intent);
            // check if new cache is queued
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, so getCache(filename) returns
     * the map being saved. saveStartTime is stamped before the start so changes made during the
     * save are still newer.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) &&
            (cache != null) &&
            (!filename.equals(this.savingFilename))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Attached to every map that becomes current, so file deletions carried out by a map are
     * reported on the local broadcast channel.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override public void onDeleted(String uri, String path, boolean deleted) {
            if (deleted) {
                // broadcast deleted file on application broadcast channel
                broadcastDeleted(uri, path);
            } else {
                // broadcast unable to delete file on application broadcast channel
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Each status change stamps lastAccessTime, so hasUnsavedChanges becomes true, broadcasts
     * STATUS_CHANGE, and then forwards the change to `listener` when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override public void onStatusChanged(String uri, CacheItem.CacheState state) {
            lastAccessTime = System.currentTimeMillis();
            // broadcast STATUS_CHANGE on application broadcast channel
            broadcastStatusChange(uri, state);
            if (listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    };

    private void broadcastStatusChange(String fromURI, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as its enum name, so a receiver can turn it back with
        // CacheState.valueOf; EXTRA_FILE holds the URI.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fromURI);
        broadcastManager.sendBroadcast(intent);
    }

    @Override public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * The broadcast manager is obtained first, because registering the receivers below depends on
     * it.
     */
    @Override public void onCreate() {
        super.onCreate();
        // get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // get notification manager
        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        // create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O on. This one uses low importance, is
            // hidden on the lock screen and has no badge, lights or vibration.
            NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map or the shared emptyMap is replaced with a new map of its own, so the status
        // listener is attached to a map owned by this service.
        if ((cache == null) ||
            (cache == AudioCacheMap.emptyMap)) {
            cache = new AudioCacheMap(cacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;
        // Each receiver is registered at most once, guarded by its null field, and onDestroy
        // unregisters and nulls it again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galbetra.FelizCumpleHermana.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.galbetra.FelizCumpleHermana.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.galbetra.FelizCumpleHermana.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.galbetra.FelizCumpleHermana.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.galbetra.FelizCumpleHermana.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galbetra.FelizCumpleHermana.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.galbetra.FelizCumpleHermana.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.galbetra.FelizCumpleHermana.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // The saver slot starts idle whenever its receiver is registered, so a stale name
            // cannot block the first save.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galbetra.FelizCumpleHermana.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.galbetra.FelizCumpleHermana.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.galbetra.FelizCumpleHermana.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.galbetra.FelizCumpleHermana.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // The loader slot starts idle whenever its receiver is registered, so a stale name
            // cannot block the first load.
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galbetra.FelizCumpleHermana.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.galbetra.FelizCumpleHermana.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.galbetra.FelizCumpleHermana.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so results that arrive during teardown no longer change
     * state here.
     */
    @Override public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run before `cache` is cleared, because startSaver needs the current map and
        // currentFilename.
        saveIfChanged();
        if (cache != null) {
            // The map stays in the static registry, so its listeners are detached to stop it from
            // calling into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // ACTION_START only starts the service; the receivers that onCreate registered then begin
        // to take results.
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else
        if (action.equals(ACTION_SAVE_CACHE)) {
            // save cache map
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without a filename the current file is saved; if that is also empty, startSaver
            // ignores the request.
            if (((filename == null) || (filename.length() == 0)) &&
                (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With EXTRA_ONLY_IF_CHANGED false, the save runs whether or not anything changed.
            boolean hasChanges = !onlyIfChanged || hasUnsavedChanges();
            if (hasChanges) {
                save(filename);
            }
        } else
        if (action.equals(ACTION_LOAD_CACHE)) {
            // load cache map
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without a filename the current file is loaded again.
            if (((filename == null) || (filename.length() == 0)) &&
                (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // make it the current file, so downloads are saved to it
            selectCache(filename, false);
            // If selectCache just created the map it has already started this load, and the
            // loadingFilename guard skips this call; if the map was registered, this call reloads
            // its file.
            startLoader(filename);
        } else
        if (action.equals(ACTION_SET_ITEM)) {
        } else
        if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The boolean result of download is not reported back to the sender of the intent.
            download(uri, overwrite, autoplay, autoplayIntent);
        } else
        if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            delete(uri);
        }
        // START_NOT_STICKY: the system does not recreate the service after it kills it, because
        // work arrives only through explicit intents.
        return START_NOT_STICKY;
    }

    @Override public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    final void save(final String filename) {
        // The current map is saved under the given name, and startSaver also registers it under
        // that name.
        startSaver(filename, cache);
    }

    /**
     * Like the other delegates, these do nothing when no map is current.
     */
    @Override public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override public final void setProgress(String uri, int progress, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgress(uri, progress, state);
        }
    }

    @Override public final void setState(String uri, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(uri, state);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a
     * download was started; returns false when there is no map, the URI is empty or the device is
     * offline.
     */
    @Override public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            // this file is already pending download
            return true;
        }
        if ((cache != null) &&
            (uri != null) &&
            (uri.length() > 0)) {
            // A cache hit needs overwrite off, the stored flag and the file on disk. A stored
            // entry whose file is gone falls through and is downloaded again.
            if ((!overwrite) &&
                (cache.isStored(uri))) {
                String path = cache.getPath(uri);
                File file = new File(path);
                if (file.exists()) {
                    cache.setState(uri, CacheItem.CacheState.READY);
                    // broadcast cache file already exists on application broadcast channel
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            // check if device is offline
            if (!NetworkUtils.isOnline()) {
                // unable to start download when device is offline
                return false;
            }
            // mark entry as waiting to start
            cache.setState(uri, CacheItem.CacheState.QUEUED);
            // ensure that cache directory exists
            File destDir = new File(cache.getDirectory());
            // The mkdirs result is not checked; it returns false when the directory already
            // exists.
            destDir.mkdirs();
            // get full file path for URI
            String path = cache.newPath(uri);
            // A new path is chosen for the URI and stored first, and the intent then reads it back
            // through getPath.
            cache.setPath(uri, path);
            // start download
            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, uri);
            intent.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
            // The downloader is asked for audio and given text/html as a MIME type to reject.
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // The file that is current when the request is made travels with it, so
            // FileDownloaderReceiver can tell whether a result belongs to the current map.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            // The downloader always gets false for overwrite; the overwrite argument only decides
            // whether the cache-hit shortcut above is taken.
            intent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
            // show downloading notification
            startForegroundNotification(getNotificationBuilder()
            .setContentText("")
            .build());
            // The count and foreground notification are set up before the downloader starts, so
            // any result that lowers the count finds it already raised.
            startService(intent);
            // add to set of pending downloads
            addPending(uri);
            // Adding the URI here makes a repeated download() return early, even before the
            // DOWNLOADING broadcast adds it again.
            return true;
        }
        return false;
    }

    @Override public final boolean download(String uri) {
        // Uses no overwrite, no autoplay and no autoplay intent.
        return download(uri, false, false, null);
    }

    /**
     * Returns false with no map, an empty URI, offline, or an item that is not stored. A stored
     * item returns true even when its path is empty and nothing is done.
     */
    @Override public final boolean delete(final String uri) {
        if ((cache == null) ||
            (uri == null) ||
            (uri.length() == 0)) {
            return false;
        }
        if (!NetworkUtils.isOnline()) {
            // unable to start delete request when device is offline
            return false;
        }
        // check if file is stored and exists
        if (cache.isStored(uri)) {
            final String path = cache.getPath(uri);
            if ((path != null) &&
                (path.length() > 0)) {
                File file = new File(path);
                // An existing file is deleted in the background; on success the item is marked not
                // cached and READY, and on failure an error naming the path is broadcast.
                if (file.exists()) {
                    (new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override public void onComplete(boolean deleted) {
                            if (deleted) {
                                cache.setCached(uri, false);
                                cache.setState(uri, CacheItem.CacheState.READY);
                                // broadcast file deleted
                                broadcastDeleted(uri, path);
                            } else {
                                // broadcast unable to delete file
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }))
                    .execute(new String[] {path});
                } else {
                    // When the file is already gone, the item is reset at once without any
                    // broadcast.
                    cache.setCached(uri, false);
                    cache.setState(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override public final CacheItem getItem(String uri) {
        // With no current map a CacheItem.empty() value is returned instead of null.
        return ((cache != null) ? cache.getItem(uri) : CacheItem.empty());
    }

    @Override public final boolean contains(String uri) {
        return cache != null && cache.contains(uri);
    }

    @Override public final boolean isStored(String uri) {
        return cache != null && cache.isStored(uri);
    }

    @Override public final String getPath(String uri) {
        // These lookups return "" instead of null when no map is current.
        return ((cache != null) ? cache.getPath(uri) : "");
    }

    @Override public final String getKey(String path) {
        return ((cache != null) ? cache.getKey(path) : "");
    }

    @Override public final String getDirectory() {
        return ((cache != null) ? cache.getDirectory() : "");
    }

    public final void setCached(String uri, boolean cached) {
        if (cache != null) {
            cache.setCached(uri, cached);
        }
    }

    public final void setPlaybackPosition(String uri, int position) {
        if (cache != null) {
            cache.setPlaybackPosition(uri, position);
        }
    }

    /**
     * Lets go of the map of filename when it is the current one. The map stays registered, so a
     * save started for it still finds it.
     */
    final void unload(String filename) {
        if ((cache != null) && (filename != null) && (filename.equals(currentFilename))) {
            // Listeners are detached so the map, which stays registered, stops reporting into this
            // service.
            cache.statusListener = null;
            cache.deleteListener = null;
            cache = null;
            currentFilename = "";
        }
    }

    private StatusListener listener;
}
