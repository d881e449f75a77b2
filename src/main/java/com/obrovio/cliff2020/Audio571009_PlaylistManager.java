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
 * An {@link IntentService} subclass that loads, expands and saves playlists in a background thread.
 * Requests are queued and handled one after another; a cancel request is handled immediately in
 * {@link #onStartCommand(Intent, int, int)}.
 */

public class Audio571009_PlaylistManager extends IntentService {


    /**
     * Broadcast actions share this prefix, but extras use EXTRA_PREFIX, which lacks the
     * "Audio571009." part. Receivers must match the constants rather than rebuild the strings.
     */
    private static final String ACTION_PREFIX = "com.obrovio.cliff2020.Audio571009.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.obrovio.cliff2020.PlaylistManager.";

    /**
     * Every BROADCAST_ action starts with this prefix, so callers can use it to recognise this
     * service's broadcasts.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    private static final String ACTION_LOAD     = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE     = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND   = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_ABORT    = ACTION_PREFIX + "action.CANCEL";


    public static final String BROADCAST_PLAYLIST_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED     = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR              = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME           = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS             = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID        = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String SHARED_PREFERENCES_BASE_NAME = "com.obrovio.cliff2020.Audio571009.PlaylistManager";

    private static final String SHARED_PREF_STATUS = "STATUS";


    /**
     * Static, so it outlives any one service instance. onHandleIntent replaces it only after a
     * successful load or expansion; setCurrentPlaylist also replaces it.
     */
    private static Playlist currentPlaylist;

   /**
    * Volatile because the worker thread writes these, while onStartCommand and onDestroy read and
    * cancel them on the main thread.
    */
   private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Only an abort sets this, and nothing resets it. Any load or expand this instance handles
     * after an abort ends as cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the last status passed to setStatus. It is used for the EXTRA_STATUS of
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    public Audio571009_PlaylistManager() {
        super("Audio571009_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio571009_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means the file is never stale. This replaces the one-day default read in
        // onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. For cancelled
     * reads the status is left unchanged; a failed read is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                long startTimeMilliseconds = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: start 10000, lastModified 4000, so age 6000. With a max age of 5000
                    // that is STALE. A negative age, meaning modified after the read began, is
                    // also STALE.
                    long ageMilliseconds = startTimeMilliseconds - loader.timestamp;
                    // A non-positive maximum age means the file never goes stale:
                    if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent checks
                        // for cancellation or makes it current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // Fall through to returning null.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last stored by {@link #setStatus(PlaylistStatus)}.
     * @return value of {@link PlaylistStatus} passed to {@link #setStatus(PlaylistStatus)}, or {@link PlaylistStatus#UNKNOWN UNKNOWN} if status has never been set
     * @param cw a ContextWrapper on which {@link ContextWrapper#getSharedPreferences(String, int)} can
     * be invoked
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        // The fixed name lets any ContextWrapper of the app read the status the service wrote.
        SharedPreferences settings = cw.getSharedPreferences(SHARED_PREFERENCES_BASE_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(SHARED_PREF_STATUS)) {
            String status = settings.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            rc = PlaylistStatus.valueOf(status);
        }
        return rc;
    }

    /**
     * Gets the {@link #currentPlaylist current playlist}
     * @return the {@link #currentPlaylist current playlist}
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the {@link #currentPlaylist current static playlist}
     * @param playlist replacement playlist
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }


    /**
     * Is playlist currently being expanded?
     * @param cw a ContextWrapper on which {@link ContextWrapper#getSharedPreferences(String, int)} can
     * be invoked
     * @return true if playlist is currently being expanded (not loaded)
     */
    static boolean isExpanding(ContextWrapper cw) {
        // The status is persisted, so this reflects the last status written, even after the
        // service has stopped.
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * Is playlist currently being loaded or expanded?
     * @param cw a ContextWrapper on which {@link ContextWrapper#getSharedPreferences(String, int)} can
     * be invoked
     * @return true if playlist is currently being loaded or expanded (not saved)
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING
             || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Is playlist currently being saved or expanded?
     * @param cw a ContextWrapper on which {@link ContextWrapper#getSharedPreferences(String, int)} can
     * be invoked
     * @return true if playlist is currently being saved or expanded (not loaded)
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING
             || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through broadcaster, and onCreate runs before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Signal loader/expander to terminate, if still busy:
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
                // Set first, so isLoadingOrExpanding is true for the whole request, including the
                // filename check.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day:
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation wins over a loaded playlist. The playlist is then not made current,
                // though AudioService has already been told of it.
                if (cancelled
                    || (loader != null && loader.isCancelled()
                    || (expander != null && expander.isCancelled())
                )) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent updateIntent = new Intent();
                        updateIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers calling getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = playlist;
                        updateIntent.putExtra(EXTRA_FILENAME, filename);
                        updateIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(updateIntent);
                    }
                } else {
                    // Playlist not loaded: report the status to the receivers.
                    Intent updateIntent = new Intent();
                    updateIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                    updateIntent.putExtra(EXTRA_STATUS, status.name());
                    updateIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(updateIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, so the whole expansion works from one playlist even if
                // currentPlaylist is replaced meanwhile.
                Playlist whereFromPlaylist = currentPlaylist;
                Playlist playlist = null;
                if (whereFromPlaylist != null) {
                    String whereFromPlaylistId = whereFromPlaylist.id;
                    // The ids default to 0. getStringArray throws Resources.NotFoundException for
                    // an id that does not exist, so callers must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String whereToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ! "".equals(whereToFilename)
                        &&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, whereFromPlaylist.id);
                        return;
                    } else if (whereFromPlaylist != null) {
                        // Do the work!
                        Resources res = this.getResources();
                        if (res != null) {
                            // The expander starts from the source playlist's id and name; the
                            // other header fields are copied below.
                            expander = new Playlist.PlaylistBuilder(whereFromPlaylist.id, whereFromPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] formats = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.path = whereFromPlaylist.folder;
                                expander.description = whereFromPlaylist.description;
                                expander.version = whereFromPlaylist.version;
                                expander.source = whereFromPlaylist.source;
                                expander.options = whereFromPlaylist.options;
                                playlist = expander.addTracks(files, titles, formats, trackTypes)
                                                    .build();
                            }
                        }
                    }
                    // Checked after building, so a cancel that arrives during expansion discards
                    // the result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, whereFromPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent updateIntent = new Intent();
                            updateIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            updateIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(updateIntent);
                        }
                        // Save the expanded playlist if requested:
                        if (saveAfterExpanding) {
                            // savePlaylist sets SAVED or ERROR_SAVING, overwriting EXPANDED after
                            // the expanded broadcast has gone out.
                            savePlaylist(playlist, whereToFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, whereFromPlaylistId);
                    }
                } else {
                    // There is no current playlist to expand:
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or an empty filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_ABORT.equals(action)) {
                // NOP because ACTION_ABORT is handled in {@link #onStartCommand(Intent, int, int)}
                // before it is queued.
            }
        }
        return;
    }

    /**
     * Handles {@link #ACTION_ABORT} immediately instead of queuing it behind other requests, then
     * passes the intent on to {@link IntentService#onStartCommand(Intent, int, int)}.
     * @param intent intent describing the service to be started
     * @return the behavior of {@link IntentService#onStartCommand(Intent, int, int)}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, while the worker may still be
        // busy with an earlier request.
        if (intent != null && ACTION_ABORT.equals(intent.getAction())) {
            cancelled = true; // to halt loading/expansion immediately, in case loader and/or expander is running
            // Signal loader and/or expander to terminate, if running:
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stop the intentService without waiting for its thread queue to empty:
            stopSelf();
        }
        // The abort intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects the request before the status becomes SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // loader now holds the writer, so an abort also marks the write cancelled; onDestroy
        // leaves it alone while SAVING.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader != null) {
            try {
                loader.write(this, filename);
                // Reached only if write returns without throwing IOException.
                setStatus(PlaylistStatus.SAVED);

                Intent updateIntent = new Intent();
                updateIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                updateIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(updateIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
        return;
    }

    /**
     * The field is set first and the preferences are written with commit, which is synchronous.
     * The stored status is therefore current before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_BASE_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent updateIntent = new Intent();
        updateIntent.setAction(BROADCAST_ERROR);
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included; the filename and playlist id are added only when
        // non-null.
        updateIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            updateIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            updateIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(updateIntent);
    }
}
