/*
 * Describes one playlist entry by its URI, title, description and type, with artist, album and
 * year as tags that can be filled in later. Two items match when their URI and title are equal;
 * the other fields are ignored.
 */
package com.dordevo.urdutafsir;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream or a playlist file to expand
 */
public class AudioItem implements Parcelable {

    /** The kinds of track, as named in the track types arrays */
    public enum Type {
        ASSET, REMOTE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type parse(String name) {
            // Locale.US keeps the upper-casing independent of the device language. " remote "
            // parses as REMOTE, and any name outside the four types throws
            // IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.REMOTE);

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String uri, String title, String description, Type type) {
        // Null text becomes an empty string, so matches and parcelling can use these fields
        // without null checks.
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        // Two nulls are equal; a null and an item are not.
        return a == b || (a != null && a.matches(b));
    }

    public boolean matches(AudioItem other) {
        return other != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    // A remote file that can be downloaded into the cache
    public boolean isCacheable() {
        // Assets, streams and playlist entries return false.
        return type == Type.REMOTE;
    }

    /**
     * This is the same test as Type.isLiveStream.
     */
    public boolean isShoutcast() {
        return type == Type.STREAM;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The fields must be written in the same order that createFromParcel reads them.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type is written by enum name and read back with valueOf.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item;

            item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
