/*
 * A Parcelable track record. The constructor fills uri, title, description and type, while artist,
 * album and year start null and are set separately. Tracks are compared by uri alone, and the
 * TrackType decides which tracks play from assets, can be cached or count as live. Parceling
 * writes seven strings in a fixed order that CREATOR reads back in the same order.
 */
package com.obrovio.cliff2020;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One playlist track. The uri is a file name relative to the playlist folder for an asset, or a
 * URL otherwise; it is also the track's key in the audio cache.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a track, parsed from the *_track_types tokens "asset", "file", "stream" and
     * "podcast". A podcast entry is a feed that PlaylistBuilder expands into file tracks.
     */
    public enum TrackType {
        ASSET, FILE, STREAM, PODCAST;

        /**
         * Only STREAM counts as live; PODCAST does not.
         */
        public boolean isLive() {
            return this == STREAM;
        }

        static TrackType parse(String token) {
            // Upper-casing in Locale.US gives the same result under any device locale. Surrounding
            // spaces are trimmed, and an unknown token makes valueOf throw
            // IllegalArgumentException.
            return valueOf(token.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType source;

    AudioItem(String uri, String title, String description, TrackType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A placeholder that matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** A remote audio file, which the audio cache can download. */
    public boolean isCacheable() {
        return source == TrackType.FILE;
    }

    /** The track has a URL worth sharing. */
    public boolean isRemote() {
        return source != TrackType.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // A null uri on this item never matches, even against another item whose uri is also null.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // The same object, or two nulls, count as the same. Otherwise a non-null a decides through
        // isSameAs, so a null b gives false.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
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
        // source must be non-null here, since name() is called on it.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads must follow the write order exactly; source is passed as null and set from the
            // seventh string below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
