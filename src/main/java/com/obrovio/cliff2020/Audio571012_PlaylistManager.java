/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reporting each
 * outcome by local broadcast and recording progress as a PlaylistStatus in SharedPreferences.
 * onHandleIntent picks a path by action: LOAD reads a file through loadPlaylist, EXPAND builds a
 * new playlist from currentPlaylist plus string-array resources, and SAVE writes currentPlaylist
 * through savePlaylist. The static currentPlaylist is the state these paths share: a successful
 * load or expansion replaces it, and expand and save read it, so both need an earlier successful
 * load. Cancel arrives through onStartCommand on the main thread and flags the volatile fields the
 * worker checks. Other components poll progress through readStatus and the is… helpers.
 */
package com.obrovio.cliff2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands queued intents one at a time to onHandleIntent on a single worker thread,
 * while onStartCommand and onDestroy run on the main thread.
 */
public class Audio571012_PlaylistManager extends IntentService {

    /**
     * Also used as the SharedPreferences file name by readStatus and setStatus, so changing it
     * loses the stored status for every reader.
     */
    private static final String ACTION_PREFIX    =
            "com.obrovio.cliff2020.Audio571012.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
                                    BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
                                    BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
                                    BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
                                    BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
                                    BROADCAST_PREFIX + "ERROR";

    /**
     * The extra prefix lacks the Audio571012 segment of the action prefix, so receivers must use
     * these constants rather than rebuild the keys.
     */
    private static final String EXTRA_PREFIX =
                                    "com.obrovio.cliff2020.PlaylistManager.extra.";

    public  static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * When this extra is absent, the load path falls back to MILLISECS_PER_DAY; createLoadIntent
     * always sets it to 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public  static final String EXTRA_FILENAME          = EXTRA_PREFIX + "FILENAME";
    public  static final String EXTRA_PLAYLIST_ID       = EXTRA_PREFIX + "PLAYLIST_ID";

    // Resource ids of the string arrays used for expanding.
    private static final String EXTRA_FILES_RES_ID        = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID       = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
                                        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final long SECONDS_PER_DAY = 60 * 60 * 24;
    /**
     * 1000 * 86400 = 86,400,000 ms, computed as a long because SECONDS_PER_DAY is a long.
     */
    private static final long MILLISECS_PER_DAY = 1000 * SECONDS_PER_DAY; // Fresh for 1 day.

    public static String getActionPrefix()
        { return ACTION_PREFIX; }

