/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a playlist file,
 * expanding the current playlist with tracks taken from string-array resources, and saving a
 * playlist to a file. Callers start it with an action intent, and newLoadIntent builds one for
 * loading. onHandleIntent dispatches on the action, records each stage in the status field and in
 * private shared preferences, and reports the outcome through local broadcasts. The loaded or
 * expanded playlist is kept in the static currentPlaylist, which expand and save read, so those
 * jobs depend on an earlier load or setCurrentPlaylist call. A cancel intent is handled in
 * onStartCommand on the main thread, which marks the loader and builder so that the running job
 * can stop; the volatile fields carry that signal across the two threads.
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

public class Audio571018_PlaylistManager extends IntentService {

    /**
     * Each action is the getPackagePrefix string followed by a suffix, for example the prefix plus
     * "action.LOAD".
     */
    public static final String ACTION_LOAD_PLAYLIST = getPackagePrefix() + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = getPackagePrefix() + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = getPackagePrefix() + "action.SAVE";
    public static final String ACTION_CANCEL_TASK = getPackagePrefix() + "action.CANCEL";

    /**
     * Extra keys use their own literal prefix, not getPackagePrefix, and the same keys are used
     * both in incoming intents and in outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.obrovio.cliff2020.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.obrovio.cliff2020.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obrovio.cliff2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obrovio.cliff2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.obrovio.cliff2020.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obrovio.cliff2020.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obrovio.cliff2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obrovio.cliff2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.obrovio.cliff2020.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

    /**
     * Preferences file holding the last status under the key "STATUS"; updateStatus writes it and
     * readStatus reads it.
     */
    private static final String PREFERENCES_NAME = "com.obrovio.cliff2020.Audio571018.PlaylistManager";

    private volatile Playlist.PlaylistFile loader; //any playlist file currently being loaded or saved
    private volatile Playlist.PlaylistBuilder expander; //or any playlist currently being expanded
    private volatile boolean cancelled; //whether a request to stop/cancel processing has been received
    /**
     * Set in onCreate and used by every broadcast, so broadcasts depend on onCreate having run
     * first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance. It is written on the worker thread and read
     * through getCurrentPlaylist by other callers.
     */
    private static Playlist currentPlaylist;
    /**
     * Starts as UNKNOWN for each new instance, while the copy in preferences keeps the last status
     * written. Broadcasts take EXTRA_STATUS from this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name passed to IntentService is used to name its worker thread.
     */
    public Audio571018_PlaylistManager() {
        super("Audio571018_PlaylistManager");
    }


    public static String getPackagePrefix(){
        return "com.obrovio.cliff2020.Audio571018.PlaylistManager.";
    }

