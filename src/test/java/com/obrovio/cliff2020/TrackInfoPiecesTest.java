/*
 * Builds each of four activities and constructs its track-info helper classes through reflection,
 * passing the activity as the first constructor argument, then checks the fields those helpers
 * write on the activity. Every test starts from the same pending stream item and stale values set
 * in setUp. assertShown checks that each path clears that state, fills the display fields and
 * shows dialog 2. Each parameter pairs an activity with the name of the field that keeps error
 * HTML, since the activities name it differently.
 */
package com.obrovio.cliff2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;

/** The track-info pieces of the four activities whose own file was missing, called as their flow calls them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoPiecesTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> activities() {
        // Two activities keep error pages in lastTrackHtml and two in lastBadHtml; the name
        // pattern {0} shows the activity in test reports.
        return Arrays.asList(new Object[][]{{"Audio571009", "lastTrackHtml"}, {"Audio571016", "lastTrackHtml"},
                {"Audio571020", "lastBadHtml"}, {"Audio571021", "lastBadHtml"}});
    }

    private final String name;
    private final String htmlField;
    /**
     * One stream item shared by every piece; its title and description are what the display fields
     * must show.
     */
    private final AudioItem item = new AudioItem("http://localhost:18080/live", "Radio", "About", AudioItem.TrackType.STREAM);
    private Activity activity;

    public TrackInfoPiecesTest(String name, String htmlField) {
        this.name = name;
        this.htmlField = htmlField;
    }

    @Before
    public void setUp() throws Exception {
        // Only create() runs, because the pieces need the activity's fields, not a visible window.
        activity = Robolectric.buildActivity(Class.forName("com.obrovio.cliff2020." + name).asSubclass(Activity.class)).create().get();
        set("trackInfoArtist", "Old artist");
        set("pendingTrack", item);
        set("trackInfoScrollY", 40);
    }

    @Test
    public void statsListenerShowsTheStatsAndKeepsTheHtmlOfBadPages() throws Exception {
        ListenerStats stats = new ListenerStats();
        stats.online = 1;
        stats.currentListeners = 3;
        stats.uniqueListeners = 2;
        stats.peakListeners = 9;
        stats.maxListeners = 100;
        stats.bitrate = 128;
        stats.songTitle = "Song";
        ShoutcastInfoTask.ResultListener listener = (ShoutcastInfoTask.ResultListener) piece("TrackInfoItemListener", item);
        listener.onResult(stats);
        // Idled so that anything the listener posts to the main thread runs before the fields are
        // read.
        ShadowLooper.idleMainLooper();
        String nl = System.getProperty("line.separator");
        // Title and song title are joined with a blank line between them, using the platform's
        // line separator.
        assertEquals("Radio" + nl + nl + "Song", get("trackInfoTitle"));
        assertEquals("Stream is online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 9" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", get("trackInfoShoutcast"));
        // The stats path blanks artist, album and year instead of keeping "Old artist".
        assertShown("", "", "");

        // Example: code -1 stores "page one", code -2 leaves it unchanged, and code -3 replaces it
        // with "page three".
        listener.onError("page one", -1);
        listener.onError("page two", -2);
        assertEquals("page one", get(htmlField));
        listener.onError("page three", -3);
        assertEquals("page three", get(htmlField));
    }

    @Test
    public void tagListenerShowsTheTagsOrBlanks() throws Exception {
        TrackInfo tags = new TrackInfo();
        tags.artist = "Artist";
        tags.album = "Album";
        tags.year = "1999";
        TrackInfoListener listener = (TrackInfoListener) piece("TrackInfoLoadedListener", item);
        // No idling here, so the tag listener has to write its fields within onTrackInfo itself.
        listener.onTrackInfo(tags);
        assertEquals("Radio", get("trackInfoTitle"));
        assertEquals("", get("trackInfoShoutcast"));
        assertShown("Artist", "Album", "1999");

        // A null TrackInfo blanks the three tag fields and still shows the dialog.
        listener.onTrackInfo(null);
        assertShown("", "", "");
    }

    @Test
    public void fallbackShowsTheItemAlone() throws Exception {
        ((Runnable) piece("ShowTrackInfoRunnable", item)).run();
        assertEquals("Radio", get("trackInfoTitle"));
        assertEquals("", get("trackInfoShoutcast"));
        assertShown("", "", "");
    }

    @Test
    public void errorRunnableToastsLong() throws Exception {
        ((Runnable) piece("TrackInfoErrorRunnable")).run();
        // The error path only toasts, with the long duration.
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    private void assertShown(String artist, String album, String year) throws Exception {
        assertEquals(artist, get("trackInfoArtist"));
        assertEquals(album, get("trackInfoAlbum"));
        assertEquals(year, get("trackInfoYear"));
        assertEquals("About", get("trackInfoDescription"));
        assertNull(get("pendingTrack"));
        // Both sides are compared as boxed values, so the field must hold an Integer 0.
        assertEquals((Object) 0, get("trackInfoScrollY"));
        assertTrue((Boolean) get("showingTrackInfo"));
        // Dialog id 2 is the dialog that every display path has to end by showing.
        assertEquals(2, (int) shadowOf(activity).getLastShownDialogId());
    }

    /** The activity's piece of this role; Audio571016's fallback runnable is ShowTrackInfoRunnable. */
    private Object piece(String role, Object... args) throws Exception {
        // Piece classes are named <activity><role>, except Audio571016's fallback runnable, which
        // carries no prefix.
        String className = name.equals("Audio571016") && role.equals("ShowTrackInfoRunnable") ? role : name + role;
        // Only the first declared constructor is used, and getDeclaredConstructors gives no fixed
        // order, so each piece class must have a single constructor taking the activity and then
        // args.
        Constructor<?> constructor = Class.forName("com.obrovio.cliff2020." + className).getDeclaredConstructors()[0];
        // The activity goes first, where a non-static inner class takes its outer instance.
        Object[] all = new Object[args.length + 1];
        all[0] = activity;
        System.arraycopy(args, 0, all, 1, args.length);
        return constructor.newInstance(all);
    }

    private Object get(String field) throws Exception {
        return field(field).get(activity);
    }

    private void set(String field, Object value) throws Exception {
        field(field).set(activity, value);
    }

    private Field field(String field) throws Exception {
        Field declared = activity.getClass().getDeclaredField(field);
        // getDeclaredField finds only fields that the activity's own class declares, not inherited
        // ones; setAccessible lets private ones be read and written.
        declared.setAccessible(true);
        return declared;
    }
}
