/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in
 * a field and in private SharedPreferences, so the static readStatus helpers can answer from other
 * components without binding to the service. Load and expand results go to AudioService and into
 * the static current playlist, which later SAVE and EXPAND requests read. A CANCEL intent is
 * handled in onStartCommand on the main thread: it sets volatile flags and cancels the file or
 * builder, which the worker thread checks after its blocking steps.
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

public class Audio571021_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy on the main thread read and cancel the file
     * that the worker thread created for the current load or save.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name, while other components read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent; the expand path checks it before building and the load path
     * checks it after reading.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 makes loadPlaylist accept the saved file whatever its age, whereas a LOAD
     * intent without this extra falls back to 86400000 ms, i.e. 24 hours.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.obrovio.cliff2020.Audio571021.PlaylistManager.action.LOAD", null, context, Audio571021_PlaylistManager.class);
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Every action and broadcast string this class uses begins with this prefix, so receivers can
     * match on it.
     */
    public static String getActionPrefix() {
        return "com.obrovio.cliff2020.Audio571021.PlaylistManager.";
    }

    /**
     * Static and shared across service instances; load and expand replace it before broadcasting,
     * and SAVE and EXPAND read it as their source.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A missing key gives UNKNOWN; otherwise valueOf needs the stored string to be an exact
     * constant name, which holds because setStatus stores newStatus.name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.obrovio.cliff2020.Audio571021.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.UNKNOWN;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a request is still in progress, e.g. LOADING gives true and FRESH gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio571021_PlaylistManager() {
        // The name labels the single worker thread that runs onHandleIntent.
        super("Audio571021_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast goes through this
        // instance.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file being saved is left to finish, so destroying the service does not cut short a
        // write; any other file still reading or writing is marked cancelled.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistFile == null)) {
            if (this.playlistFile.isReading() || this.playlistFile.isWriting()) {
                this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        // The builder is cancelled only if it is pending or running.
        if (!(this.playlistBuilder == null || !(this.playlistBuilder.isPending() || this.playlistBuilder.isRunning()))) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled. A cancelled
     * load without an exception leaves the status at LOADING; a failed one is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        PlaylistStatus errorStatus;
        this.playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (this.playlistFile != null) {
            try {
                // The time is taken before reading, so the age is measured from when the load
                // started, not from when the read finished.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.read(this, fileName);
                if (!this.playlistFile.hasFailed() && !this.playlistFile.isCancelled()) {
                    // Example: a timestamp of 1000 read at 5000 gives an age of 4000; with
                    // maxAgeMillis 3000 that is STALE and null is returned, with 0 it is accepted.
                    // A timestamp later than now gives a negative age, which only a max age of
                    // zero or less accepts.
                    long age = currentTimeMillis - this.playlistFile.timestamp;
                    // A max age of zero or less accepts a saved playlist of any age
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent publishes the playlist as
                        // current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                } else if (this.playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException fnfe) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Exceptions leave playlist null, so onHandleIntent reports NOT_FOUND or ERROR_LOADING
            // through the not-loaded broadcast, provided nothing was cancelled.
            setStatus(errorStatus);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, a null name or an empty name skips writing and ends as ERROR_SAVING
        // with an error broadcast, as does an IOException from write.
        if (playlist != null && fileName != null) {
            if (!"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                this.playlistFile = new Playlist.PlaylistFile(playlist);
                if (this.playlistFile != null) {
                    try {
                        this.playlistFile.write(this, fileName);
                        // SAVED is stored before PLAYLIST_SAVED is sent, so a receiver that calls
                        // readStatus already sees the final state.
                        setStatus(PlaylistStatus.SAVED);
                        Intent intent = new Intent();
                        intent.setAction("com.obrovio.cliff2020.Audio571021.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(intent);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // commit writes synchronously, so the status is on disk before the next step or broadcast.
        // That blocking is acceptable because this runs on the worker thread.
        SharedPreferences sharedPreferences = getSharedPreferences("com.obrovio.cliff2020.Audio571021.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.obrovio.cliff2020.Audio571021.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets one ERROR action cover saving, expanding and cancelled cases; the
        // file name and playlist id are added only when known.
        intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist = null;
            // Dispatches on the action string; any action other than LOAD, EXPAND or SAVE falls
            // through with no effect.
            if (!"com.obrovio.cliff2020.Audio571021.PlaylistManager.action.LOAD".equals(action)) {
                if (!"com.obrovio.cliff2020.Audio571021.PlaylistManager.action.EXPAND".equals(action)) {
                    if (!"com.obrovio.cliff2020.Audio571021.PlaylistManager.action.SAVE".equals(action)) {
                        // A cancel request needs nothing here: onStartCommand has handled it.
                    } else {
                        // SAVING is set here and again inside savePlaylist; an error there still
                        // overwrites it with ERROR_SAVING.
                        setStatus(PlaylistStatus.SAVING);
                        savePlaylist(currentPlaylist, intent.getStringExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME"));
                    }
                } else {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Expansion adds tracks to the playlist that is current at the moment the
                    // intent is handled, so a load or expand must have run first.
                    Playlist sourcePlaylist = getCurrentPlaylist();
                    if (sourcePlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    String playlistId = sourcePlaylist.id;
                    // Each of the four ids must name a string-array resource, because
                    // getStringArray throws Resources.NotFoundException for an unknown id and
                    // nothing here catches it.
                    int filesResId = intent.getIntExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.obrovio.cliff2020.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.obrovio.cliff2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.obrovio.cliff2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME");
                    // Only an empty name turns saving off; a null name still counts as enabled,
                    // and savePlaylist then ends with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.obrovio.cliff2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Kept in a field so that a CANCEL from onStartCommand, or
                                // onDestroy, can call cancel on it while build runs.
                                this.playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                                if (this.playlistBuilder != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    this.playlistBuilder.path = sourcePlaylist.folder;
                                    this.playlistBuilder.description = sourcePlaylist.description;
                                    this.playlistBuilder.author = sourcePlaylist.author;
                                    this.playlistBuilder.imageUrl = sourcePlaylist.imageUrl;
                                    this.playlistBuilder.link = sourcePlaylist.link;
                                    // The four arrays are passed together, so the builder receives
                                    // files, titles, descriptions and track types for the tracks
                                    // at once.
                                    playlist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation wins even when build still returned a playlist, so a cancelled
                    // result is never made current.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.obrovio.cliff2020.Audio571021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so a receiver that calls
                            // getCurrentPlaylist gets the expanded playlist, not the source.
                            setCurrentPlaylist(playlist);
                            expandedIntent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Runs after EXPANDED is broadcast, so a later save failure changes the
                        // stored status to ERROR_SAVING but does not undo the expansion.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME");
                // Without the extra, a saved file older than 24 hours is treated as stale.
                long maxAgeMillis = intent.getLongExtra("com.obrovio.cliff2020.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // loadPlaylist has already stored FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
                // left LOADING if the file read was cancelled.
                playlist = loadPlaylist(fileName, maxAgeMillis);
                // A cancelled service, file or builder is reported as CANCELLED_LOADING.
                if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled())) {
                    if (this.playlistBuilder == null || !this.playlistBuilder.isCancelled()) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.obrovio.cliff2020.Audio571021.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // As with expand, the playlist becomes current before receivers
                                // hear about it.
                                setCurrentPlaylist(playlist);
                                loadedIntent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", fileName);
                                loadedIntent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(loadedIntent);
                            }
                            return;
                        }
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.obrovio.cliff2020.Audio571021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn why nothing loaded from this status, for example STALE
                        // or NOT_FOUND.
                        notLoadedIntent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.obrovio.cliff2020.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                }
                // Reached when the service flag, the file or the builder reports cancellation,
                // even if a playlist was returned.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread as soon as an intent arrives, while
            // onHandleIntent waits behind earlier intents, so a cancel can reach a load or expand
            // that is still running.
            if ("com.obrovio.cliff2020.Audio571021.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (this.playlistBuilder != null) {
                    this.playlistBuilder.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels a builder that is
                // still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
