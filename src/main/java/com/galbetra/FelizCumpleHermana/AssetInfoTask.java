/*
 * Reads an asset's tags off the main thread. doInBackground points a MediaMetadataRetriever at the
 * descriptor's byte range and returns readTags' array, or null if the retriever fails.
 * onPostExecute passes that result to the callback through deliver.
 */
package com.galbetra.FelizCumpleHermana;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads title, album, artist and year of an asset through its AssetFileDescriptor, which it
 * closes when done.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, String[]> {

    private final Callback callback;

    AssetInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected final String[] doInBackground(AssetFileDescriptor... params) {
        // Only the first argument is used, so at least one descriptor is required.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset's descriptor can cover only a
            // slice of a larger file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on both the success and the failure path, so the retriever is released and the
            // descriptor closed either way.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected final void onPostExecute(String[] tags) {
        deliver(callback, tags);
    }
}
