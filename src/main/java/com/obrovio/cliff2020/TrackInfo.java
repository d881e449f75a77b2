/*
 * Holds four text tags of one track and tells, for each one, whether it has a value.
 */
package com.obrovio.cliff2020;

/**
 * The tags read from an audio file; each is null when the file has none.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    public boolean hasTitle() {
        return has(title);
    }

    public boolean hasArtist() {
        return has(artist);
    }

    public boolean hasAlbum() {
        return has(album);
    }

    public boolean hasYear() {
        return has(year);
    }

    /**
     * An empty string counts as absent, the same as null, so callers can rely on these methods
     * alone.
     */
    private static boolean has(String tag) {
        return tag != null && tag.length() > 0;
    }
}
