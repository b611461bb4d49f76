/*
 * IntentService handles each intent on its worker thread, one at a time. onHandleIntent reads the
 * item, folder and type extras. addToMediaStore picks the public folder, opens the track through
 * openTrack, copies it with copy and registers it through findOrInsert. The returned content URI
 * then becomes the system default for that type. The outcome goes out as a local broadcast, so
 * only receivers registered in this process see it.
 */
package com.galbetra.FelizCumpleHermana;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it (an asset, relative to
 * the playlist folder, or a file) to the public folder for that type on external storage, adds the
 * copy to the MediaStore and sets it as the default. Broadcasts RINGTONE_SET, or ERROR with a
 * message when a step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixing the extras and actions with the class name keeps them from clashing with other
     * intents' keys.
     */
    private static final String PREFIX = "com.galbetra.FelizCumpleHermana.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    /**
     * The name labels the worker thread that IntentService creates.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to TYPE_RINGTONE; addToMediaStore also files any other unknown
        // value under the ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = addToMediaStore(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(BROADCAST_ERROR);
            // e.toString() gives the exception class and its message, so the receiver gets text
            // even when the message is null.
            result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        // CATEGORY_DEFAULT lets receivers whose filters list that category match the broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the public folder for the type and returns its media store entry. A
     * copy made before is written again and keeps its entry rather than being listed twice.
     */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        // The copy keeps the track's last path segment as its name; for example, a uri of
        // "sounds/bell.mp3" gives "bell.mp3". Tracks with the same name from different folders
        // therefore share one copy.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // For a type other than the three known ones, all three flags are false, though the file
        // still goes to the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        InputStream in = openTrack(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store places the file in the public folder itself.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // Matching on folder and display name finds a copy from an earlier run, so its
                // entry is updated rather than inserted again.
                uri = findOrInsert(resolver, values, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                        + MediaStore.MediaColumns.DISPLAY_NAME + "=?", directory + "/", name);
                // Mode "wt" truncates, so a shorter track written over a longer earlier copy
                // leaves no stale tail bytes.
                copy(in, resolver.openOutputStream(uri, "wt"));
            } else {
                File publicDirectory = Environment.getExternalStoragePublicDirectory(directory);
                // mkdirs returns false when it cannot create the folder, and isDirectory first
                // skips it for an existing one.
                if (!publicDirectory.isDirectory() && !publicDirectory.mkdirs()) {
                    throw new IOException("Unable to create " + publicDirectory);
                }
                File file = new File(publicDirectory, name);
                copy(in, new FileOutputStream(file));
                // Size and path are set only after copying, so they describe the written file;
                // DATA is also the lookup key below.
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = findOrInsert(resolver, values, MediaStore.MediaColumns.DATA + "=?",
                        file.getAbsolutePath());
            }
        } finally {
            // Closes the source stream on every path; copy closes the output itself.
            in.close();
        }
        return uri;
    }

    /**
     * An asset is relative to the playlist folder when one is set; anything else is a file path
     * or a file URI.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String path = item.uri;
            // An empty folder is treated like none, so the asset path stays as given.
            if (folder != null && !"".equals(folder)) {
                // For example, folder "audio" and uri "bell.mp3" open the asset "audio/bell.mp3".
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        }
        Uri uri = Uri.parse(item.uri);
        // A file: URI is reduced to its path; any other string is opened as a plain file path.
        return new FileInputStream("file".equals(uri.getScheme()) ? uri.getPath() : item.uri);
    }

    private static Uri findOrInsert(ContentResolver resolver, ContentValues values, String selection,
                                    String... selectionArgs) throws IOException {
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri = null;
        // Only the first matching row's _ID is used; a null cursor counts as no match.
        Cursor cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID},
                selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        if (uri != null) {
            // DATA is removed before updating an existing row, so the row's stored path is left as
            // found; DATA was only needed to find it.
            values.remove(MediaStore.MediaColumns.DATA);
            resolver.update(uri, values, null, null);
        } else {
            uri = resolver.insert(collection, values);
        }
        // insert returns null when the provider refuses the row, which becomes an IOException and
        // is reported as ERROR.
        if (uri == null) {
            throw new IOException("The media store did not take " + values);
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // openOutputStream can return null, so a null output is reported instead of being written
        // to.
        if (out == null) {
            throw new IOException("No output stream");
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The output is closed even when reading or writing fails, so the file or media store
            // entry is not left open.
            out.close();
        }
    }
}
