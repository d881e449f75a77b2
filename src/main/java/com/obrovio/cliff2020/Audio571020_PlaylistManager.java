/*
 * Runs playlist work on the IntentService's worker thread, one intent at a time. Load intents read
 * a playlist file and check its age, expand intents rebuild the current playlist from four
 * string-array resources, and save intents write the current playlist to a file. Each outcome is
 * stored as a status in private SharedPreferences and reported as a local broadcast carrying the
 * filename and/or playlist id. The static currentPlaylist is the source for expand and save, and
 * it is replaced after a successful load or expand. A cancel intent is handled on the main thread
 * in onStartCommand, setting volatile state that the worker checks between steps.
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

// An intent service that will be used to load, expand and save the current playlist
public class Audio571020_PlaylistManager extends IntentService {

    /**
     * This prefix is shared by the actions and the broadcasts, and without its trailing dot it
     * also names the preferences file.
     */
    private static final String ACTION_BASE = "com.obrovio.cliff2020.Audio571020.PlaylistManager.";

    private static final String ACTION_LOAD   = ACTION_BASE + "action.LOAD";
    private static final String ACTION_SAVE   = ACTION_BASE + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED     = BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED      = BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR               = BROADCAST_BASE + "ERROR";

    public static final String EXTRA_BASE = "com.obrovio.cliff2020.PlaylistManager.extra.";

    public static final String EXTRA_STATUS               = EXTRA_BASE + "STATUS";
    public static final String EXTRA_FILENAME             = EXTRA_BASE + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID          = EXTRA_BASE + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID         = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID        = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS    = EXTRA_BASE + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    /**
     * Drops the trailing dot, so "...PlaylistManager." becomes "...PlaylistManager" as the
     * SharedPreferences file name.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = ACTION_BASE.substring(0, ACTION_BASE.length()-1);
    private static final String PREFERENCE_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared through setCurrentPlaylist and getCurrentPlaylist and outlives any
     * single service instance while the process lives.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it
     * through setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds either the reader or the writer, so a cancel can mark whichever is active as
     * CANCELLED.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set on the main thread by a cancel intent and read by the worker in onHandleIntent.
     */
    private volatile boolean cancelled;

    public Audio571020_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Audio571020_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String pathname) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio571020_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, pathname);
        // A zero maximum age makes loadPlaylist skip the staleness check entirely.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0: load regardless of the playlist's age
        return intent;
    }

    /**
     * Returns a playlist only when the file was read without cancel or failure and is fresh. Any
     * other result leaves null and sets a status that onHandleIntent passes on. For example, with
     * a file stamped 30 minutes ago and a 24-hour limit, 1,800,000 ms ≤ 86,400,000 ms, so the
     * status is FRESH. A timestamp in the future gives a negative age and is STALE, unless the
     * limit is ≤ 0.
     */
    private Playlist loadPlaylist(String pathname, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before reading, so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.read(this, pathname);
                // On cancel, status stays as the caller left it (LOADING) and null is returned; a
                // failure is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // a non-positive maximum age means the playlist never goes stale
                    if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent updates
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Must precede the IOException catch, because it is a subclass and the reverse
                // order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The status is stored as an enum name, so valueOf needs a stored string that matches a
     * PlaylistStatus constant. When nothing has been stored yet, UNKNOWN is returned.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFERENCE_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Every action and broadcast name starts with this prefix, so callers can match all of them
     * with one check.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Lets other components seed the playlist that later expand and save intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty path fails at once with ERROR_SAVING. Otherwise the
     * status becomes SAVING before the write, which also keeps onDestroy from cancelling the
     * writer.
     */
    private void savePlaylist(Playlist playlist, String pathname) {
        if (playlist == null || pathname == null || "".equals(pathname)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(pathname, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so a cancel intent can reach the writer.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.write(this, pathname);
                    setStatus(PlaylistStatus.SAVED);
                    // notify listeners that the playlist has been saved
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, pathname);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(pathname, null);
                }
            }
        }
    }

    /**
     * Updates both the field and the persisted copy. commit() writes synchronously, so readStatus
     * in another component sees the new value as soon as this returns, at the cost of blocking the
     * worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers must call setStatus first for receivers to see why the
     * request failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)   intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than a service field, so it works from any context, even
     * when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast path can rely on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel an active loader or expander
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is validated, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is 24 hours (86,400,000 ms); createLoadIntent
                // always passes 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation can arrive through the flag, the loader's state or the
                    // expander's state, and any of them overrides the load result.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result covers STALE, NOT_FOUND and ERROR_LOADING; the status
                        // extra tells receivers which one occurred.
                        if (playlist == null) {
                            // broadcast that the playlist could not be loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // notify listeners that the playlist has been loaded
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Updated before sending, so a receiver calling getCurrentPlaylist
                                // sees the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local copy keeps the source fixed even if setCurrentPlaylist replaces the
                // static field during the build.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                // All four resource ids must be supplied, because each one is passed straight to
                // getStringArray.
                int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename       = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a filename that is not empty. A null filename
                // still passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean save          = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    Resources res = getResources();
                    // The builder starts from the source id and title, and the lines below copy
                    // its other fields. Assigning it to the field lets a cancel intent reach it
                    // during addTracks and build.
                    if (res != null && (expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title)) != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.path = sourcePlaylist.folder;
                        expander.description = sourcePlaylist.description;
                        expander.source = sourcePlaylist.source;
                        expander.category = sourcePlaylist.category;
                        expander.extras = sourcePlaylist.extras;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                // A cancel during the build takes precedence over whatever build returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // notify audio service that playlist has been expanded
                        AudioService.onPlaylistExpanded(playlist);

                        // notify listeners that the playlist has been expanded
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs after the expanded broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist may immediately overwrite this with ERROR_SAVING if there is no
                // current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel acts at
        // once instead of waiting behind work already queued.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // if loading or saving is still in progress, stop it
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                // if expanding playlist is still in progress, stop it
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which again cancels any reader or
                // expander still active.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
