/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: it loads a
 * playlist file, expands the loaded playlist with tracks from string-array resources, and saves
 * it. Each step records a PlaylistStatus in a volatile field and in shared preferences, so static
 * helpers such as getStatus and isLoadingOrExpanding can report progress without a service
 * instance. Results go out as local broadcasts. The current playlist lives in a static field that
 * load and expand replace and that save writes out. A cancel intent is caught in onStartCommand on
 * the main thread, which flags the running loader or builder.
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

public class Audio571015_PlaylistManager extends IntentService {

    /**
     * Shared between the worker thread, which assigns it for each read or write, and
     * onStartCommand and onDestroy on the main thread, which mark it cancelled; volatile keeps
     * those threads' views in step.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static, so the playlist outlives this service instance and can be read through
     * getLoadedPlaylist; an expand builds on it and a save writes it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent in onStartCommand and not cleared in this class, so loads and
     * expands handled later by the same instance take their cancelled branches.
     */
    private volatile boolean cancelled;


    private static final String
            ACTION_PREFIX = "com.obrovio.cliff2020.Audio571015.PlaylistManager.";

    private static final String
            ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
            ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
            ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
            ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String
            BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String
            EXTRA_PREFIX = "com.obrovio.cliff2020.PlaylistManager.extra.",
            EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
            EXTRA_MAX_FILE_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
            EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Status is kept under this preferences file and key so getStatus can read it from any
     * context.
     */
    private static final String
            PREFS_NAME = "com.obrovio.cliff2020.Audio571015.PlaylistManager",
            PREF_STATUS = "STATUS";


