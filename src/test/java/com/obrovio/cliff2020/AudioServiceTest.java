/*
 * Drives AudioService through its bound instance and started intents, with every Robolectric media
 * player source lasting 1000 ms. The tests check its getters and the local broadcasts it sends for
 * state, position, now-playing text and errors. Setup binds the service and builds a three-track
 * playlist: two asset files of screen Audio571011 and one URL. Tests hand the playlist over with
 * setPlaylist and step the player by advancing the main looper's clock; the last test opens real
 * screens and taps their lists instead.
 */
package com.obrovio.cliff2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.obrovio.cliff2020.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bind() {
        // Every data source plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Binding with the START action creates the service; the instance is taken from
        // ServiceBinder after ServiceHost.idle().
        app.bindService(new Intent(PREFIX + "audio.action.START", null, app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        ServiceHost.idle();

        // build gives the URL entry type "file", so playing it streams, as isStreaming confirms
        // later.
        playlist = build("morning.ogg", "evening.ogg", "http://localhost:18080/Audio571011/walk.ogg");
    }

    /** Tracks One, Two, ... of the first screen's asset folder; a URL is a remote file. */
    private Playlist build(String... files) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio571011/playlist_1010837_622020_571011";
        builder.ownerClassName = PREFIX + "Audio571011";
        String[] titles = {"One", "Two", "Three"};
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++)
            types[i] = files[i].startsWith("http") ? "file" : "asset";
        return builder.addTracks(files, titles, new String[files.length], types).build();
    }

    private void send(String action, int trackIndex) {
        // Assertions made right after send rely on this idle. Callers pass -1 with actions aimed
        // at the current track.
        app.startService(new Intent(action, null, app, service.getClass()).putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex));
        ServiceHost.idle();
    }

    private List<String> sent(String broadcast, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(PREFIX + "broadcast." + broadcast))
                values.add(String.valueOf(intent.getExtras().get(PREFIX + "extra." + extra)));
        return values;
    }

    private void playFor(int ms) {
        // Moving the main looper's clock forward by 1000 ms brings the shadow player to the end of
        // a track, which fires its completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsAHandedPlaylistThroughItsIntents() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(Arrays.asList("Two"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(1000, service.getDuration());
        // Starting a track reports position 0 once; the seek below adds 500.
        assertEquals(Arrays.asList("0"), sent("POSITION_CHANGED", "SEEK_POSITION"));
        Intent screen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(PREFIX + "Audio571011", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        service.seekTo(500);
        ServiceHost.idle();
        assertEquals(Arrays.asList("0", "500"), sent("POSITION_CHANGED", "SEEK_POSITION"));
        send(service.getPauseAction(), -1);
        // Play with the same index after a pause resumes the track, so only Playing is broadcast,
        // with no Preparing.
        send(service.getPlayAction(), 1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        send(service.getNextAction(), -1);
        // Next from index 1 reaches the URL entry at index 2, which streams.
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isStreaming());
        send(service.getPrevAction(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        send(service.getStopAction(), -1);
        assertFalse(service.hasTrack());
        // After stop there is no track, and the position reads -1.
        assertEquals(-1, service.getPosition());
        // Each track switch gives Preparing then Playing, while the resume gives Playing alone.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Preparing", "Playing", "Stopped"),
            sent("STATE_CHANGED", "STATE"));
    }

    @Test
    public void completionGoesOnByTheRepeatMode() {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 2);
        // With ONE_TRACK, after 1000 ms the last track, index 2, starts again.
        playFor(1000);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, finishing index 2 wraps to index 0.
        playFor(1000);
        assertSame(playlist.getItem(0), service.getCurrentItem());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, finishing the last track stops the player, which is the ninth and last state.
        send(service.getPlayAction(), 2);
        playFor(1000);
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing", "Stopped"),
            sent("STATE_CHANGED", "STATE"));
    }

    @Test
    public void aTrackThatCantPlayIsAnError() {
        // missing.ogg has no asset behind it, so playing index 1 stops the player and reports an
        // error naming its title, Two.
        service.setPlaylist(build("morning.ogg", "missing.ogg"));
        send(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("Unable to play Two"), sent("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void playForAnotherPlaylistLoadsItAndPlaysOnceItsManagerHandsItOver() throws Exception {
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class)
            .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
            .putExtra(PREFIX + "extra.PLAYER_TYPE", 0)
            .putExtra(PREFIX + "extra.PLAYLIST_ID", PREFIX + "Audio571011")
            .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", PREFIX + "Audio571011.PlaylistManager.")
            .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("LOAD"), 0));
        // The service doesn't hold this playlist, so it fires PLAYLIST_LOAD_INTENT, seen as the
        // LOAD broadcast, and plays nothing yet.
        PendingIntent.getService(app, 0, play, 0).send();
        ServiceHost.idle();
        assertEquals("LOAD", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertNull(service.getPlaylist());

        // onPlaylistLoaded is called from a thread other than the main one. join makes sure it has
        // returned before idling lets the service act on the playlist.
        Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(playlist));
        manager.start();
        manager.join();
        ServiceHost.idle();
        assertSame(playlist, service.getPlaylist());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    /** Opens a screen and taps a row of its list, as a user does. */
    private Activity tap(Class<? extends Activity> screen, int row) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertTrue(ServiceHost.await(() -> {
            // On each poll the list is measured and laid out, until it holds more than row
            // children or 5000 ms pass; only then can the row be clicked.
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 2000);
            return list.getChildCount() > row;
        }, 5000));
        list.getChildAt(row).performClick();
        ServiceHost.idle();
        return activity;
    }

    /** With the screens' managed dialogs as in PlayerScreenTest: Robolectric keeps a class's first shadow. */
    @Test
    @Config(shadows = PlayerScreenTest.ManagedDialogs.class)
    public void aSecondScreensTrackPlaysFromItsOwnFolderThoughTheFirstScreensTrackHasTheSameFileName() throws IOException {
        // With the offset in the data source text, two same-named assets in different folders give
        // different sources, since each lies at its own offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        tap(Audio571011.class, 0);
        // The first screen's row 0 plays first; the second tap must switch to the second screen's
        // own morning.ogg.
        Activity second = tap(Audio571012.class, 0);
        assertEquals("Harbour Morning", ((TextView) second.findViewById(R.id.track_title)).getText().toString());
        try (AssetFileDescriptor afd = app.getAssets().openFd("Audio571012/playlist_1010837_622020_571012/morning.ogg")) {
            // ReflectionHelpers reads the private player field. Its data source must equal the one
            // built from the second folder's file descriptor.
            assertEquals(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "player")).getDataSource());
        }
    }
}