    /**
     * Reads the persisted status rather than the field, so any component with a context can ask
     * without reaching the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent. valueOf throws if the stored string is not a
     * PlaylistStatus constant name; updateStatus only ever stores names.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")){
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, because that test requires
     * maxAgeMillis > 0, so any readable file is accepted. Without this extra, onHandleIntent would
     * default to 86400000 ms, which is 24 hours.
     */
    static Intent newLoadIntent(Context context, String filename){
        Intent intent = new Intent(Audio571018_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audio571018_PlaylistManager.class);
        intent.putExtra(Audio571018_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio571018_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Lets callers supply the playlist that expand and save jobs act on, without loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist){ currentPlaylist = playlist; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //in case the service is destroyed before its job is done, set a flag to indicate its been cancelled:
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())){
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        // The builder is cancelled only while it is running or pending.
        if (expander != null && (expander.isRunning() || expander.isPending())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so cancellation
        // reaches the running job at once instead of waiting behind it. The cancelled flag is
        // never reset, so later load or expand jobs handled by this same instance also report
        // cancellation.
        if (intent != null && ACTION_CANCEL_TASK.equals(intent.getAction())){
            cancelled = true;
            if (loader != null){
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null){
                expander.cancel();
            }
            // stopSelf stops the whole service, not just the request that was cancelled.
            stopSelf();
        }
        // super still queues the cancel intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null){
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)){
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true while this job runs.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename gives ERROR_LOADING; for null, broadcastError leaves
                // EXTRA_FILENAME out.
                if (filename == null || "".equals(filename)){
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins even after a successful read. In that case the playlist is not
                // stored in currentPlaylist, although loadPlaylist has already passed it to
                // AudioService. A builder left cancelled by an earlier expand job on this instance
                // also counts here.
                if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())){
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }else if (playlist != null){
                    //broadcast info about new playlist:
                    if (playlist != null){
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers can fetch
                        // it with getCurrentPlaylist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }else{
                    // The status extra comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    //put status (from field) as extra in broadcast intent:
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }else if (ACTION_EXPAND_PLAYLIST.equals(action)){
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The playlist is copied into a local variable so that a later setCurrentPlaylist
                // does not change the source while expanding.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null){
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept for the error broadcasts sent after expansion.
                String oldPlaylistId = oldPlaylist.id;
                //expand the contents of the current playlist using the arguments specified in the extras:
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // A missing id extra defaults to 0, which is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it. Callers must therefore
                // supply all four ids.
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename also passes this test. If the save flag is then set,
                // savePlaylist rejects the null name with ERROR_SAVING.
                if (!"".equals(filename)){
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // This handles a cancel that arrived before the builder was created.
                if (cancelled){
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }else if (oldPlaylist != null){
                    Resources resources = this.getResources();
                    if (resources != null){
                        // The builder is assigned to the field before work starts, so
                        // onStartCommand or onDestroy can cancel it during addTracks or build.
                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null){
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The old playlist's folder and metadata are copied onto the builder,
                            // along with the id and title given to its constructor.
                            expander.path = oldPlaylist.folder;
                            expander.description = oldPlaylist.description;
                            expander.created = oldPlaylist.created;
                            expander.author = oldPlaylist.author;
                            expander.modified = oldPlaylist.modified;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation during the build is checked first, so a playlist built after a
                // cancel is discarded.
                if (this.expander != null && this.expander.isCancelled()){
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }else if (playlist != null){
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the new playlist, before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlist);
                    //if new playlist is not null, inform rest of this service and broadcast new playlist's id as an extra in the broadcast intent:
                    if (playlist != null){
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The new playlist replaces currentPlaylist before its id is broadcast.
                        currentPlaylist = playlist;
                        //broadcast updated playlist:
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // The save runs in the same job, after the expanded broadcast; savePlaylist
                    // sets its own status and sends its own broadcast.
                    if (saveAfterExpanding){
                        savePlaylist(playlist, filename);
                    }
                }else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            }else if (ACTION_SAVE_PLAYLIST.equals(action)){
                updateStatus(PlaylistStatus.SAVING);
                // The save uses whatever currentPlaylist holds; a null playlist or a missing
                // filename ends as ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }else if (ACTION_CANCEL_TASK.equals(action)){
                //cancellation is handled in onStartCommand:

            }
        }
    }

    /**
     * The field is set first for broadcasts, then persisted. commit writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void updateStatus(PlaylistStatus status){
        this.status = status;
        //save status to preferences, so that other components can access it without having to access this service:
        SharedPreferences statusPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (statusPreferences != null){
            SharedPreferences.Editor editor = statusPreferences.edit();
            if (editor != null){
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is read from the status field, so callers set the outcome with updateStatus
     * before calling this. Null arguments are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId){
        //notify caller that a playlist error has occurred:
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        //put status (from field) as extra in broadcast intent:
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null){
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null){
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns null in every case except a fresh read, and sets the status that tells the caller
     * why: STALE, NOT_FOUND or ERROR_LOADING. A cancelled read leaves LOADING, which
     * onHandleIntent turns into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
        Playlist playlist = null;
        // Assigned to the field before reading, so a cancel can mark this loader.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not add to the
                // file's age.
                long timeNow = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    //convert loaded file to a playlist:
                    long fileAge = timeNow - loader.timestamp;
                    // With maxAgeMillis 86400000 and a file timestamp 25 hours old, fileAge is
                    // 90000000, which is greater than the limit, so the result is STALE. A
                    // timestamp in the future gives a negative age and is also STALE.
                    if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
                        //playlist file is too old to be accepted as an up-to-date playlist, so don't return anything:
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        //file is younger than this max age, or max age ignored, so load playlist from the file:
                        playlist = loader.createPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        //also pass this playlist on to the audio service:
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    //a failed read is an error; a cancelled one changes nothing
                    if (loader.hasFailed())
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename){
        //save playlist to file:
        if (playlist == null || filename == null || "".equals(filename)){
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }else{
            // Setting SAVING here covers the expand-then-save path and makes onDestroy skip
            // flagging the loader.
            updateStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being written, so a cancel marks this
            // writer.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    // SAVED and its broadcast happen only if write returns without an IOException.
                    updateStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(Audio571018_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(Audio571018_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
}
