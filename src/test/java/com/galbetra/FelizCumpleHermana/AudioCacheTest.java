/*
 * Drives AudioCacheService against a local HTTP server that serves a 5000-byte audio body,
 * following the broadcasts it sends through LocalBroadcastManager. One test walks a file through
 * download, save, reload by a new service instance, an answer from cache, a second download and
 * deletion, checking the foreground notification along the way. The other checks that a download
 * asked for while offline starts nothing. Helper services the cache starts, such as
 * FileDownloader, AudioCacheSaver and AudioCacheLoader, are taken from Robolectric's
 * started-service queue and run by hand.
 */
package com.galbetra.FelizCumpleHermana;

import static com.galbetra.FelizCumpleHermana.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private final List<String> received = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String uri;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, read back below to build the URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length matches the 5000 bytes written, so the stored file must be
            // exactly that size.
            exchange.sendResponseHeaders(200, 5000);
            exchange.getResponseBody().write(new byte[5000]);
            exchange.close();
        });
        server.start();
        uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE, BROADCAST_DELETED, BROADCAST_SAVED, BROADCAST_LOADED}) {
            filter.addAction(a);
        }
        // With the default category the filter matches broadcasts carrying that category as well
        // as ones with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
        // Drops services recorded before the test, so runNext sees only those the test itself
        // causes.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent intent(String action, String extra, String value) {
        return new Intent(action).putExtra(extra, value);
    }

    /** Runs the next service of type cls that the app started. */
    private void runNext(Class<? extends Service> cls) {
        // Skips started services of other classes; the queue must still hold a matching intent
        // when the loop reaches it.
        Intent next;
        do {
            next = shadowOf(app).getNextStartedService();
        } while (!cls.getName().equals(next.getComponent().getClassName()));
        // Flags 0 and start id 1 for a freshly built instance.
        Robolectric.buildService(cls, next).create().startCommand(0, 1);
    }

    /**
     * Idles the main looper so posted broadcasts are delivered and sleeps 10 ms for worker
     * threads, up to 500 rounds or about five seconds, then fails with the action as its message.
     */
    private void await(String action) throws InterruptedException {
        for (int i = 0; i < 500 && !received.contains(action); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(action, received.contains(action));
    }

    @Test
    public void downloadIsStoredSavedReloadedAndDeleted() throws Exception {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class,
                intent(ACTION_LOAD_CACHE, EXTRA_FILENAME, "test_cache.dat")).create().startCommand(0, 1);
        AudioCacheService service = first.get();
        first.withIntent(intent(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri)).startCommand(0, 2);
        // A running download keeps the service in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        runNext(FileDownloader.class);
        await(BROADCAST_DOWNLOADED);
        // The stored file lies inside the service's directory and holds the whole body.
        String path = service.getPath(uri);
        assertTrue(path.startsWith(service.getDirectory()));
        assertEquals(5000, new File(path).length());
        assertTrue(service.getItem(uri).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).status);
        // Once downloaded, the foreground state is dropped and the map is saved by a separate
        // service.
        assertTrue(shadowOf(service).isForegroundStopped());
        runNext(AudioCacheSaver.class);
        await(BROADCAST_SAVED);
        first.destroy();

        // a new instance reads the saved file, not the map still registered in memory
        registerCache("test_cache.dat", null);
        ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class,
                intent(ACTION_LOAD_CACHE, EXTRA_FILENAME, "test_cache.dat")).create().startCommand(0, 1);
        runNext(AudioCacheLoader.class);
        await(BROADCAST_LOADED);
        service = second.get();
        assertTrue(service.isStored(uri));
        assertEquals(path, service.getPath(uri));

        second.withIntent(intent(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri)).startCommand(0, 2);
        await(BROADCAST_ALREADY_IN_CACHE);
        // A URI already stored starts no downloader and raises no notification.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());

        // a download after that answer still ends with the notification gone and the map saved
        received.clear();
        // A different file name on the same server, so this URI is not in the cache yet.
        second.withIntent(intent(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri.replace("song", "other"))).startCommand(0, 3);
        runNext(FileDownloader.class);
        await(BROADCAST_DOWNLOADED);
        assertTrue(shadowOf(service).isForegroundStopped());
        runNext(AudioCacheSaver.class);
        await(BROADCAST_SAVED);

        // Delete removes both the file on disk and the map entry.
        second.withIntent(intent(ACTION_DELETE, EXTRA_FROM_URI, uri)).startCommand(0, 4);
        await(BROADCAST_DELETED);
        assertFalse(new File(path).exists());
        assertFalse(service.isStored(uri));
    }

    @Test
    public void offlineDownloadStartsNothing() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // No active network info makes the device read as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        controller.withIntent(intent(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri)).startCommand(0, 1);
        assertNull(shadowOf(app).getNextStartedService());
        // The URI must not enter the map either.
        assertFalse(controller.get().contains(uri));
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
    }
}
