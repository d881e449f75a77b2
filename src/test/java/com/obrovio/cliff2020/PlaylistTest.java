/*
 * Checks Playlist against the app's real resources and in memory. For each screen it serves a
 * podcast feed on a loopback server, builds the playlist from that screen's four arrays, and
 * checks the order and kind of every resulting track. It then drives next and previous through the
 * repeat and shuffle modes, and writes a playlist file and reads it back. The server field is
 * shared with the @After hook, so a test that starts a server has it stopped even when an
 * assertion fails first.
 */
package com.obrovio.cliff2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.obrovio.cliff2020.Playlist.AdvanceReason;
import com.obrovio.cliff2020.Playlist.RepeatMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * These ids are used as they stand to build resource and folder names; each id needs the four
     * Audio<id>_track_ arrays, or the lookups below return 0.
     */
    private static final String[] SCREENS = {"571011", "571012", "571013", "571014", "571015", "571018", "571022"};
    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    /**
     * Resolves the array by name at run time, so a renamed or absent array gives the id 0 instead
     * of a compile error.
     */
    private int array(String screen, String name) {
        return app.getResources().getIdentifier("Audio" + screen + "_track_" + name, "array", app.getPackageName());
    }

    /** A screen's playlist, built from its four arrays with its folder and id, as the screen does. */
    private Playlist build(String screen) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio" + screen + "/playlist_1010837_622020_" + screen;
        builder.ownerClassName = "com.obrovio.cliff2020.Audio" + screen;
        // The arrays go in the order files, titles, descriptions, types, which addTracks takes by
        // position.
        return builder.addTracks(app, array(screen, "files"), array(screen, "titles"), array(screen, "descriptions"), array(screen, "types")).build();
    }

    @Test
    public void eachScreensArraysGiveTwoAssetsAFileAStreamAndThePodcastsEpisodes() throws IOException {
        // Each screen's feed is registered at /Audio<screen>/podcast.xml before its playlist is
        // built, because the build reads the feed; the second item carries a description so that
        // title, description and enclosure URL can all be checked at index 5.
        server = new LoopbackServer();
        for (String screen : SCREENS) {
            server.serve("/Audio" + screen + "/podcast.xml", "<rss><channel><title>Feed</title>"
                + "<item><title>Episode 1</title><enclosure url=\"http://localhost:18080/e1.ogg\" type=\"audio/ogg\"/></item>"
                + "<item><title>Episode 2</title><description>Second</description><enclosure url=\"http://localhost:18080/e2.ogg\"/></item>"
                + "</channel></rss>", "application/rss+xml");
            // Every screen's types and files must hold something expandable, or the feed tracks
            // below could not appear.
            assertTrue(Playlist.isExpandable(app, array(screen, "types"), array(screen, "files")));
            Playlist playlist = build(screen);

            // Six tracks: indices 0 and 1 are assets, 2 is cacheable on the local host, 3 is a
            // live stream, and 4 and 5 are the feed's two episodes.
            assertEquals(6, playlist.size());
            for (int i = 0; i < 2; i++) {
                assertTrue(playlist.getItem(i).isAsset());
                // openFd throws when no asset exists at folder + "/" + uri, which fails the test;
                // the descriptor is closed at once because only its existence matters.
                app.getAssets().openFd(playlist.folder + "/" + playlist.getItem(i).uri).close();
            }
            assertTrue(playlist.getItem(2).isCacheable());
            assertTrue(playlist.getItem(2).uri.startsWith("http://localhost:18080/"));
            assertTrue(playlist.getItem(3).source.isLive());
            // Index 5 holds the feed's second item, so episodes keep feed order after the four
            // built-in tracks.
            assertEquals("http://localhost:18080/e2.ogg", playlist.getItem(5).uri);
            assertEquals("Episode 2", playlist.getItem(5).title);
            assertEquals("Second", playlist.getItem(5).description);
            assertTrue(playlist.getItem(5).isCacheable());
        }
    }

    @Test
    public void aFeedThatCantBeReadAddsNoTracksAndTheRestStays() throws IOException {
        // The server runs, but no path is registered with serve, so reading the feed fails; the
        // playlist keeps its own four tracks, with the stream still at index 3 and its own title.
        server = new LoopbackServer();
        Playlist playlist = build("571011");
        assertEquals(4, playlist.size());
        assertEquals("Cliff Radio", playlist.getItem(3).title);
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        String[] three = {"a", "b", "c"};
        // Three tracks whose file, title and description are the same letter, all of type file;
        // this builder takes an id and a title and needs no Context.
        Playlist playlist = new Playlist.PlaylistBuilder("id", "title").addTracks(three, three, three, new String[]{"file", "file", "file"}).build();
        // From the last track, with the builder's default repeat mode, next(COMPLETED) reports
        // that it cannot advance and leaves the index where it was.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK on completion replays the same track: true, and the index stays 2.
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        // With ALL_TRACKS a MANUAL next wraps 2 to 0, and previous wraps 0 back to 2.
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        // After shuffle(), three MANUAL advances from index 2 must visit each index once and land
        // on 2 again, so the shuffled order holds every track exactly once and wraps under the
        // ALL_TRACKS mode still set.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            playlist.next(AdvanceReason.MANUAL);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(3, played.size());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void playlistFileRoundTrip() throws IOException {
        // Path, author and repeat mode are set on the builder's fields before build, so the file
        // has to carry each of them.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("com.obrovio.cliff2020.Audio571011", "Cliff");
        builder.path = "Audio571011/playlist_1010837_622020_571011";
        builder.author = "Ann";
        builder.repeatMode = RepeatMode.ALL_TRACKS;
        // One asset with an empty description and one stream with a description, so that both
        // track types and the description survive the file.
        Playlist playlist = builder.addTracks(new String[]{"morning.ogg", "http://localhost:18080/live"}, new String[]{"One", "Two"},
            new String[]{"", "Live"}, new String[]{"asset", "stream"}).build();
        // A current index of 1 is written, so the read-back playlist must restore the position as
        // well as the tracks.
        playlist.setCurrentIndex(1);
        Playlist.PlaylistFile writer = new Playlist.PlaylistFile(playlist);
        // Writer and reader use the same file name; the reader's timestamp must equal the writer's
        // and lie within a minute of now, so the timestamp is stored in the file, not set when
        // reading.
        writer.write(app, "Audio571011_playlist.json");

        Playlist.PlaylistFile reader = new Playlist.PlaylistFile();
        reader.read(app, "Audio571011_playlist.json");
        Playlist read = reader.createPlaylist(app);
        assertFalse(reader.hasFailed());
        assertTrue(Math.abs(System.currentTimeMillis() - reader.timestamp) < 60000);
        assertEquals(writer.timestamp, reader.timestamp);
        // Both comparisons must pass: the playlist's identity through isSameAs and its tracks
        // through hasSameTracks.
        assertTrue(read.isSameAs(playlist) && read.hasSameTracks(playlist));
        assertEquals("Cliff", read.title);
        assertEquals(playlist.folder, read.folder);
        assertEquals("Ann", read.author);
        assertSame(RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(1, read.getCurrentIndex());
        assertTrue(read.getItem(0).isAsset() && read.getItem(1).source.isLive());
        assertEquals("Live", read.getItem(1).description);

        try {
            // A name that was never written makes read throw FileNotFoundException; fail() runs
            // only if read returns normally.
            new Playlist.PlaylistFile().read(app, "Audio571012_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
