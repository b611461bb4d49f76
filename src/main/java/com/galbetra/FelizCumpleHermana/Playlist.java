package com.galbetra.FelizCumpleHermana;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio items with the current index, shuffle and repeat modes. It is built in
 * memory by {@link Builder} or read back from a JSON file in the app's files dir by
 * {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ExpandMode {AUTOMATIC}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * MANUAL is a user's next or previous; AUTOMATIC is the player moving on at the end of a
     * track, the only case where ONE_TRACK repeats the same track.
     */
    public enum AdvanceSource {MANUAL, AUTOMATIC}

    String id;
    String title;
    String description;
    String author;
    String language;
    String artwork;
    /**
     * The name given to the builder, such as "Audio134686/playlist_3".
     */
    String key;
    String folder;
    String extras;
    long createdAt;
    ExpandMode expandMode = ExpandMode.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    List<AudioItem> items = new ArrayList<>();
    /**
     * Item indexes in play order while shuffling; null until shuffle() runs.
     */
    List<Integer> shuffleOrder;
    AudioService.State playerState = AudioService.State.Stopped;

    private int currentIndex = -1;

    private Playlist() {
    }

    private Playlist(Builder builder) {
        id = builder.id;
        title = builder.title;
        description = builder.description;
        author = builder.author;
        language = builder.language;
        artwork = builder.artwork;
        key = builder.name;
        createdAt = builder.timestamp;
        if (builder.expandMode != null) expandMode = builder.expandMode;
        if (builder.shuffleMode != null) shuffleMode = builder.shuffleMode;
        if (builder.repeatMode != null) repeatMode = builder.repeatMode;
        if (builder.items != null) items = new ArrayList<>(builder.items);
        if (shuffleMode == ShuffleMode.SHUFFLE) shuffle();
    }

    Playlist(PlaylistLoader loader, Context context) {
        Playlist loaded = loader.playlist;
        id = loaded.id;
        title = loaded.title;
        description = loaded.description;
        author = loaded.author;
        language = loaded.language;
        artwork = loaded.artwork;
        key = loaded.key;
        folder = loaded.folder;
        extras = loaded.extras;
        createdAt = loaded.createdAt;
        expandMode = loaded.expandMode;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        currentIndex = isValidIndex(loaded.currentIndex) ? loaded.currentIndex : -1;
    }

    /**
     * True when the screen's tracks name remote items (a remote file or a live stream). Such a
     * playlist goes through Audio134686_PlaylistManager: it is expanded from the track arrays,
     * saved to its JSON file, and refreshed once that file is stale. A list of assets alone is
     * built in memory.
     */
    static boolean isExpandable(Context context) {
        String[] types = context.getResources().getStringArray(R.array.Audio134686_track_types);
        for (String type : types) {
            if (!AudioItem.AudioItemType.ASSET.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing is shared between playlists, so there is nothing to set up first.
     */
    static void ensureInitialized() {
    }

    final boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    final int getCount() {
        return items == null ? 0 : items.size();
    }

    final boolean isValidIndex(int index) {
        return index >= 0 && index < getCount();
    }

    final boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    final int getCurrentIndex() {
        return currentIndex;
    }

    final void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    final AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    final AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    final String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Makes a new random play order of all items.
     */
    final void shuffle() {
        List<Integer> order = new ArrayList<>(getCount());
        for (int i = 0; i < getCount(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * The play order: the shuffle order while shuffling (made anew if it does not fit the items),
     * else the item order.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != getCount()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>(getCount());
        for (int i = 0; i < getCount(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next item in play order and returns its index, or -1 (index kept) past the end.
     */
    final int next(AdvanceSource source) {
        if (getCount() == 0) return -1;
        if (source == AdvanceSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return -1;
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the previous item in play order and returns its index, or -1 (index kept) before
     * the start; with no current item it moves to the last.
     */
    final int previous() {
        if (getCount() == 0) return -1;
        List<Integer> order = playOrder();
        int position = isValidIndex(currentIndex) ? order.indexOf(currentIndex) - 1 : order.size() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return -1;
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Builds a playlist in memory. The screen fills items itself (Builder(Context)); the playlist
     * manager expands a shell through addTracks on its worker thread, where cancel() may stop it.
     */
    public static final class Builder {

        enum ExpanderState {STARTED, CANCELLED, FINISHED}

        enum State {PENDING, RUNNING}

        String name;
        String id;
        String title;
        String description;
        String author;
        String language;
        String artwork;
        List<AudioItem> items;
        long timestamp;
        ExpandMode expandMode;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        volatile ExpanderState expanderState;
        volatile State state = State.PENDING;

        /**
         * The context is not kept.
         */
        Builder(Context context) {
        }

        Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one item per index of the four parallel arrays; arrays of unequal length add none.
         * Each type must be the name of an AudioItemType constant.
         */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            if (expanderState != ExpanderState.CANCELLED) {
                expanderState = ExpanderState.STARTED;
            }
            if (items == null) {
                items = new ArrayList<>();
            }
            if (files != null && titles != null && descriptions != null && trackTypes != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == trackTypes.length) {
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                    itemBuilder.uri = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    itemBuilder.type = AudioItem.AudioItemType.valueOf(trackTypes[i]);
                    items.add(itemBuilder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            expanderState = ExpanderState.FINISHED;
            return this;
        }

        void cancel() {
            expanderState = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return expanderState == ExpanderState.CANCELLED;
        }

        /**
         * Returns null when the build was cancelled.
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            return new Playlist(this);
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files dir. The file also holds the time it
     * was saved, read back into timestamp.
     */
    static final class PlaylistLoader {

        enum State {PENDING, RUNNING, CANCELLED, FAILED}

        volatile State state = State.PENDING;

        long timestamp;

        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; unreadable JSON leaves the state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            if (isCancelled()) return;
            state = State.RUNNING;
            String text;
            InputStream in = new FileInputStream(new File(context.getFilesDir(), filename));
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.language = json.optString("language", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.key = json.optString("key", null);
                loaded.folder = json.optString("folder", null);
                loaded.extras = json.optString("extras", null);
                loaded.createdAt = json.optLong("createdAt");
                loaded.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.currentIndex = json.optInt("currentIndex", -1);
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    loaded.shuffleOrder = new ArrayList<>(order.length());
                    for (int i = 0; i < order.length(); i++) {
                        loaded.shuffleOrder.add(order.getInt(i));
                    }
                }
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    if (isCancelled()) return;
                    JSONObject object = items.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = object.optString("uri", null);
                    item.title = object.optString("title", null);
                    item.description = object.optString("description", null);
                    item.album = object.optString("album", null);
                    item.artist = object.optString("artist", null);
                    item.year = object.optString("year", null);
                    String type = object.optString("type", null);
                    item.type = type != null ? AudioItem.AudioItemType.valueOf(type) : null;
                    item.duration = object.optInt("duration", -1);
                    loaded.items.add(item);
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = State.FAILED;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("language", playlist.language);
                json.put("artwork", playlist.artwork);
                json.put("key", playlist.key);
                json.put("folder", playlist.folder);
                json.put("extras", playlist.extras);
                json.put("createdAt", playlist.createdAt);
                json.put("expandMode", playlist.expandMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject object = new JSONObject();
                    object.put("uri", item.uri);
                    object.put("title", item.title);
                    object.put("description", item.description);
                    object.put("album", item.album);
                    object.put("artist", item.artist);
                    object.put("year", item.year);
                    object.put("type", item.type != null ? item.type.name() : null);
                    object.put("duration", item.duration);
                    items.put(object);
                }
                json.put("items", items);
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                text = json.toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }
}
