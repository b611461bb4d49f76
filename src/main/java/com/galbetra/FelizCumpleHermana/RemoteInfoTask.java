/*
 * Reads tags of the URI given as the first execute argument, using MediaMetadataRetriever in
 * doInBackground, then passes the tags, or null, to the callback from onPostExecute through
 * MetadataTask's deliver.
 */
package com.galbetra.FelizCumpleHermana;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads title, album, artist and year of a remote URI.
 */
public class RemoteInfoTask extends MetadataTask<String, String[]> {

    private final Callback callback;

    RemoteInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected final String[] doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Releases the retriever whether reading succeeded or threw.
            release(retriever);
        }
    }

    @Override
    protected final void onPostExecute(String[] tags) {
        deliver(callback, tags);
    }
}
