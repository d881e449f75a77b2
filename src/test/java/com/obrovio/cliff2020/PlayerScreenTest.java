package com.obrovio.cliff2020;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each job of a player screen, as a user runs it, with ServiceHost running the services and a
 * loopback server for the podcast feed and the stream's listener statistics. A screen is one
 * parameter entry, its activity; its resource and file names follow the activity's name, and
 * every screen's arrays hold two assets, a remote file, a live stream and a feed, in that order.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = PlayerScreenTest.ManagedDialogs.class)
public class PlayerScreenTest {
    /**
     * Android's own managed dialogs: Robolectric's Activity shadow keeps dialogs apart and prepares
     * one only when it creates it, so neither a second show nor recreation would be as on a device.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Direct.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void showDialog(int id) {
            showDialog(id, null);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Direct.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            boolean showDialog(int id, Bundle args);

            @org.robolectric.util.reflector.Direct
            void removeDialog(int id);
        }
    }

    /** MediaStore as a target-28 app has it, rows with their file path; Robolectric's models scoped storage. */
    public static class LegacyMediaStore extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();
        final List<Uri> uris = new ArrayList<>();

        @Override
        public Uri insert(Uri table, ContentValues values) {
            rows.add(values);
            uris.add(ContentUris.withAppendedId(table, rows.size()));
            return uris.get(uris.size() - 1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
            {Audio571011.class},
            {Audio571015.class},
            {Audio571018.class},
            {Audio571022.class},
            {Audio571012.class},
            {Audio571014.class},
            {Audio571013.class},
        });
    }

    private static final String HOST = "http://localhost:18080/";
    private static final String STATS = "<html><body>12,1,30,100,9,128,Night Song</body></html>";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Class<? extends Activity> screenClass;
    private final String screen;
    private LoopbackServer server;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public PlayerScreenTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
        this.screen = screenClass.getSimpleName();
    }

    @Before
    public void serve() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server = new LoopbackServer();
        feed(1);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The screen's podcast feed with that many episodes. */
    private void feed(int episodes) {
        StringBuilder rss = new StringBuilder("<rss><channel><title>Talks</title>");
        for (int i = 1; i <= episodes; i++)
            rss.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"").append(HOST).append(screen)
                .append("/ep").append(i).append(".ogg\" type=\"audio/ogg\"/></item>");
        server.serve("/" + screen + "/podcast.xml", rss + "</channel></rss>", "application/rss+xml");
    }

    /** Item i of one of the screen's string arrays, e.g. ("titles", 0). */
    private String track(String array, int i) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_" + array, "array", app.getPackageName()))[i];
    }

    private String track(int i) {
        return track("titles", i);
    }

    /** Tags that Robolectric's retriever gives an asset of the screen's folder or a URL (null: none). */
    private void tags(String file, String title, String artist, String album, String year) throws IOException {
        DataSource source = DataSource.toDataSource(file);
        if (!file.startsWith("http")) {
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
            try (AssetFileDescriptor afd = app.getAssets().openFd(screen + "/playlist_1010837_622020_" + screen.substring(5) + "/" + file)) {
                source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
        }
        int[] keys = {METADATA_KEY_TITLE, METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR};
        String[] values = {title, artist, album, year};
        for (int i = 0; i < 4; i++)
            if (values[i] != null)
                ShadowMediaMetadataRetriever.addMetadata(source, keys[i], values[i]);
    }

    /** Opens the screen and waits for its list: the four tracks and the feed's one episode. */
    private void open() {
        controller = Robolectric.buildActivity(screenClass).setup();
        activity = controller.get();
        assertTrue(ServiceHost.await(() -> titles().size() == 5, 5000));
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** The rows as shown: each title, after its marker when it has one. */
    private List<String> titles() {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add((text(list.getChildAt(i), R.id.marker) + " " + text(list.getChildAt(i), R.id.title)).trim());
        return titles;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ServiceHost.idle();
    }

    private void play(int row) {
        titles();
        list().getChildAt(row).performClick();
        ServiceHost.idle();
    }

    /** Picks an item of the options menu; the loopers run unless told not to. */
    private Menu menu(int id, boolean idle) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(id));
        menu.performIdentifierAction(id, 0);
        if (idle)
            ServiceHost.idle();
        return menu;
    }

    private void menu(int id) {
        menu(id, true);
    }

    /** Long-presses a row and picks an entry of its context menu; the loopers do not run. */
    private void contextMenu(int row, String entry) {
        titles();
        list().getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++)
            if (((MenuItem) shadowOf(menu).getAdapter().getItem(i)).getTitle().toString().equals(entry))
                shadowOf(menu).clickOnItem(i);
    }

    private AudioService player() {
        return ServiceHost.get(AudioService.class);
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the dialog shown once the loopers have run. */
    private String message() {
        ServiceHost.await(() -> !(dialog() instanceof ProgressDialog) && dialog().isShowing()
                && dialog().findViewById(android.R.id.message) != null, 5000);
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The track-info dialog's title, artist, album, year, listener figures, description; null: hidden. */
    private List<String> info() {
        assertTrue(ServiceHost.await(() -> dialog().isShowing() && dialog().findViewById(R.id.title_text) != null, 5000));
        List<String> fields = new ArrayList<>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog().findViewById(id);
            fields.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        return fields;
    }

    private String sharedText() {
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** External storage mounted, write-settings and the storage permission granted or not; the MediaStore. */
    private LegacyMediaStore allow(boolean writeSettings, boolean storage) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
            writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage)
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
    }

    private Uri defaultSound(int type) {
        ServiceHost.idle();
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    @Test
    public void opensWithTitleAndTracksOnceTheManagerExpandedAndSavedThePlaylist() {
        open();
        assertEquals(app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName())),
            ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        assertEquals(Arrays.asList(track(0), track(1), track(2), track(3), "Episode 1"), titles());
        assertTrue(ServiceHost.await(() -> new File(app.getFilesDir(), screen + "_playlist.json").exists(), 5000));
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysIt() {
        open();
        play(1);
        assertEquals(track(1), text(R.id.track_title));
        assertEquals("\u25B6 " + track(1), titles().get(1));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        assertEquals("1:00", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseAndPlay() {
        open();
        play(0);
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // the elapsed time blinks while paused, until the screen stops
        controller.pause().stop();
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(shown(R.id.time_current));
        }
        controller.start().resume();
        ServiceHost.idle();
        click(R.id.play);
        assertTrue(player().isPlaying());
        assertTrue(shown(R.id.pause));
        assertEquals(track(0), text(R.id.track_title));
    }

    @Test
    public void nextAndPrevious() {
        open();
        play(0);
        click(R.id.next);
        assertEquals(track(1), text(R.id.track_title));
        assertEquals("\u25B6 " + track(1), titles().get(1));
        click(R.id.prev);
        assertEquals(track(0), text(R.id.track_title));
        assertTrue(player().isPlaying());
    }

    @Test
    public void seeking() {
        open();
        play(0);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        ServiceHost.idle();
        assertEquals(30000, player().getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void stopFromTheOptionsMenu() {
        open();
        play(0);
        menu(R.id.stop);
        assertTrue(player().isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheSubmenusAreKeptAcrossANewScreen() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        play(0);
        assertSame(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);

        open();
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareFromTheOptionsMenuAndTheContextMenu() {
        open();
        play(2);
        menu(R.id.share);
        assertEquals("Listening to " + track(2) + " " + track("files", 2), sharedText());
        contextMenu(0, "Share");
        assertEquals("Listening to " + track(0), sharedText());
    }

    @Test
    public void goToCurrentTrack() {
        open();
        menu(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshShowsTheSpinnerWhileExpandingAndTheNewListAfter() {
        open();
        feed(2);
        Menu menu = menu(R.id.refresh, false);
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        assertTrue(ServiceHost.await(() -> titles().size() == 6, 5000));
        assertEquals("Episode 2", titles().get(5));
        assertNull(menu.findItem(R.id.refresh).getActionView());
    }

    @Test
    public void aboutFromTheOptionsMenu() {
        open();
        menu(R.id.about);
        assertEquals(AndromoAboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheListenerFiguresAndTheSongTitle() {
        server.serve("/7.html", STATS, "text/html");
        open();
        contextMenu(3, "Track info");
        assertEquals(Arrays.asList(track(3) + "\n\nNight Song", null, null, null,
            "Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbps", track("descriptions", 3)), info());
    }

    @Test
    public void trackInfoOfAnAssetAndOfTheRemoteFileShowsTheirTags() throws IOException {
        tags("morning.ogg", "Morning Tune", "Cliff Band", "Shore", "2020");
        tags(track("files", 2), null, "Walker", null, null);
        open();
        // Audio571012 reads the tags but shows none: its dialog holds the item's title and description.
        boolean tagless = screenClass == Audio571012.class;
        contextMenu(0, "Track info");
        // Audio571013 keeps the row's title above the tags.
        String title = screenClass == Audio571013.class ? track(0) : "Morning Tune";
        assertEquals(tagless ? Arrays.asList(track(0), null, null, null, null, track("descriptions", 0))
            : Arrays.asList(title, "Cliff Band", "Shore", "2020", null, track("descriptions", 0)), info());
        dialog().dismiss();
        contextMenu(2, "Track info");
        assertEquals(Arrays.asList(track(2), tagless ? null : "Walker", null, null, null, track("descriptions", 2)), info());
    }

    @Test
    public void aStreamWhoseServerAnswers404IsAnErrorAndIsNotAskedAgain() {
        open();
        contextMenu(3, "Track info");
        List<String> itemAlone = Arrays.asList(track(3), null, null, null, null, track("descriptions", 3));
        // Every screen but Audio571011 shows no error: the info dialog opens with the stream's own
        // title and description.
        if (screenClass != Audio571011.class)
            assertEquals(itemAlone, info());
        else
            assertEquals("Cannot get the listener statistics of this stream.", message());
        dialog().dismiss();
        server.serve("/7.html", STATS, "text/html");
        contextMenu(3, "Track info");
        assertEquals(itemAlone, info());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() {
        server.serve("/7.html", STATS, "text/html");
        open();
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        contextMenu(3, "Track info");
        Dialog progress = dialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        ServiceHost.idle();
        background.runAll();
        ServiceHost.idle();
        assertSame(progress, dialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundEachBecomeTheDefaultOfItsType() {
        LegacyMediaStore media = allow(true, true);
        open();
        String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < 3; i++) {
            contextMenu(i % 2, entries[i]);
            Uri sound = defaultSound(types[i]);
            assertEquals(media.uris.get(i), sound);
            assertTrue(media.rows.get(i).getAsBoolean(flags[i]));
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), i == 1 ? "evening.ogg" : "morning.ogg");
            assertEquals(copy.getPath(), media.rows.get(i).getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(copy.exists());
        }
    }

    @Test
    public void withoutWriteSettingsItAsksFirstAndSetsTheSoundOnReturn() {
        allow(false, true);
        open();
        contextMenu(0, "Set as ringtone");
        assertEquals("To set this sound, the app needs permission to change system settings.", message());
        ((android.support.v7.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServiceHost.idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));

        LegacyMediaStore media = allow(true, true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ServiceHost.idle();
        assertEquals(media.uris.get(0), defaultSound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aRefusedStoragePermissionSetsNothing() {
        allow(true, false);
        open();
        contextMenu(0, "Set as alarm sound");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
        assertNull(ServiceHost.get(SetRingtoneService.class));
    }

    @Test
    public void recreationKeepsTheInfoDialogAndTheStateTheScreenSaves() throws IOException {
        tags("morning.ogg", "Morning Tune", "Cliff Band", null, null);
        open();
        play(0);
        contextMenu(0, "Track info");
        List<String> shown = info();
        activity = controller.recreate().get();
        assertEquals(shown, info());
        assertEquals(track(0), text(R.id.track_title));

        // recreated while the asset's tags are read, before its playlist is loaded again
        dialog().dismiss();
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        contextMenu(0, "Track info");
        activity = controller.recreate().get();
        background.runAll();
        assertEquals(shown, info());
    }
}
