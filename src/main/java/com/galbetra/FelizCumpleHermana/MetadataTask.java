package com.galbetra.FelizCumpleHermana;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's metadata off the main thread. The result reaches the callback in
 * onPostExecute, so a cancelled task hands nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Callback {
        void onResult(String title, String album, String artist, String year);
    }

    /**
     * Title, album, artist and year of the retriever's source.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null tags (a source that could not be read) reach the callback as four nulls.
     */
    static void deliver(Callback callback, String[] tags) {
        if (tags == null) {
            tags = new String[4];
        }
        callback.onResult(tags[0], tags[1], tags[2], tags[3]);
    }
}
