/*
 * Holds a playlist's tracks as AudioItems, with a current index that next() and previous() move
 * through a play order. That order is list order, or under SHUFFLE a stored permutation that is
 * redrawn when the list size changes. PlaylistBuilder turns four parallel string arrays into
 * items, fetching and parsing an RSS-style feed for each podcast entry, and another thread can
 * cancel it. PlaylistFile saves and restores a playlist as JSON, including its current index and
 * modes but not its shuffle order or source arrays. Another thread can cancel its read or write
 * through the state field.
 */
package com.obrovio.cliff2020;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, repeat and shuffle modes and an identity, its
 * id: the class name of the screen that built it. Instances come from PlaylistBuilder.build() or
 * PlaylistFile.createPlaylist().
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /** Why the current track moves on: the user asked, or the track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    /** Asset folder: an asset track opens folder + "/" + uri when the folder is not empty. */
    public String folder;
    /**
     * Starts as Stopped; nothing here changes it, and PlaylistFile neither saves nor restores it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public String description, author, category, version, imageUrl, link, source, created, modified, options, extras;
    /** The four track arrays the playlist was built from. */
    public String[] files, titles, descriptions, trackTypes;

    /**
     * Only the builder and fromJson add items and nothing removes them, so an index that was once
     * valid stays valid.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Always -1 or a valid item index: setCurrentIndex maps anything else to -1, and next() and
     * previous() only take values from the play order.
     */
    private int currentIndex = -1;
    /** The play order while shuffled, a permutation of the item indexes. */
    private List<Integer> order;

    Playlist() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the selection; for example, 5 on a three-track list gives
        // -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // -1 is never current, even when no track is selected.
        return index != -1 && index == currentIndex;
    }

    /** The uri of a track, its key in the audio cache. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // Returns the first track whose uri equals the given one, so duplicates resolve to the
        // earliest; the result is -1 when none matches.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    /** The same logical playlist: the same id. */
    public boolean isSameAs(Playlist other) {
        // A playlist with a null id is never the same as any playlist, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same instance. */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    /** The same tracks in the same order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size())
            return false;
        // Tracks are compared position by position with AudioItem.isSameAs.
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        return true;
    }

    /** Draws a new play order for shuffled play; it starts with the current track. */
    public void shuffle() {
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        // Example with four tracks and current index 2: a shuffled [3, 0, 2, 1] becomes [3, 0, 1]
        // and then [2, 3, 0, 1], so play continues from the current track.
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove the value, not the element at that position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** The item indexes in play order: the shuffled order under SHUFFLE, else list order. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The stored order is reused across calls and mode switches; it is redrawn only when
            // missing or when the item count has changed.
            if (order == null || order.size() != items.size())
                shuffle();
            return order;
        }
        // Under SEQUENTIAL a fresh identity list is built on each call, which leaves any stored
        // shuffle order intact.
        List<Integer> sequence = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            sequence.add(i);
        return sequence;
    }

    /** Moves to the track before the current one; from the first, to the last under ALL_TRACKS. */
    public void previous() {
        List<Integer> sequence = playOrder();
        // With no current track, indexOf gives -1, so position is -2 and the wrap rule below
        // applies.
        int position = sequence.indexOf(currentIndex) - 1;
        if (position < 0)
            position = repeatMode == RepeatMode.ALL_TRACKS ? sequence.size() - 1 : 0;
        // An empty list leaves currentIndex unchanged.
        if (!sequence.isEmpty())
            currentIndex = sequence.get(position);
    }

    /**
     * Moves to the next track and returns false when there is none. A completed track stays
     * current under ONE_TRACK; after the last track play wraps round only under ALL_TRACKS.
     */
    public boolean next(AdvanceReason reason) {
        // A manual skip under ONE_TRACK still moves on; only a completed track repeats, and only
        // when one is current.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        List<Integer> sequence = playOrder();
        // With no current track, indexOf gives -1, so play starts at the first entry of the order.
        int position = sequence.indexOf(currentIndex) + 1;
        if (position >= sequence.size()) {
            // Example with order [0, 1, 2] and current 2: under ALL_TRACKS position 3 wraps to 0;
            // otherwise false is returned and track 2 stays current.
            if (repeatMode != RepeatMode.ALL_TRACKS || sequence.isEmpty())
                return false;
            position = 0;
        }
        currentIndex = sequence.get(position);
        return true;
    }

    /** Called before playlists are compared; nothing needs preparing. */
    public static void prepare() {
    }

    /** True when the track types hold a podcast, which a playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Only the types array is read, and the first PODCAST entry settles the answer.
        for (String type : context.getResources().getStringArray(typesArrayRes))
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PODCAST)
                return true;
        return false;
    }

    /**
     * Builds a playlist from the four parallel track arrays: a screen from its resources, a
     * playlist manager when it expands a playlist. A podcast entry is a feed URL; build() reads
     * it and adds one file track per item enclosure, or none when the feed can't be read.
     */
    public static class PlaylistBuilder {
        /** Asset folder; becomes Playlist.folder. */
        public String path;
        /** Becomes Playlist.id. */
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description, author, category, version, imageUrl, link, source, created, modified, options, extras;
        public String[] files, titles, descriptions, trackTypes;

        private String title;
        /**
         * Written by the thread running build() and read by others through isPending and
         * isRunning, hence volatile.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            ownerClassName = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * The arrays are kept, not copied. build() indexes titles, descriptions and types by the
         * files index, so each must be at least as long as files.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = types;
            return this;
        }

        public Playlist build() {
            // Set first, so isPending turns false as soon as a build begins, even one that adds no
            // tracks.
            started = true;
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.title = title;
            playlist.folder = path;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.version = version;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.source = source;
            playlist.created = created;
            playlist.modified = modified;
            playlist.options = options;
            playlist.extras = extras;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            // Cancellation is checked before each entry, so a cancelled build returns the tracks
            // added so far; a null files array gives an empty playlist.
            for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                // Feed reads do network I/O on the calling thread, so a playlist with podcast
                // entries must be built off the main thread, where Android refuses network access.
                if (type == AudioItem.TrackType.PODCAST)
                    playlist.items.addAll(readFeed(files[i]));
                else
                    playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
            }
            // Set even after a cancel, so isRunning turns false either way.
            finished = true;
            return playlist;
        }

        /** The feed's items as file tracks, one per enclosure; none when it can't be read. */
        private List<AudioItem> readFeed(String url) {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Connecting and reading may each wait at most 15 seconds; a timeout is an
                // IOException and ends the feed.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the document.
                parser.setInput(connection.getInputStream(), null);
                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String name = parser.getName();
                    // Tags outside an item, such as a channel title, are ignored because item is
                    // null there.
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        item = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        // An item without an enclosure url is dropped.
                        if (item.uri != null)
                            tracks.add(item);
                        item = null;
                    } else if (event == XmlPullParser.START_TAG && item != null) {
                        if ("title".equals(name))
                            item.title = parser.nextText();
                        else if ("description".equals(name))
                            item.description = parser.nextText();
                        else if ("enclosure".equals(name))
                            item.uri = parser.getAttributeValue(null, "url");
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // One parse or network error drops every item already read, so a feed adds all of
                // its tracks or none.
                tracks.clear();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            // A cancel that arrived during the fetch discards the result, even when the fetch
            // succeeded.
            if (cancelled)
                tracks.clear();
            return tracks;
        }

        /**
         * Stops a build in progress, from another thread: no further track is read, and build()
         * returns without the tracks of a feed it was fetching.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * A builder is pending, then running, then neither once build() returns.
         */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files, with the time it was saved
     * ("timestamp", epoch ms).
     */
    public static class PlaylistFile {
        /** Progress of a read or write. Another thread sets CANCELLED to stop one. */
        public enum LoadState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * The working thread sets this to READING or WRITING and another thread may set it to
         * CANCELLED; once CANCELLED it is left there. It is volatile so each side sees the other's
         * write.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** Save time of the file read or written. */
        public long timestamp;
        /**
         * Given by the constructor for a write, or replaced by read() with the parsed playlist, or
         * with null after content that fails to parse.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when the file is absent; content that isn't a playlist fails. */
        public void read(Context context, String filename) throws IOException {
            state = LoadState.READING;
            LoadState result = LoadState.FAILED;
            try {
                // A missing file throws here, and the finally below still sets FAILED before the
                // exception leaves.
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // The state is checked between buffer reads, so a cancel stops reading within
                    // one 8 KB chunk.
                    for (int n; state != LoadState.CANCELLED && (n = in.read(buffer)) != -1; )
                        bytes.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                // Returning here still runs the finally, which keeps CANCELLED and leaves the
                // earlier playlist in place.
                if (state == LoadState.CANCELLED)
                    return;
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                playlist = fromJson(json);
                // A missing timestamp throws after playlist was set, and the catch then resets it
                // to null, so a failed read never leaves a half-read playlist.
                timestamp = json.getLong("timestamp");
                result = LoadState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                // Malformed JSON, a missing required key, or a mode or track type name that is not
                // an enum constant all end here: the state becomes FAILED, nothing is thrown and
                // playlist is null.
                playlist = null;
            } finally {
                // Any outcome but a cancel overwrites the state, including FAILED while an
                // IOException is propagating.
                if (state != LoadState.CANCELLED)
                    state = result;
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = LoadState.WRITING;
            LoadState result = LoadState.FAILED;
            try {
                long now = System.currentTimeMillis();
                // The save time goes into the same JSON object, but it becomes timestamp only
                // after the write succeeds.
                byte[] text = toJson(playlist).put("timestamp", now).toString().getBytes("UTF-8");
                // A cancel before the file is opened writes nothing and leaves any earlier file
                // untouched.
                if (state == LoadState.CANCELLED)
                    return;
                // MODE_PRIVATE replaces any earlier content of the file instead of appending to
                // it.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text);
                } finally {
                    out.close();
                }
                timestamp = now;
                result = LoadState.DONE;
            } catch (JSONException e) {
                // Wrapped so that callers handle a single checked exception; the finally still
                // records FAILED.
                throw new IOException(e);
            } finally {
                if (state != LoadState.CANCELLED)
                    state = result;
            }
        }

        /** The playlist read, or null. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isReading() {
            return state == LoadState.READING;
        }

        public boolean isWriting() {
            return state == LoadState.WRITING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            // A track's type is written with put under the key source, so it must be non-null; the
            // other track fields are optional.
            for (AudioItem item : playlist.items)
                items.put(new JSONObject()
                    .putOpt("uri", item.uri)
                    .putOpt("title", item.title)
                    .putOpt("description", item.description)
                    .putOpt("artist", item.artist)
                    .putOpt("album", item.album)
                    .putOpt("year", item.year)
                    .put("source", item.source.name()));
            // putOpt omits keys whose value is null, and fromJson reads missing keys back as null,
            // so null fields survive a round trip.
            return new JSONObject()
                .putOpt("id", playlist.id)
                .putOpt("title", playlist.title)
                .putOpt("folder", playlist.folder)
                .put("repeatMode", playlist.repeatMode.name())
                .put("shuffleMode", playlist.shuffleMode.name())
                .put("currentIndex", playlist.currentIndex)
                .putOpt("description", playlist.description)
                .putOpt("author", playlist.author)
                .putOpt("category", playlist.category)
                .putOpt("version", playlist.version)
                .putOpt("imageUrl", playlist.imageUrl)
                .putOpt("link", playlist.link)
                .putOpt("source", playlist.source)
                .putOpt("created", playlist.created)
                .putOpt("modified", playlist.modified)
                .putOpt("options", playlist.options)
                .putOpt("extras", playlist.extras)
                .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.folder = json.optString("folder", null);
            // The modes are required: a missing key or an unknown name throws and fails the whole
            // read.
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.version = json.optString("version", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.link = json.optString("link", null);
            playlist.source = json.optString("source", null);
            playlist.created = json.optString("created", null);
            playlist.modified = json.optString("modified", null);
            playlist.options = json.optString("options", null);
            playlist.extras = json.optString("extras", null);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                // The track type is restored from its stored enum name, and artist, album and year
                // are set after construction.
                AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null), entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("source")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                playlist.items.add(item);
            }
            // Restored through setCurrentIndex, so a saved index beyond the item count becomes -1;
            // the shuffle order is redrawn on first use.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }
    }
}
