/*
 * Describes one playable track as plain public fields, plus a type that says how its uri is read,
 * and carries it across Parcels. isSame and normalizeUri give a loose identity (type plus trimmed,
 * case-ignoring uri) for deciding whether two items are the same audio, while equals and hashCode
 * compare every field exactly. hasSharableUri and isCacheable classify an item by the scheme
 * prefix of its uri. writeToParcel and CREATOR must handle the seven fields in the same order, or
 * reading mixes them up.
 */
package com.rennono.GlassBreakingSounds;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where its audio is (uri and type) and the texts shown for it. It can be
 * put into intents and saved instance state as a Parcelable.
 */
public final class AudioItem implements Parcelable {

    /**
     * Where a track's uri points.
     */
    public enum Type {
        /** A file name inside the playlist folder in the app's assets. */
        ASSET,
        /** An absolute file path. */
        FILE,
        /** A remote http(s) file that can be downloaded and cached. */
        URL,
        /** A remote http(s) live stream, never cached. */
        LIVE_STREAM;

        /**
         * Tells whether a track of this type is a live stream.
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Collects the fields of a new item and builds it.
     */
    public static final class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type;

        /**
         * Returns a new item with this builder's uri, title, description and type, and no artist,
         * album or year.
         */
        public AudioItem build() {
            // The builder's fields are passed through unchecked, so a null uri, title or type ends
            // up in the item as null.
            return new AudioItem(uri, title, description, null, null, null, type);
        }
    }

    /**
     * Every text field is "" and the type is FILE; callers must not change its public fields,
     * because every caller of empty() gets this same object.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", Type.FILE);

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel writes them: uri, title, description,
            // artist, album, year, then the type's name.
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String typeName = in.readString();
            // A null type is written as a null string and read back as null; a name that matches
            // no constant makes valueOf throw IllegalArgumentException.
            Type type = typeName != null ? Type.valueOf(typeName) : null;
            return new AudioItem(uri, title, description, artist, album, year, type);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    /**
     * Stores the arguments as given, without null checks or copies.
     */
    AudioItem(String uri, String title, String description, String artist, String album, String year,
              Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /**
     * Returns the one shared item that stands for no track; its uri is "".
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Returns the uri trimmed, or "" for null, so that uris can be compared.
     */
    public static String normalizeUri(String uri) {
        return uri != null ? uri.trim() : "";
    }

    /**
     * Tells whether two items stand for the same audio: both null, or the same type and the same
     * normalized uri, ignoring case.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // The identity check also covers both being null.
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.type == b.type && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * Tells whether the uri is a web address (http:// or https://) that can be shared as it is.
     */
    public boolean hasSharableUri() {
        String normalized = normalizeUri(uri).toLowerCase(Locale.US);
        return normalized.startsWith("http://") || normalized.startsWith("https://");
    }

    /**
     * Tells whether the item is a downloadable remote file, which the audio cache can keep.
     */
    public boolean isCacheable() {
        // Both tests are needed: a LIVE_STREAM item with an http uri is not cacheable, and neither
        // is a URL item whose uri has another scheme.
        return type == Type.URL && hasSharableUri();
    }

    /**
     * Tells whether the item is a file in the app's assets.
     */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // Exact, case-sensitive comparison of all seven fields, unlike isSame; two items with the
        // same uri but different titles are isSame yet not equal.
        return equal(uri, item.uri)
                && equal(title, item.title)
                && equal(description, item.description)
                && equal(artist, item.artist)
                && equal(album, item.album)
                && equal(year, item.year)
                && type == item.type;
    }

    @Override
    public int hashCode() {
        // Combines the same seven fields that equals compares, so equal items get equal hashes; a
        // null field counts as 0.
        int hash = 17;
        hash = 31 * hash + hashOf(uri);
        hash = 31 * hash + hashOf(title);
        hash = 31 * hash + hashOf(description);
        hash = 31 * hash + hashOf(artist);
        hash = 31 * hash + hashOf(album);
        hash = 31 * hash + hashOf(year);
        hash = 31 * hash + hashOf(type);
        return hash;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type travels by its constant name, which CREATOR turns back with valueOf.
        out.writeString(type != null ? type.name() : null);
    }

    private static boolean equal(Object a, Object b) {
        // Null-aware equality: two nulls are equal, null and a value are not.
        return a == null ? b == null : a.equals(b);
    }

    private static int hashOf(Object value) {
        return value != null ? value.hashCode() : 0;
    }
}
