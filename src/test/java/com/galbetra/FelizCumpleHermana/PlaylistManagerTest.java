/*
 * Tests the playlist manager service of the audio screen by calling onHandleIntent directly and
 * collecting the local broadcasts it sends, under one prefix for actions and broadcasts and
 * another for extras. The status the manager keeps, read through readStatus, must agree with the
 * last broadcast and with any status extra it carries. One test follows a playlist from a missing
 * file through expanding from resource arrays, saving, loading back with position, modes and
 * shuffle order, and being refused once its timestamp is too old. The other covers a load with no
 * filename and a load and an expand after a cancel.
 */
package com.galbetra.FelizCumpleHermana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.galbetra.FelizCumpleHermana.Audio134686.PlaylistManager.";
    private static final String X = "com.galbetra.FelizCumpleHermana.PlaylistManager.extra.";
    private static final String FILE = "Audio134686_playlist.json";

    private final List<Intent> received = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + a);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action, String filename) {
        // Explicit intent for the manager class carrying the given action; a null filename leaves
        // the extra out.
        Intent intent = new Intent(P + "action." + action, null, context, Audio134686_PlaylistManager.class);
        if (filename != null) intent.putExtra(X + "FILENAME", filename);
        return intent;
    }

    /** Runs the intent and returns the one broadcast it sent last, checking its status extra. */
    private Intent handle(Audio134686_PlaylistManager manager, Intent intent, String broadcast, PlaylistStatus status) {
        // Clears earlier broadcasts so only this intent's ones count; idling the main looper
        // delivers them, and at least one must arrive.
        received.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = received.get(received.size() - 1);
        assertEquals(P + "broadcast." + broadcast, last.getAction());
        assertEquals(status, Audio134686_PlaylistManager.readStatus(manager));
        // The STATUS extra is optional; when present it holds the enum name.
        if (last.hasExtra(X + "STATUS")) assertEquals(status.name(), last.getStringExtra(X + "STATUS"));
        return last;
    }

    private Audio134686_PlaylistManager manager() {
        // Each call creates a new instance, while the current playlist set through the static
        // setCurrentPlaylist is shared by all of them.
        return Robolectric.buildService(Audio134686_PlaylistManager.class).create().get();
    }

    private Intent expandIntent() {
        // An empty playlist with only the screen's id becomes current, and expand fills it from
        // the four resource arrays given below.
        Playlist.Builder shell = new Playlist.Builder(context);
        shell.id = Audio134686.class.getName();
        Audio134686_PlaylistManager.setCurrentPlaylist(shell.build());
        Intent expand = intent("EXPAND", FILE);
        expand.putExtra(X + "FILES_RES_ID", R.array.Audio134686_track_files);
        expand.putExtra(X + "TITLES_RES_ID", R.array.Audio134686_track_titles);
        expand.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio134686_track_descriptions);
        expand.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio134686_track_types);
        // With saving after expansion, expand sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        expand.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    @Test
    public void loadMissingExpandSaveLoadBackAndStale() throws Exception {
        Audio134686_PlaylistManager manager = manager();
        // No file exists yet, so the answer is NOT_FOUND with PLAYLIST_NOT_LOADED.
        handle(manager, intent("LOAD", FILE), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        received.clear();
        manager.onHandleIntent(expandIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(P + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio134686_PlaylistManager.readStatus(manager));
        Playlist expanded = Audio134686_PlaylistManager.getCurrentPlaylist();
        // Item 2's title is the third entry of the titles array.
        assertEquals(context.getResources().getStringArray(R.array.Audio134686_track_titles)[2], expanded.getItem(2).title);

        expanded.setCurrentIndex(2);
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffled order is saved and must come back unchanged.
        expanded.shuffle();
        handle(manager, intent("SAVE", FILE), "PLAYLIST_SAVED", PlaylistStatus.SAVED);

        Intent loaded = handle(manager, intent("LOAD", FILE), "PLAYLIST_LOADED", PlaylistStatus.FRESH);
        Playlist back = Audio134686_PlaylistManager.getCurrentPlaylist();
        // Loading builds a new Playlist object that is equal by isSameAs, not the same instance.
        assertTrue(back != expanded && back.isSameAs(expanded));
        assertEquals(expanded.id, loaded.getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(expanded.items, back.items);
        assertEquals(2, back.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals(expanded.shuffleOrder, back.shuffleOrder);

        // A file saved in 1970 is older than the default one-day maximum age.
        File file = new File(context.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new Scanner(file).useDelimiter("\\A").next());
        // Only the timestamp field is rewritten; the rest of the saved JSON stays as it was.
        json.put("timestamp", 1000L);
        FileWriter writer = new FileWriter(file);
        writer.write(json.toString());
        writer.close();
        handle(manager, intent("LOAD", FILE), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        // A maximum age of 0 accepts a file of any age, so the same old file loads as FRESH.
        Intent any = intent("LOAD", FILE).putExtra(X + "MAX_AGE_MILLISECS", 0L);
        handle(manager, any, "PLAYLIST_LOADED", PlaylistStatus.FRESH);
    }

    @Test
    public void cancelAndMissingFilenameAnswerErrors() {
        Audio134686_PlaylistManager manager = manager();
        // A load without a filename fails with ERROR_LOADING.
        handle(manager, intent("LOAD", null), "ERROR", PlaylistStatus.ERROR_LOADING);

        // Expand with saving ends with PLAYLIST_SAVED.
        handle(manager, expandIntent(), "PLAYLIST_SAVED", PlaylistStatus.SAVED);
        Playlist saved = Audio134686_PlaylistManager.getCurrentPlaylist();

        Audio134686_PlaylistManager cancelled = manager();
        // CANCEL is sent through onStartCommand, not onHandleIntent, and the load and expand
        // handled after it on this instance both answer as cancelled.
        cancelled.onStartCommand(intent("CANCEL", null), 0, 1);
        handle(cancelled, intent("LOAD", FILE), "ERROR", PlaylistStatus.CANCELLED_LOADING);
        // A cancelled load leaves the current playlist untouched.
        assertSame(saved, Audio134686_PlaylistManager.getCurrentPlaylist());
        handle(cancelled, expandIntent(), "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        // A cancelled expand leaves the freshly set empty playlist as current, with no tracks.
        assertEquals(0, Audio134686_PlaylistManager.getCurrentPlaylist().getCount());
    }
}
