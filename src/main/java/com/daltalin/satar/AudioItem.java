package com.daltalin.satar;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. It is Parcelable because it travels in intents and saved state.
 */
public class AudioItem implements Parcelable {

    /**
     * The track kinds named in R.array.Audio531299_track_types.
     */
    public enum Type {
        /** A file under assets/, in the playlist's folder when one is set. */
        ASSET,
        /** A remote file. */
        URL,
        /** A live stream. */
        STREAM,
        /** An M3U or PLS address that expansion replaces by its entries. */
        PLAYLIST;

        /**
         * Only STREAM counts; a URL is a finite file even though it comes from the network.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Parses "asset", "url", "stream" or "playlist" ignoring case; anything else is ASSET.
         */
        public static Type fromString(String s) {
            // Surrounding spaces are ignored: " Stream " gives STREAM; null or an unknown word
            // gives ASSET.
            if (s != null) {
                String name = s.trim();
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(name))
                        return type;
                }
            }
            return ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // valueOf throws for a name that is not a Type; a null type survives the trip as null.
        type = typeName != null ? Type.valueOf(typeName) : null;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True for an http:// or https:// address. */
    public boolean isUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** True for a remote file, the kind the offline cache can keep a copy of. */
    public boolean isCacheable() {
        // Needs both the URL type and an http(s) address; a STREAM or PLAYLIST is never cached.
        return type == Type.URL && isUrl();
    }

    /** An item whose strings are all empty. */
    public static AudioItem empty() {
        // The empty item's type is ASSET.
        AudioItem item = new AudioItem("", "", "", Type.ASSET);
        item.artist = "";
        item.album = "";
        item.year = "";
        return item;
    }

    /** True when both items have the same normalized URI, ignoring case. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null || a.uri == null || b.uri == null)
            return false;
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /** Trims the URI and drops a trailing '/'. */
    public static String normalizeUri(String uri) {
        if (uri == null)
            return null;
        String normalized = uri.trim();
        // Only one trailing slash goes: "a//" becomes "a/".
        if (normalized.endsWith("/"))
            normalized = normalized.substring(0, normalized.length() - 1);
        return normalized;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem)o;
        return Objects.equals(uri, other.uri)
            && Objects.equals(title, other.title)
            && Objects.equals(description, other.description)
            && Objects.equals(artist, other.artist)
            && Objects.equals(album, other.album)
            && Objects.equals(year, other.year)
            && type == other.type;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals(), so equal items have equal hash codes.
        return Objects.hash(uri, title, description, artist, album, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order of the Parcel constructor.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