    // Last loaded or expanded playlist.
    private static Playlist currentPlaylist = null;
    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; expand and save read it later.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    // Kept while we're loading, saving or expanding.
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns them on the worker.
     */
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value passed to setStatus; error and not-loaded broadcasts copy its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set true by a cancel; checked before a load is reported and before an expansion starts.
     */
    private volatile boolean cancelled = false;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                                Audio571012_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip its staleness test.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0: never stale.
        return intent;
    }

    // The status is kept in SharedPreferences so that other components can read it.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException
        // if the stored text is not a constant name.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.
                                                getSharedPreferences(ACTION_PREFIX,
                                                                     Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                                                       PlaylistStatus.UNKNOWN.name()));
            }
        }

        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // True only while an expansion is recorded as under way.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Lets callers avoid starting a second load while a load or expansion is in progress.
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.LOADING  ||
            playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        // EXPANDING counts here too, because an expansion can end in a save.
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.SAVING   ||
            playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    public Audio571012_PlaylistManager() {
        super("Audio571012_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is delivered, so every broadcast in this class can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any load or expansion still under way.
        //
        if (status != PlaylistStatus.SAVING &&
            playlistFile != null            &&
            (playlistFile.isReading() ||
             playlistFile.isWriting())) {
            // A write is not marked cancelled while SAVING, so a save under way is left to finish
            // its file.
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() ||
                expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // Status goes to LOADING before the read so pollers see progress at once.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                        MILLISECS_PER_DAY);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A result is reported only if neither the service flag nor the file or
                    // expander was cancelled; otherwise the status becomes CANCELLED_LOADING and
                    // an error goes out with the filename.
                    if (!cancelled &&
                         (playlistFile == null || !playlistFile.isCancelled()) &&
                         (expander     == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent successIntent = new Intent();
                                successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                successIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist is replaced only on a successful load, so a
                                // failed load keeps the previous playlist for expand and save.
                                currentPlaylist = playlist;
                                successIntent.putExtra(EXTRA_FILENAME,    filename);
                                successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(successIntent);
                            }
                        }
                        else {
                            Intent failureIntent = new Intent();
                            failureIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
                            failureIntent.putExtra(EXTRA_STATUS,   this.status.name());
                            failureIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(failureIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // A null or empty filename never reaches loadPlaylist.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reading the static field once means a later setCurrentPlaylist cannot swap the
                // input in the middle of the expansion.
                Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist != null) {
                    String playlistId = inputPlaylist.id;

                    // Missing extras leave these ids at 0, and they are passed unchanged to
                    // getStringArray.
                    int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null one passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expansion = null;

                    // Expand the playlist.
                    //
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    }
                    else {
                        if (inputPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field so a cancel from onStartCommand can reach
                                // the builder while addTracks and build run.
                                expander = new Playlist.PlaylistBuilder(inputPlaylist.id,
                                                                        inputPlaylist.title);
                                if (expander != null) {
                                    String [] files =
                                        resources.getStringArray(filesResId);
                                    String [] titles =
                                        resources.getStringArray(titlesResId);
                                    String [] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                    String [] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                    // Id and title go through the constructor; the rest of the
                                    // metadata is copied so the expansion keeps it.
                                    expander.path        = inputPlaylist.folder;
                                    expander.description = inputPlaylist.description;
                                    expander.author      = inputPlaylist.author;
                                    expander.category    = inputPlaylist.category;
                                    expander.version     = inputPlaylist.version;

                                    expansion = expander.
                                                    addTracks(files,
                                                              titles,
                                                              descriptions,
                                                              trackTypes).
                                                        build();
                                }
                            }
                        }
                    }

                    // Report the result and save if asked to.
                    //
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (expansion != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast and before currentPlaylist
                            // is replaced.
                            AudioService.onPlaylistExpanded(expansion);

                            if (expansion != null) {
                                Intent successIntent = new Intent();
                                successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                successIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = expansion;
                                successIntent.putExtra(EXTRA_PLAYLIST_ID, expansion.id);

                                broadcastManager.sendBroadcast(successIntent);
                            }
                            // The save runs after the expanded broadcast, moving the status from
                            // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                            if (saveAfter) {
                                savePlaylist(expansion, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // No playlist has been loaded, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist,
		             intent.getStringExtra(EXTRA_FILENAME));
	    }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }



    /**
     * Returns null when cancelled, interrupted, stale, not found or failing with IOException; the
     * status records which (ERROR_LOADING when interrupted). On cancel the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A new file object per load keeps the field pointing at the current read, which cancel
        // and onDestroy mark.
        playlistFile = new Playlist.PlaylistFile();

        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // Taken before the read, so the age is measured from when loading began.
                long now = System.currentTimeMillis();

                // Load.
                //
                playlistFile.read(this, filename);

                // Cancelled and failed reads both return null; onHandleIntent tells a cancel apart
                // through the cancelled checks.
                if (playlistFile.isCancelled() ||
                    playlistFile.hasFailed()) {
                    if (playlistFile.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Too old? A max age of 0 or less means never stale.
                //
                long savedTime = playlistFile.timestamp;
                long age = now - savedTime;

                // With a max age of 86,400,000 and a file saved 25 hours ago, age is 90,000,000,
                // above the limit, so STALE; a timestamp in the future gives a negative age and is
                // stale too.
                if (maxAgeMillis > 0L &&
                    (age < 0L ||
                     age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Build requested playlist.
                //
                playlist = playlistFile.createPlaylist(this);

                // Save file status.
                //
                setStatus(PlaylistStatus.FRESH);

		// AudioService hears of the load before onHandleIntent sends its broadcast.
		AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                // Caught ahead of IOException because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        // The field is updated first so a broadcast sent right after this call carries the new
        // name.
        this.status = playlistStatus;

        SharedPreferences sharedPreferences = getSharedPreferences(ACTION_PREFIX,
                                                                   Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                // commit writes synchronously, so any component calling readStatus sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent commandIntent, int startFlags, int startId) {
        // Runs on the main thread as soon as an intent arrives, even while the worker is busy, so
        // a cancel takes effect without waiting in the queue.
        if (commandIntent != null) {
            String action = commandIntent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy and its own cancel of any
                // expander still running.
                stopSelf();
            }
        }

        // The superclass still queues the intent, so a cancel also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(commandIntent, startFlags, startId);
    }

    private void savePlaylist(Playlist inputPlaylist, String filename) {
        // A null playlist, null or empty filename, or an IOException from write all end in
        // ERROR_SAVING and an error broadcast.
        if (inputPlaylist != null &&
            filename      != null &&
            !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field while SAVING, which onDestroy checks so it does not cancel the
            // write.
            playlistFile = new Playlist.PlaylistFile(inputPlaylist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename); // throws IOException

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME,    filename);

                broadcastManager.sendBroadcast(intent);

                // Returning here skips the error path below.
                return;
            }
            catch (IOException e) { e.printStackTrace(); }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers the cause; filename and id are added only when known.
        intent.putExtra(EXTRA_STATUS,   this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME,    filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
