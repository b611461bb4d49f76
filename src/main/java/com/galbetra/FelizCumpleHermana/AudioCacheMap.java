package com.galbetra.FelizCumpleHermana;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items keyed by URI, in least recently used order. Past its size the eldest item is dropped
 * and its stored file deleted, which the DeleteListener hears of. State changes go to the
 * StatusListener. Reads of an unknown URI give empty values; writes add the item.
 */
public class AudioCacheMap {
    static AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean deleted);
    }

    DeleteListener deleteListener;
    StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.downloaded && item.filePath.length() > 0) {
                    boolean deleted = new File(item.filePath).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), item.filePath, deleted);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    public final synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public final synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public final synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).status;
    }

    public final synchronized void setState(String uri, CacheItem.CacheState state) {
        CacheItem item = item(uri);
        if (item.status != state) {
            item.status = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, state);
            }
        }
    }

    public final synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public final synchronized void setProgress(String uri, int progress, CacheItem.CacheState state) {
        item(uri).progress = progress;
        setState(uri, state);
    }

    public final synchronized void setCached(String uri, boolean cached) {
        item(uri).downloaded = cached;
    }

    public final synchronized void setPlaybackPosition(String uri, int position) {
        item(uri).playbackPosition = position;
    }

    /**
     * True for a downloaded item, whether or not its file is still there.
     */
    public final synchronized boolean isStored(String uri) {
        return getItem(uri).downloaded;
    }

    public final synchronized String getPath(String uri) {
        return getItem(uri).filePath;
    }

    public final synchronized void setPath(String uri, String path) {
        item(uri).filePath = path;
    }

    /**
     * The URI whose item is stored at path, or "".
     */
    public final synchronized String getKey(String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().filePath.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * The audio folder in the app's external cache dir, or in its internal one without external
     * storage.
     */
    public final String getDirectory() {
        Context context = AndromoApplication.getAppContext();
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return new File(cacheDir, "audio").getAbsolutePath();
    }

    /**
     * A file in getDirectory() named after the URI's file name, prefixed with the URI's hash so
     * that equal names from different URIs do not meet.
     */
    public final String newPath(String uri) {
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Takes in the items of other. An item of other replaces this map's item of the same URI,
     * unless only this map's item is downloaded.
     */
    public final void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                if (item == null || entry.getValue().downloaded || !item.downloaded) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Writes the items as JSON, eldest first, and closes out.
     */
    final void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : copyItems().entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("path", item.filePath)
                        .put("cached", item.downloaded)
                        .put("state", item.status.name())
                        .put("progress", item.progress)
                        .put("position", item.playbackPosition));
            }
            out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
        } catch (JSONException ex) {
            throw new IOException(ex);
        } finally {
            out.close();
        }
    }

    /**
     * Adds the items that write saved, and closes in.
     */
    final void read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = CacheItem.empty();
                    item.filePath = object.getString("path");
                    item.downloaded = object.getBoolean("cached");
                    item.status = CacheItem.CacheState.valueOf(object.getString("state"));
                    item.progress = object.getInt("progress");
                    item.playbackPosition = object.getInt("position");
                    items.put(object.getString("uri"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException ex) {
            throw new IOException(ex);
        } finally {
            in.close();
        }
    }
}
