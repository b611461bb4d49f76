/*
 * A Parcelable track record that can travel in intents and bundles; its parcel constructor and
 * writeToParcel must keep the same field order. Two notions of sameness exist: equals compares
 * every field exactly, while same compares only the normalized URIs, ignoring case. hashCode
 * depends on the URI alone. AudioItemBuilder fills only the URI, title, description and type.
 */
package com.galbetra.FelizCumpleHermana;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset (relative to the playlist folder), a remote file or a live
 * stream.
 */
public class AudioItem implements Parcelable {

    public enum AudioItemType {
        ASSET, REMOTE_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    String uri;
    String title;
    String description;
    String album;
    String artist;
    String year;
    AudioItemType type;
    /**
     * In milliseconds; -1 while unknown.
     */
    int duration = -1;

    AudioItem() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one side must be
     * made on the other too.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // A null type survives the round trip as null, while an unknown name makes valueOf throw
        // IllegalArgumentException.
        type = typeName != null ? AudioItemType.valueOf(typeName) : null;
        duration = in.readInt();
    }

    /**
     * Parcelable requires this static CREATOR field to rebuild items from a parcel.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
        dest.writeInt(duration);
    }

    final boolean isRemote() {
        return type == AudioItemType.REMOTE_FILE || type == AudioItemType.LIVE_STREAM;
    }

    final boolean isAsset() {
        return type == AudioItemType.ASSET;
    }

    /**
     * Remote items can be stored locally; callers leave live streams out themselves.
     */
    final boolean isCacheable() {
        return isRemote();
    }

    static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * Trimmed, without trailing slashes; "" for null.
     */
    static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * The same track: both present with URIs equal once normalized, ignoring case.
     */
    static boolean same(AudioItem a, AudioItem b) {
        return a != null && b != null && (a == b || (a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri))));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        // Unlike same, this comparison is exact and case-sensitive, and it also covers the
        // metadata and the duration.
        return duration == other.duration && type == other.type
                && CompareUtils.equal(uri, other.uri)
                && CompareUtils.equal(title, other.title)
                && CompareUtils.equal(description, other.description)
                && CompareUtils.equal(album, other.album)
                && CompareUtils.equal(artist, other.artist)
                && CompareUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        // Equal items have equal URIs, so this agrees with equals; items that are only same() may
        // hash differently.
        return uri != null ? uri.hashCode() : 0;
    }

    public static class AudioItemBuilder {
        String uri;
        String title;
        String description;
        AudioItemType type;

        /**
         * Leaves album, artist and year null and the duration at -1.
         */
        AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
