package com.galbetra.FelizCumpleHermana;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCache returns for the intent's FILENAME to that file in
 * the app's files dir. Answers SAVED, CANCELLED (destroyed before writing) or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.galbetra.FelizCumpleHermana.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.galbetra.FelizCumpleHermana.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.galbetra.FelizCumpleHermana.AudioCacheSaver.broadcast.ERROR";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so on API 26+ it must go to the foreground. The
        // "audio_cache" channel is created by AudioCacheService, which starts this service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_saver_notification,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setContentTitle(getString(R.string.audio_manager_notification_channel))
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
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = BROADCAST_ERROR;
        if (map != null) {
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                try {
                    map.write(openFileOutput(filename, MODE_PRIVATE));
                    action = BROADCAST_SAVED;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
