package com.obrovio.cliff2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The eleven playlist managers, each driven through its intents as its screen drives it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.obrovio.cliff2020.PlaylistManager.extra.";
    static final String FEED = "<rss><channel><title>Talks</title>"
            + "<item><title>Episode 1</title><enclosure url=\"http://localhost:18080/ep1.ogg\" type=\"audio/ogg\"/></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://localhost:18080/ep2.ogg\" type=\"audio/ogg\"/></item>"
            + "</channel></rss>";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> list = new ArrayList<>();
        for (String id : Arrays.asList("009", "011", "012", "013", "014", "015", "016", "018", "020", "021", "022"))
            list.add(new Object[]{"Audio571" + id});
        return list;
    }

    private final String screen;
    private final String arrays;
    private final Class<?> manager;
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private LoopbackServer server;

    public PlaylistManagerTest(String screen) throws ClassNotFoundException {
        this.screen = screen;
        this.manager = Class.forName("com.obrovio.cliff2020." + screen + "_PlaylistManager");
        // The managers without a screen of their own expand the first screen's tracks.
        this.arrays = Arrays.asList("Audio571009", "Audio571016", "Audio571020", "Audio571021").contains(screen) ? "Audio571011" : screen;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LoopbackServer().serve("/" + arrays + "/podcast.xml", FEED, "application/rss+xml");
        call(screen.equals("Audio571015") ? "setLoadedPlaylist" : "setCurrentPlaylist", stub());
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix() + "broadcast." + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String prefix() {
        return "com.obrovio.cliff2020." + screen + ".PlaylistManager.";
    }

    private Object call(String name, Object argument) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.getParameterCount() == 0 ? method.invoke(null) : method.invoke(null, argument);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The manager's current playlist (Audio571015's manager calls it the loaded one). */
    private Playlist current() throws Exception {
        return (Playlist) call(screen.equals("Audio571015") ? "getLoadedPlaylist" : "getCurrentPlaylist", null);
    }

    private boolean status(String helper) throws Exception {
        return (Boolean) call(helper, app);
    }

    private Playlist stub() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = arrays + "/playlist_1010837_622020_" + arrays.substring(5);
        builder.ownerClassName = "com.obrovio.cliff2020." + screen;
        return builder.build();
    }

    private int array(String kind) {
        return app.getResources().getIdentifier(arrays + "_track_" + kind, "array", app.getPackageName());
    }

    private Intent intent(String action) {
        return new Intent(prefix() + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
    }

    private Intent load(long maxAge) {
        return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent run(Intent intent, String expected) {
        broadcasts.clear();
        app.startService(intent);
        assertTrue("no " + expected, ServiceHost.await(() -> received(expected) != null, 10000));
        return received(expected);
    }

    private Intent received(String name) {
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(prefix() + "broadcast." + name))
                return intent;
        return null;
    }

    /** The player's request for this playlist, which it doesn't hold, with the manager's LOAD. */
    private Intent play(long maxAge) {
        return new Intent("com.obrovio.cliff2020.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.obrovio.cliff2020.extra.PLAYLIST_ID", "com.obrovio.cliff2020." + screen)
                .putExtra("com.obrovio.cliff2020.extra.TRACK_INDEX", 0)
                .putExtra("com.obrovio.cliff2020.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load(maxAge), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Test
    public void loadExpandSaveAndLoadAgain() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent notLoaded = run(play(0), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertFalse(status("isLoadingOrExpanding"));
        // a file that holds no playlist is an error of loading, not a load that goes on
        try (FileOutputStream out = app.openFileOutput(screen + "_playlist.json", 0)) {
            out.write("no playlist".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", run(load(0), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertFalse(status("isLoadingOrExpanding"));

        run(expand(), "PLAYLIST_SAVED");
        assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertTrue(new File(app.getFilesDir(), screen + "_playlist.json").exists());
        assertFalse(status("isSavingOrExpanding"));
        Playlist expanded = current();
        // two assets, the file, the stream and the podcast's two episodes
        assertEquals(6, expanded.size());
        // the player that waits for this playlist is handed the expansion
        AudioService waiting = ServiceHost.get(AudioService.class);
        assertTrue(ServiceHost.await(() -> waiting.getPlaylist() == expanded && waiting.isPlaying(), 5000));
        app.startService(new Intent("com.obrovio.cliff2020.audio.action.STOP", null, app, AudioService.class));
        ServiceHost.idle();

        // A new player asks for the playlist with the manager's LOAD, and is handed it.
        Intent loaded = run(play(24 * 60 * 60 * 1000L), "PLAYLIST_LOADED");
        assertEquals("com.obrovio.cliff2020." + screen, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist reloaded = current();
        assertNotNull(reloaded);
        assertTrue(reloaded.hasSameTracks(expanded));
        AudioService player = ServiceHost.get(AudioService.class);
        assertTrue(ServiceHost.await(() -> player.getPlaylist() == reloaded, 5000));
        assertTrue(player.isPlaying());

        Thread.sleep(5);
        Intent stale = run(load(1), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelDuringExpansion() throws Exception {
        CountDownLatch fetching = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        server.hold("/" + arrays + "/podcast.xml", fetching, release);
        broadcasts.clear();
        app.startService(expand());
        ShadowLooper.idleMainLooper();
        // the expansion is under way once its builder fetches the podcast
        assertTrue(fetching.await(5, TimeUnit.SECONDS));
        assertTrue(status("isExpanding"));
        assertTrue(status("isLoadingOrExpanding"));
        assertTrue(status("isSavingOrExpanding"));

        app.startService(intent("CANCEL"));
        ShadowLooper.idleMainLooper();
        release.countDown();

        assertTrue(ServiceHost.await(() -> received("ERROR") != null, 10000));
        assertEquals("CANCELLED_EXPANDING", received("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(status("isExpanding"));

        // The cancelled manager stopped itself; a later request starts a new one, which expands.
        run(expand(), "PLAYLIST_SAVED");
        assertEquals(6, current().size());
    }
}
