/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome to in-process listeners through local broadcasts. Every step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static helpers can read progress from any ContextWrapper without reaching this instance. The
 * loaded or expanded playlist is kept in a static field, which expand and save then read, so
 * expanding or saving needs a playlist from an earlier load or from setCurrentPlaylist. A cancel
 * intent is caught in onStartCommand on the main thread, where it marks the running loader or
 * expander as cancelled and stops the service.
 */
package com.galbetra.FelizCumpleHermana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio134686_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.galbetra.FelizCumpleHermana.Audio134686.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.galbetra.FelizCumpleHermana.PlaylistManager.";

    private final static String PREFERENCES_FILENAME = "com.galbetra.FelizCumpleHermana.Audio134686.PlaylistManager";

    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Maximum accepted age of a stored playlist in milliseconds; zero or a negative value turns
     * the age check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Used only when a load intent carries no max-age extra, so such a file older than one day
     * counts as stale.
     */
    private static final long DEFAULT_PLAYLIST_LIFETIME_IN_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Key under which setStatus stores the current PlaylistStatus name in the preferences file.
     */
    private static final String STATUS = "STATUS";

    /**
     * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.Builder expander;

    /**
     * Set only by onStartCommand on a cancel intent; the load and expand branches test it after or
     * before their work.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last persisted status; broadcastError and the not-loaded broadcast
     * send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives a single service instance and is shared by every load,
     * expand and save request in the process.
     */
    private static Playlist currentPlaylist;

    public Audio134686_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio134686_PlaylistManager");
    }

    /**
     * Builds an explicit load intent for this service; the max age of 0 disables the staleness
     * check, so a stored file of any age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio134686_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader finishes uncancelled and not FAILED and the file is
     * fresh enough; when the loader is cancelled or fails without throwing, it returns null and
     * leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;
        // Stored in the field, not a local, so a cancel arriving on the main thread can reach this
        // loader while it runs.
        this.loader = new Playlist.PlaylistLoader();
        try {
            long startMillis = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (!this.loader.isCancelled() && this.loader.state != Playlist.PlaylistLoader.State.FAILED) {
                // For example, with maxAge 86400000 and a timestamp 172800000 ms before
                // startMillis, age is 172800000, above maxAge, so the playlist is STALE; a
                // negative age, meaning a timestamp after the start, is treated as stale too.
                long age = startMillis - this.loader.timestamp;
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                } else {
                    result = new Playlist(this.loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is told about the new playlist before the caller
                    // broadcasts it.
                    AudioService.playlistLoaded(result);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is turned back
     * into the enum.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            result = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio134686_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException during saving all end in
     * ERROR_SAVING plus an error broadcast; only a completed save reaches SAVED and the saved
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist for writing and is kept in the field, which onDestroy
            // checks before cancelling it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        // An IntentFilter matches only if it lists every category of the intent, so receivers must
        // include CATEGORY_DEFAULT in their filters.
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both extras
     * as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(Audio134686_PlaylistManager.BROADCAST_ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(Audio134686_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) localIntent.putExtra(Audio134686_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null) localIntent.putExtra(Audio134686_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Keeps the field and the stored value in step; every status change in this class goes through
     * here.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so by the time setStatus returns, readStatus from
                // another component sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * These checks read the persisted status rather than the field, so they work without a
     * reference to the running service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return Audio134686_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio134686_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio134686_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is pending or running is marked cancelled unless the status is SAVING, so
        // a save that is in progress keeps its loader state as it is.
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.state == Playlist.PlaylistLoader.State.PENDING
                || this.loader.state == Playlist.PlaylistLoader.State.RUNNING)) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == Playlist.Builder.State.PENDING
                || this.expander.state == Playlist.Builder.State.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            // Each branch sets an in-progress status first, so the static checks report LOADING,
            // EXPANDING or SAVING while the work runs.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An extra of 0 from createLoadIntent disables the age check; a missing extra
                // falls back to one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_LIFETIME_IN_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist result = loadPlaylist(filename, maxAge);
                // The result counts only if no cancel flag is set on the service, loader or
                // expander; otherwise the outcome becomes CANCELLED_LOADING even when a playlist
                // was loaded.
                if (!cancelled && (this.loader == null || !this.loader.isCancelled()) &&
                        (this.expander == null || !this.expander.isCancelled())) {
                    if (result != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before broadcasting, so a receiver calling getCurrentPlaylist
                        // already sees the new playlist.
                        currentPlaylist = result;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(localIntent);

                        return;
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist, or
                        // still LOADING when the loader failed without throwing.
                        localIntent.putExtra(EXTRA_STATUS, this.status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from the last load or expansion; without one it
                // fails at once with ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before building so the cancellation and error broadcasts below still
                // carry the original playlist id.
                final String playlistId = playlist.id;
                // The four resource ids name string arrays holding the track files, titles,
                // descriptions and types that are added to the playlist.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename with the flag set still
                // reaches savePlaylist, which then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                final Playlist playlistExpanded;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = this.getResources();
                    if (resources == null) {
                        playlistExpanded = null;
                    } else {
                        // Held in the field so onStartCommand or onDestroy can cancel the build
                        // from the main thread.
                        this.expander = new Playlist.Builder(playlist.id, playlist.title);
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        final Playlist.Builder builder = this.expander;
                        // Carries the original playlist's descriptive fields over, so the expanded
                        // playlist differs only in its tracks.
                        builder.description = playlist.description;
                        builder.author = playlist.author;
                        builder.language = playlist.language;
                        builder.artwork = playlist.artwork;
                        playlistExpanded = builder
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
                // Checked after building, because a cancel may arrive while tracks are added; it
                // discards even a non-null result.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlistExpanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service gets the expanded playlist before it replaces
                    // currentPlaylist and is broadcast.
                    AudioService.playlistExpanded(playlistExpanded);
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlistExpanded;
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                    broadcastManager.sendBroadcast(localIntent);
                    if (saveAfterExpanding) {
                        // Saving runs after the expanded broadcast, so listeners get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                        savePlaylist(playlistExpanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here covers the moment before
                // the call.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while an earlier request is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels any loader or expander
                // that is still pending or running; the cancel intent is still handed to super and
                // reaches the empty cancel branch.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
