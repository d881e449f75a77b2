/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. It
 * records each step as a PlaylistStatus, both in a volatile field and in private
 * SharedPreferences, and reports results through local broadcasts. A load reads a PlaylistFile,
 * checks its age and publishes the result in the static currentPlaylist. An expand rebuilds
 * currentPlaylist with tracks from four string-array resources and can then save it, while a save
 * writes currentPlaylist to a file. Cancel requests are caught in onStartCommand on the main
 * thread, which flags the running file or builder and stops the service.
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

public class Audio571016_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.obrovio.cliff2020.Audio571016.PlaylistManager.";
    /**
     * Actions and broadcasts use PREFIX while extras use EXTRA_PREFIX, so senders and receivers must
     * use these constants rather than build the names.
     */
    private static final String EXTRA_PREFIX = "com.obrovio.cliff2020.PlaylistManager.";
    /**
     * Preferences file holding only the STATUS key; setStatus writes it and the static getStatus
     * reads it, so other components can query progress without binding.
     */
    private static final String PREFS_NAME = "com.obrovio.cliff2020.Audio571016.PlaylistManager";

    private static final long ONE_DAY_MILLISECS = 1000L * 60 * 60 * 24;
    /**
     * Used when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS, that is 86,400,000 ms;
     * buildLoadIntent always sends 0 instead, which turns the age check off.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = ONE_DAY_MILLISECS;

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Holds status.name() at the moment of the broadcast, not the enum itself.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String PREF_KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives service instances. Callers share it through getCurrentPlaylist and
     * setCurrentPlaylist. broadcastLoad and broadcastExpand replace it, and the EXPAND and SAVE
     * actions read it.
     */
    private static Playlist currentPlaylist;

    /**
     * These are written on the worker thread and read on the main thread by onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Only onStartCommand sets this, and only to true, so once set it stays true for the life of
     * this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it maps the stored name back
     * with valueOf, which matches because setStatus only stores name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                currentStatus = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return currentStatus;
    }

    /**
     * Reads the persisted value rather than the live field, so it reports the last setStatus call
     * made by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    public Audio571016_PlaylistManager() {
        // Names the worker thread that IntentService runs onHandleIntent on.
        super("Audio571016_PlaylistManager");
    }

    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio571016_PlaylistManager.ACTION_LOAD, null, context,
            Audio571016_PlaylistManager.class);
        intent.putExtra(Audio571016_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 passes the maxAgeMillis <= 0 test in loadPlaylist, so a file of any age
        // loads as FRESH.
        intent.putExtra(Audio571016_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any broadcast; onCreate runs before the first onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only cancel a file operation if it isn't a save operation, otherwise just leave
        // it running
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isReading() || playlistFile.isWriting()) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
            }
        }
        // The builder may be left over from an earlier EXPAND; cancelling one that is neither
        // pending nor running is skipped.
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE never
        // overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so a null or empty filename
                // briefly shows LOADING, then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Three cancel signals count: the flag from onStartCommand, the file's state,
                    // and the builder's state, including a builder left from an earlier expand in
                    // this instance.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
                            (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                        if (playlist != null) {
                            // broadcastLoad also makes the loaded playlist the shared
                            // currentPlaylist.
                            broadcastLoad(filename, playlist); // Implementation returns early if playlist is null
                        } else {
                            broadcastNotLoad(filename);
                        }
                    } else {
                        // This overrides whatever loadPlaylist set. If the cancel came after a
                        // fresh read, AudioService was already told of the playlist but
                        // currentPlaylist is not replaced.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist, so a concurrent setCurrentPlaylist cannot
                // change the stub mid-build.
                Playlist playlistStub = currentPlaylist;

                if (playlistStub != null) {
                    String playlistId = playlistStub.id;
                    // All four ids must be supplied: the default 0 is not a valid resource id, and
                    // getStringArray on it throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filenameToSaveTo = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving, but a null one passes this test. With the
                    // flag set, savePlaylist then reports ERROR_SAVING with no filename.
                    boolean saveAfterExpanding = !"".equals(filenameToSaveTo) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist fullPlaylist = null;

                    // A cancel already received by this instance ends the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistStub.id);
                        return;
                    } else if (playlistStub != null) {
                        String[] files;
                        String[] titles;
                        String[] descriptions;
                        String[] trackTypes;
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it while
                            // addTracks or build is running.
                            playlistBuilder = new Playlist.PlaylistBuilder(playlistStub.id,
                                playlistStub.title);
                            if (playlistBuilder != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                playlistBuilder.path = playlistStub.folder;
                                playlistBuilder.category = playlistStub.category;
                                playlistBuilder.author =
                                    playlistStub.author;
                                playlistBuilder.description =
                                    playlistStub.description;
                                playlistBuilder.imageUrl =
                                    playlistStub.imageUrl;
                                fullPlaylist = playlistBuilder.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins even if build returned a playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (fullPlaylist != null) {
                        // Order matters: status, then AudioService, then the broadcast that
                        // replaces currentPlaylist, then the optional save. A receiver that checks
                        // getStatus after the expand broadcast may therefore already see SAVING,
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(fullPlaylist);
                        broadcastExpand(playlistId, fullPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(fullPlaylist, filenameToSaveTo);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No stub means there is nothing to expand, so the error carries neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist replaces this with ERROR_SAVING when currentPlaylist or the
                // filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the read succeeds and the file is fresh; every other outcome
     * returns null, with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field so a cancel from the main thread can mark it CANCELLED during read.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // Taken before the read, so time spent reading does not add to the file's age.
                long now = System.currentTimeMillis();
                playlistFile.read(this, filename);

                // Was the read cancelled or did it fail?
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // Returns null, with ERROR_LOADING for a failed read; the caller's cancel check
                    // decides what is broadcast.
                    if (playlistFile.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Is it stale?
                long ageMillis = now - playlistFile.timestamp;
                // && binds tighter than ||. With a max of 86,400,000, a file 2 h old (age
                // 7,200,000) is fresh and one 25 h old is STALE. A timestamp in the future gives a
                // negative age and is also STALE, unless the max is 0 or less.
                if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
                    playlist = playlistFile.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent checks for a late cancel.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Serves both ACTION_SAVE and expand-then-save. It broadcasts an error or PLAYLIST_SAVED
     * itself, so callers send nothing more.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces any file left from a load. onDestroy leaves it running because status is
        // SAVING, but onStartCommand's cancel still marks it CANCELLED.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.write(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }

            setStatus(PlaylistStatus.SAVED);

            // Send a broadcast when the playlist has been successfully saved
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The saved broadcast carries only the filename, no playlist id.
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Updates the live field used by onDestroy and by the EXTRA_STATUS of later broadcasts, then
     * persists it. commit writes synchronously, so getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Save the status so it's easy for external callers to query
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastLoad(String filename, Playlist playlist) {
        if (playlist == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so receivers can fetch the playlist with
        // getCurrentPlaylist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpand(String playlistId, Playlist playlist) {
        if (playlist == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As in broadcastLoad, the expanded playlist replaces the stub before receivers are told;
        // the id is taken from the playlist itself.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoad(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status at the time of the call, such as CANCELLED_LOADING or
        // ERROR_EXPANDING, so receivers can tell which step failed.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the job already
        // running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            // IntentService.onDestroy quits its looper, so intents still queued behind the running
            // one are dropped.
            stopSelf();
        }

        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
