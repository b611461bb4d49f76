/*
 * Tests the track-info dialog opened from a row's context menu. The start helper binds a fresh
 * AudioService and builds the screen. The trackInfo helper picks the menu entry with group id 6
 * and waits for the background lookup before taking the latest dialog. Fields are read by resource
 * name and must be all visible or all gone. The cases cover tags read from a packaged asset, an
 * asset that is missing, and a live stream whose statistics come from a local HTTP server.
 */
package com.galbetra.FelizCumpleHermana;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Starts the screen with AudioService answering its bind. */
    static Audio134686 start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        return Robolectric.buildActivity(Audio134686.class).setup().get();
    }

    /** Opens track info from the row's context menu and returns the dialog once it shows. */
    static Dialog trackInfo(Audio134686 a, int index) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.onCreateItemContextMenu(menu, index);
        for (int i = 0; i < menu.size(); i++) {
            // Only selection of the entry with group id 6 starts the lookup the later polling
            // waits on.
            if (menu.getItem(i).getGroupId() == 6) a.onContextItemSelected(menu.getItem(i));
        }
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper so the
        // lookup's posted result arrives. After that it goes on, even if the lookup is still
        // running.
        for (int i = 0; i < 500 && a.gettingTrackInfo != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The field's text, or null when its heading, line and text are all hidden. */
    static String field(Dialog d, String name) {
        View heading = d.findViewById(id(d, name + "_heading"));
        TextView text = d.findViewById(id(d, name + "_text"));
        // GONE is 8 and VISIBLE is 0. A sum of 16 means both the heading and the line are gone,
        // and a sum of 0 means both are visible. Any mixed state fails the assertion below.
        int hidden = heading.getVisibility() + d.findViewById(id(d, name + "_line")).getVisibility();
        if (hidden == 2 * View.GONE && text.getVisibility() == View.GONE) return null;
        assertEquals(0, hidden + text.getVisibility());
        return text.getText().toString();
    }

    static int id(Dialog d, String name) {
        // Ids are looked up by name at run time because callers build them from a field prefix.
        return d.getContext().getResources().getIdentifier(name, "id", d.getContext().getPackageName());
    }

    /** Artist, album, year, stream statistics and description, as field() reads them. */
    static List<String> fields(Dialog d) {
        return Arrays.asList(field(d, "artist"), field(d, "album"), field(d, "year"),
                field(d, "shoutcast"), field(d, "description"));
    }

    static String title(Dialog d) {
        return ((TextView) d.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        Audio134686 a = start();
        // Maps each file descriptor to the key "asset@" plus its offset. The retriever then finds
        // the tags registered for track_2.wav's start offset within the asset file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource source = DataSource.toDataSource("asset@" + a.getAssets().openFd("track_2.wav").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Tag artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tag album");

        Dialog d = trackInfo(a, 1);
        assertEquals("Tag title", title(d));
        // Year and stream statistics are hidden. The description is the app's own text for track
        // 1, not a tag.
        assertEquals(Arrays.asList("Tag artist", "Tag album", null, null, "The classic birthday song"), fields(d));
    }

    @Test
    public void missingAssetAndLiveStreamFromALoadedPlaylist() throws Exception {
        // Port 0 lets the system pick a free port, which the live item's URL then carries.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,30,100,9,128,Song, X</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The builder's id is the screen's class name, so the loaded list is taken as the
            // screen's own.
            Playlist.Builder builder = new Playlist.Builder(null);
            builder.id = Audio134686.class.getName();
            builder.addTracks(new String[]{"gone.wav", "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream"},
                    new String[]{"Lost", "Radio"}, new String[]{"Not shipped", "Live"},
                    new String[]{"ASSET", "LIVE_STREAM"});
            new Playlist.PlaylistLoader(builder.build()).save(RuntimeEnvironment.getApplication(), "live.json");
            Dialog[] d = new Dialog[2];
            // A fresh screen for each item: Robolectric prepares a dialog only when it creates it.
            for (int i = 0; i < 2; i++) {
                Audio134686 a = start();
                // The manager's load runs on the test thread, and the idle that follows delivers
                // the list to the screen.
                Robolectric.buildService(Audio134686_PlaylistManager.class).create().get()
                        .onHandleIntent(Audio134686_PlaylistManager.createLoadIntent(a, "live.json"));
                shadowOf(Looper.getMainLooper()).idle();
                d[i] = trackInfo(a, i);
            }
            assertEquals("Lost", title(d[0]));
            // With the asset missing, no tags are found. Only the playlist's title and description
            // show.
            assertEquals(Arrays.asList(null, null, null, null, "Not shipped"), fields(d[0]));

            String nl = System.lineSeparator();
            // The song text "Song, X" keeps its comma, so the text after the sixth comma of the
            // server's reply is taken whole.
            assertEquals("Radio" + nl + nl + "Song, X", title(d[1]));
            assertEquals(String.join(nl, "Online", "Listeners: 12 (9 unique)", "Peak listeners: 30",
                    "Maximum listeners: 100", "Bitrate: 128 kbps"), field(d[1], "shoutcast"));
            assertEquals("Live", field(d[1], "description"));
        } finally {
            server.stop(0);
        }
    }
}
