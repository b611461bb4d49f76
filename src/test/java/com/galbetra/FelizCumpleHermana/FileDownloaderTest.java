/*
 * Tests FileDownloader, which fetches a URI into a file path and reports through local broadcasts
 * under one action prefix, with extras under another. A local server answers every path with a
 * declared length of 3000, sending 100 bytes and then the remaining 2900. It holds /slow between
 * the two until the test releases it, answers /page as HTML and /broken with status 500. The tests
 * check the broadcasts of a good download, the error messages for missing parameters, a refused
 * MIME type and an HTTP error, and that cancelling one URI stops only that download.
 */
package com.galbetra.FelizCumpleHermana;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String B = "com.galbetra.FelizCumpleHermana.FileDownloader.broadcast.";
    private static final String X = "com.galbetra.FelizCumpleHermana.extra.";
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds /slow mid-body until counted down; tearDown counts it down too, so no server thread
     * stays blocked after a failing test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private File target;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        target = new File(app.getCacheDir(), "song.mp3");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Every path declares 3000 bytes, the error ones included.
            exchange.sendResponseHeaders(path.equals("/broken") ? 500 : 200, 3000);
            exchange.getResponseBody().write(new byte[100]);
            // Flushing sends the first 100 bytes before any wait, so the client is already
            // receiving while /slow is held.
            exchange.getResponseBody().flush();
            try {
                if (path.equals("/slow")) release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.getResponseBody().write(new byte[2900]);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(B + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private ServiceController<FileDownloader> download(String path, boolean withTarget) {
        Intent intent = new Intent(app, FileDownloader.class);
        // A null path leaves out the source URI and false leaves out the target path; either one
        // provokes the invalid-parameters error.
        if (path != null) intent.putExtra(X + "FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        if (withTarget) intent.putExtra(X + "TO_PATH", target.getPath());
        // Every download refuses text/html, which is what /page declares.
        intent.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    /** Waits for count broadcasts of action and returns the last one. */
    private Intent await(String action, int count) throws InterruptedException {
        // Recounts matching intents each round; the assert fails when more than count arrived as
        // well as fewer, within about five seconds.
        List<Intent> found = new ArrayList<>();
        for (int i = 0; i < 500 && found.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            found.clear();
            for (Intent intent : received) if (intent.getAction().equals(B + action)) found.add(intent);
        }
        assertEquals(action, count, found.size());
        return found.get(count - 1);
    }

    @Test
    public void goodUrlReportsDownloadingProgressAndDownloaded() throws Exception {
        download("/song.mp3", true);
        await("DOWNLOADED", 1);
        // Index 1 is a progress report already at the full 3000 of 3000 bytes, and index 2 carries
        // the target path.
        assertEquals(B + "DOWNLOADING", received.get(0).getAction());
        assertEquals(3000, received.get(1).getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(3000, received.get(1).getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals(target.getPath(), received.get(2).getStringExtra(X + "TO_PATH"));
        assertEquals(3000, target.length());
        // a folder target gets the name guessed from the URI
        target = app.getCacheDir();
        download("/canciones/grande.mp3", true);
        // Two, because the first download's DOWNLOADED is still in received.
        await("DOWNLOADED", 2);
        assertEquals(3000, new File(target, "grande.mp3").length());
    }

    @Test
    public void errorsCarryTheirMessage() throws Exception {
        String invalid = app.getString(R.string.error_invalid_parameters);
        // No source URI.
        download(null, true);
        assertEquals(invalid, await("ERROR", 1).getStringExtra(X + "ERROR_MESSAGE"));
        // No target path; both cases give the same resource message.
        download("/song.mp3", false);
        assertEquals(invalid, await("ERROR", 2).getStringExtra(X + "ERROR_MESSAGE"));
        download("/page", true);
        // The refused MIME type is named in the message.
        assertTrue(await("ERROR", 3).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        download("/broken", true);
        assertTrue(await("ERROR", 4).getStringExtra(X + "ERROR_MESSAGE").contains("HTTP 500"));
        // None of the failed downloads left a file at the target.
        assertFalse(target.exists());
    }

    @Test
    public void cancelOfRunningUriStopsIt() throws Exception {
        ServiceController<FileDownloader> controller = download("/slow", true);
        // The server holds /slow after 100 bytes, so the download is still running when the cancel
        // arrives.
        String uri = await("DOWNLOADING", 1).getStringExtra(X + "FROM_URI");
        Intent cancel = new Intent("com.galbetra.FelizCumpleHermana.FileDownloader.action.CANCEL").putExtra(X + "FROM_URI", uri);
        // The cancel reaches the same running service instance as a new start command.
        controller.withIntent(cancel).startCommand(0, 2);
        await("CANCELLED", 1);
        // Releasing the server lets its held handler finish.
        release.countDown();
        File cancelled = target;
        // a cancel for another URI is not queued as a download: the download after it gives no ERROR
        target = new File(app.getCacheDir(), "other.mp3");
        controller = download("/song.mp3", true);
        // The same cancel, for /slow, now reaches a service busy with /song.mp3 and must be
        // ignored; handled as a download without a target it would broadcast ERROR.
        controller.withIntent(cancel).startCommand(0, 2);
        controller.withIntent(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", uri.replace("/slow", "/song.mp3"))
                .putExtra(X + "TO_PATH", target.getPath())).startCommand(0, 3);
        // Two in total: the download started by download() and the one sent with an explicit
        // target, both of /song.mp3.
        await("DOWNLOADED", 2);
        for (Intent intent : received) {
            assertNotEquals(B + "ERROR", intent.getAction());
            // No DOWNLOADED is ever reported for the cancelled /slow URI.
            assertFalse(intent.getAction().equals(B + "DOWNLOADED") && uri.equals(intent.getStringExtra(X + "FROM_URI")));
        }
        // The cancelled download leaves no file behind.
        assertFalse(cancelled.exists());
        // Still exactly one CANCELLED, so the ignored cancel sent none.
        await("CANCELLED", 1);
    }
}