    /**
     * Sends a maximum age of 0, which turns off the staleness check in loadPlaylist, so any
     * readable file is accepted; without this extra, onHandleIntent would apply its one-day
     * default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio571015_PlaylistManager.class);
        intent.putExtra(Audio571015_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_FILE_AGE, 0L);

        return intent;
    }


/**
 * Loads a playlist
 * @param filename -- the name of the file containing the playlist
 * @param maxFileAgeMillis -- maximum age the file storing the playlist can be before it's considered stale
 * @return a playlist if successful; null otherwise
 */
    private Playlist loadPlaylist(String filename, long maxFileAgeMillis) {
        Playlist playlist = null;
        // Shadows the field; it stays null on success and on a cancelled read, and otherwise holds
        // the outcome to store at the end.
        PlaylistStatus status = null;

        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The time is taken before the read, so the age is measured from when storage was
                // accessed rather than from when parsing ended.
                long readFileFromStorageTimestamp = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long playlistAgeMillis = readFileFromStorageTimestamp - playlistLoader.timestamp;

                    // Example: with maxFileAgeMillis 86400000 and a file timestamp 90000000 ms
                    // before the read, the age exceeds the limit and the result is STALE; a
                    // timestamp later than the read gives a negative age, which is also STALE; a
                    // limit of 0 or less skips the check.
                    if (maxFileAgeMillis > 0L &&
                            (playlistAgeMillis < 0L || playlistAgeMillis > maxFileAgeMillis)) {
                        status = PlaylistStatus.STALE;
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        // FRESH is stored and AudioService is notified here, before returning, so
                        // both happen even if the caller then finds the request cancelled.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    status = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, since FileNotFoundException
                // is its subclass; that order lets a missing file be reported as NOT_FOUND, and
                // the reverse order would not compile.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            // a cancelled read leaves the stored status unchanged
            if (status != null) {
                setStatus(status);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it returns the enum name last
     * written by setStatus, from any instance.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Installs the playlist that a later expand or save will act on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio571015_PlaylistManager.loadedPlaylist = playlist;
    }

/**
 * Saves a playlist to a file
 * @param playlist -- the playlist to save
 * @param filename -- the file the playlist will be saved into
 */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input is rejected up front with ERROR_SAVING and an error broadcast; this
        // also covers a save after expanding when no filename extra was sent.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is stored before writing so that onDestroy lets the write finish rather than
        // cancelling it.
        setStatus(PlaylistStatus.SAVING);

        // The loader field is reused for writing, so a cancel from onStartCommand also reaches a
        // write.
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


/**
 * sets playlist status in the shared preferences
 * @param status -- the status to set
 */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences =
                this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {

                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously on the worker thread, so a getStatus call made right
                // after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so each caller stores the failure status first; filename and
     * playlistId are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * getter method for the playlist loaded by the playlist manager
     * is null until a playlist has been loaded or set
     * @return playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the stored status, not the field, so they work from outside the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    public Audio571015_PlaylistManager()  {
        // IntentService uses this name for the worker thread that runs onHandleIntent.
        super("Audio571015_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every result and error path broadcasts
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; any other read or write, and a pending or running
        // expansion, is marked cancelled so the worker sees it as cancelled when its checks run.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null) {
            if (playlistLoader.isReading() || playlistLoader.isWriting()) {
                playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }


/**
 * handles load/expand/save/cancel intents for Audio571015_PlaylistManager
 * @param intent -- the intent from the client
 */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING stays the stored status after a cancelled read until the cancelled
                // branch below replaces it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxFileAgeMillis = intent.getLongExtra(EXTRA_MAX_FILE_AGE,
                        86400000L);
                // A missing or empty filename skips the read and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxFileAgeMillis);
                    // The flag, the loader and the builder are all checked because a cancel can
                    // arrive through onStartCommand at any point during the read.
                    if (!cancelled &&
                            (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {

                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only when the request was not
                            // cancelled and the load succeeded.
                            Audio571015_PlaylistManager.loadedPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is the status loadPlaylist stored, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, which a read that ended with an error flag also gives.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                boolean saveAfter = false;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                String filename;

                // Expansion needs a playlist from an earlier load, set or expand; without one it
                // fails with ERROR_EXPANDING and no playlist id.
                Playlist basePlaylist = loadedPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String basePlaylistId = basePlaylist.id;

                // Each extra names a string-array resource; a missing extra yields 0.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this test, so the save flag is still honoured and
                // savePlaylist then rejects the null name; only an empty string turns saving off.
                if (!"".equals(filename)) {
                    saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }


                if (cancelled) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                } else if (basePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder takes the base playlist's id and title and copies its
                        // folder, description, image URL, category and source, so only the tracks
                        // come from the resources.
                        playlistExpander = new Playlist.PlaylistBuilder(
                                basePlaylist.id, basePlaylist.title);

                        if (playlistExpander != null) {
                            String [] files = resources.getStringArray(filesResId);
                            String [] titles = resources.getStringArray(titlesResId);
                            String [] descriptions = resources.getStringArray(descriptionsResId);
                            String [] trackTypeStrings = resources.getStringArray(trackTypesResId);

                            playlistExpander.path = basePlaylist.folder;
                            playlistExpander.description = basePlaylist.description;
                            playlistExpander.imageUrl = basePlaylist.imageUrl;
                            playlistExpander.category = basePlaylist.category;
                            playlistExpander.source = basePlaylist.source;

                            expandedPlaylist = playlistExpander.addTracks(
                                    files, titles, descriptions, trackTypeStrings).build();
                        }
                    }
                }

                // Cancellation is checked before success, so a build interrupted by a cancel is
                // reported as CANCELLED_EXPANDING even if it returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notified with the expanded playlist, not the base one.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the base one, so later expands and saves
                        // start from it.
                        Audio571015_PlaylistManager.loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the expanded broadcast, so receivers hear of the
                    // expansion before the save result.
                    if (saveAfter) savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }


            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist the static field holds; savePlaylist reports
                // ERROR_SAVING when that playlist or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

            }

        }
    }

/**
 * handles intents sent to the playlist manager;
 * specifically looks for the cancel intent
 * @param intent -- the intent, which may be the cancel request; can be null or otherwise
 * @return the result of IntentService.onStartCommand
 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches work
        // already running on the worker thread instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // A cancel intent is still passed on here and queued, but its branch in onHandleIntent
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }




}
