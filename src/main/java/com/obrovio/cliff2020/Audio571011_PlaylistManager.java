/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Each job records a PlaylistStatus in the status field
 * and in private SharedPreferences, and the static readStatus helpers read that value back from
 * any context. The static currentPlaylist is set by a successful load or expand, and it is the
 * input to both expand and save. Loading reads a file through PlaylistFile and checks its age;
 * expanding builds a new playlist from the current one's metadata plus four string-array resources
 * through PlaylistBuilder; saving writes a playlist back through PlaylistFile. A CANCEL intent is
 * acted on in onStartCommand on the main thread, so it can reach a job that is already running.
 */
package com.obrovio.cliff2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.obrovio.cliff2020.Playlist.PlaylistBuilder;
import com.obrovio.cliff2020.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio571011_PlaylistManager extends IntentService {
	private static final String PLAYLIST_MANAGER = "PlaylistManager";
	private static final String BASE_ACTION = "com.obrovio.cliff2020.Audio571011.";
	/**
	 * Every action and broadcast name starts with this prefix, and getActionPrefix returns it.
	 */
	private static final String PLAYLIST_MANAGER_BASE_ACTION = BASE_ACTION + PLAYLIST_MANAGER + ".";
    public static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_BASE_ACTION + "action.LOAD";
    public static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_BASE_ACTION + "action.EXPAND";
    public static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_BASE_ACTION + "action.SAVE";
    public static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_BASE_ACTION + "action.CANCEL";
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BASE_ACTION + "broadcast." + "PLAYLIST_LOADED";
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BASE_ACTION + "broadcast." + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BASE_ACTION + "broadcast." + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BASE_ACTION + "broadcast." + "PLAYLIST_SAVED";
    public static final String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_BASE_ACTION + "broadcast." + "ERROR";

    public static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.obrovio.cliff2020." + PLAYLIST_MANAGER + ".extra.FILENAME";
    /**
     * A value of zero or less accepts a saved file of any age. When the extra is absent,
     * onHandleIntent uses 86,400,000 ms, which is 24 hours.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.obrovio.cliff2020." + PLAYLIST_MANAGER + ".extra.MAX_AGE_MILLISECS";
    public static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.obrovio.cliff2020." + PLAYLIST_MANAGER + ".extra.STATUS";
    public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.obrovio.cliff2020." + PLAYLIST_MANAGER + ".extra.PLAYLIST_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.obrovio.cliff2020." + PLAYLIST_MANAGER + ".extra.FILES_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.obrovio.cliff2020." + PLAYLIST_MANAGER + ".extra.TITLES_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.obrovio.cliff2020." + PLAYLIST_MANAGER + ".extra.DESCRIPTIONS_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.obrovio.cliff2020." + PLAYLIST_MANAGER + ".extra.TRACK_TYPES_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.obrovio.cliff2020." + PLAYLIST_MANAGER + ".extra.SAVE_AFTER_EXPANDING";

    public static String getActionPrefix() { return PLAYLIST_MANAGER_BASE_ACTION; }

    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread to cancel work. loader holds the reader during a load and the
     * writer during a save.
     */
    private volatile PlaylistFile loader;
    private volatile PlaylistBuilder expander;
    
    /**
     * Mirrors the value that setStatus last persisted. broadcastError and the NOT_LOADED broadcast
     * copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist. Expand and save read it, so a load, an expand or a set must come first.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    
    /**
     * Set by a CANCEL intent. Load checks it after its read, and expand checks it before any
     * resources are read.
     */
    private volatile boolean cancelled;

    public Audio571011_PlaylistManager() {
		super("Audio571011_PlaylistManager");
	}

	/**
	 * The max age of 0 means the file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Audio571011_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Reads the name that setStatus stored under "STATUS" in the same preferences file, and
     * returns UNKNOWN when nothing is stored. The stored string goes through valueOf, so it must
     * be the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sharedPreferences = context.getSharedPreferences(BASE_ACTION + PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }

    /**
     * These helpers only compare the persisted status, so they keep reporting the last step
     * written even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
	
	@Override
    public void onCreate() {
		super.onCreate();
		
		// onCreate runs before onStartCommand and onHandleIntent, so the manager is ready before
		// any broadcast is sent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any pending tasks
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting()))
                loader.state = PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

		super.onDestroy();
	}
    
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents and handles them one by one, so a CANCEL that reached only
		// onHandleIntent would wait behind the running job. Handling it here on the main thread
		// sets the flag and cancels the current loader and expander at once. The intent is still
		// passed to super, and onHandleIntent then ignores it.
		if (intent != null && PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = PlaylistFile.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf ends the service, which leads to onDestroy.
            stopSelf();
        }
		
		return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                // LOADING is stored before the read, so isLoadingOrExpanding reports true while
                // the file is being read.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // The 0 set by createLoadIntent disables the age check. A missing extra means 24
                // hours.
                final long maxAgeMillisecs = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                // A null or empty filename skips the read and ends directly as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns. A cancelled read
                    // therefore ends here as CANCELLED_LOADING, with an error broadcast naming the
                    // file, even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        Intent broadcastIntent = null;
                        if (playlist != null) {
                            if (playlist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes currentPlaylist before the broadcast
                                // is sent, so a receiver can fetch it with getCurrentPlaylist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // With no playlist and no cancel, the STATUS extra carries whatever
                            // loadPlaylist left, such as STALE or NOT_FOUND.
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expand works from the static currentPlaylist. When that is null, no builder work
                // runs and the job ends as ERROR_EXPANDING with a null playlist id.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                boolean savePlaylist = false;
                
                if (playlist != null) {
                    playlistId = playlist.id;
                    
                    // Each extra defaults to 0, so the caller must supply all four string-array
                    // resource ids; the four arrays go to addTracks together.
                    int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // An empty filename turns saving off. Any other value, null included, lets the
                    // SAVE_AFTER_EXPANDING flag decide, and with a null name savePlaylist then
                    // reports ERROR_SAVING.
                    if (!"".equals(filename))
                        savePlaylist = intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // A cancel that arrived before this job started ends it here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder receives the current playlist's id, title, folder,
                            // author, link, description and image URL, and the tracks come from
                            // the resource arrays.
                            expander = new PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] itemSrcFilenames = res.getStringArray(filesResId);
                                String[] itemTitles = res.getStringArray(titlesResId);
                                String[] itemDescriptions = res.getStringArray(descriptionsResId);
                                String[] itemTrackTypes = res.getStringArray(trackTypesResId);
                    
                                expander.path = playlist.folder;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                 
                                expandedPlaylist = expander.addTracks(itemSrcFilenames, itemTitles, itemDescriptions, itemTrackTypes).build();
                            }
                        }
                    }
                }
                
                // A builder that was cancelled through onStartCommand or onDestroy takes
                // precedence over any playlist it produced.
                if (playlist != null && expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before currentPlaylist is replaced and before the
                    // broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent broadcastIntent = null;
                    if (expandedPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving reuses the filename extra, and savePlaylist sends its own SAVED or
                    // error broadcast after the EXPANDED one. The status moves from EXPANDED to
                    // SAVING, then to SAVED or ERROR_SAVING.
                    if (savePlaylist)
                        savePlaylist(expandedPlaylist, intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
    
                // The save writes whatever currentPlaylist holds when this job runs, so a save
                // queued after an expand writes the expanded playlist.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                
                savePlaylist(playlist, filename);
            }
            else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
	}

    /**
     * Returns null unless the file was read without cancel or failure and is fresh enough. Status
     * then shows why: STALE, NOT_FOUND, ERROR_LOADING (also for a failed read), or LOADING left
     * unchanged after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new PlaylistFile();
        if (loader != null) {
            try {
                // The clock is read before the file, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadedTime = loader.timestamp;
                    // Example: with a max age of 86,400,000 ms, a file written 3,600,000 ms ago is
                    // FRESH. At 90,000,000 ms old it is STALE, and so is a timestamp later than
                    // now, which gives a negative age.
                    if (maxAgeMillisecs <= 0 || (now - loadedTime) >= 0 && now - loadedTime <= maxAgeMillisecs) {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here on the worker thread, before
                        // onHandleIntent stores it in currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Writes the playlist to the file through a PlaylistFile built from it, then broadcasts SAVED.
     * A null playlist, a null or empty filename, or an IOException all end as ERROR_SAVING, with
     * an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The writer replaces the loader field, so onStartCommand can cancel it, while
            // onDestroy sees SAVING and leaves it running.
            loader = new PlaylistFile(playlist);
            if (loader == null)
                return;
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                
                // Returning here skips the shared error path below.
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Updates the field and persists the name with commit, which writes synchronously, so
     * readStatus sees the new value as soon as this returns. Callers set the status before
     * broadcastError because that method copies it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        SharedPreferences sharedPreferences = getSharedPreferences(BASE_ACTION + PLAYLIST_MANAGER, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends ERROR with the current status name. Filename and playlist id are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
