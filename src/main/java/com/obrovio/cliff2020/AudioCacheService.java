package com.obrovio.cliff2020;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that owns the in-memory audio cache for the current file. It starts the download, save
 * and load services and relays their results as local broadcasts. It stays in the foreground while
 * downloads are outstanding.
 */
public class AudioCacheService extends Service
    implements AudioCacheListener
{
    /**
     * Empty means no current file; setCurrentFile then merges into the new cache instead of
     * saving.
     */
    private String currentFilename = "";

    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private String savingFilename;
    /**
     * Non-empty means a load waiting for the running save to finish; the saver receiver starts it.
     */
    private String queuedFilename = "";
    private long lastSaveTime;
    /** When the running save started; changes after it are not in the saved file. */
    private long savingStartTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Downloads started and not yet finished. The foreground notification is removed when this
     * reaches zero.
     */
    private int activeDownloads;
    private long lastRequestTime;
    private StatusCallback statusListener;
    /**
     * null when no downloads are queued.
     */
    private Set<String> pendingDownloads;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Keep track of all cache instances keyed on the cache filename
     */
    private static Map<String, AudioCacheMap> cachesByKey;


    /**
     * Register a cache object
     *
     * @param   key         Key for the cache, usually the filename
     * @param   cache       AudioCacheMap instance, or null to remove the key
     */
    public static void registerCache(String key, AudioCacheMap cache)
    {
        //  Register or remove the cache for a non-empty key
        if ((key != null) && (key.length() > 0))
        {
            //  Construct Map instance if needed
            if (cachesByKey == null)
                cachesByKey = new ConcurrentHashMap<>();

            if (cachesByKey != null)
            {
                // ConcurrentHashMap rejects null keys and values, hence the checks above. A null
                // cache removes the entry.
                if (cache != null)
                    cachesByKey.put(key, cache);
                else
                    cachesByKey.remove(key);
            }
        }
    }


    /**
     * Fetch a cache by key
     *
     * @param   key         Cache key
     *
     * @return  Cache instance or null
     */
    public static AudioCacheMap getCache(String key)
    {
        // Returns null for an empty key, or when nothing has been registered yet.
        AudioCacheMap   cache = null;

        if ((key != null) && (key.length() > 0) && (cachesByKey != null))
            cache = cachesByKey.get(key);

        return cache;
    }


    /**
     * Requests a cache save but only does so if there are pending changes
     */
    private void saveIfChanged()
    {
        //  Saver required?
        if (hasPendingChanges())
        {
            startSaver(currentFilename, cache);
        }
    }


    /**
     * Starts the AudioCacheSaver service to save a cache
     *
     * @param   filename        Name of the audio file the cache represents
     * @param   cache           Cache data
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        //  Saver required?
        if ((filename != null) && (filename.length() > 0) && (cache != null) &&
            (!filename.equals(savingFilename)))
        {
            Intent  intent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the filename, so the cache is put in the static
            // registry under that name, where getCache can find it by key.
            registerCache(filename, cache);
            intent.putExtra("com.obrovio.cliff2020.extra.FILENAME", filename);
            // Set before starting: the saver receiver acts only on results for savingFilename, and
            // startSaver refuses a second save of the same file until a result clears it.
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            // On API 26 and above this goes through startForegroundService, so the saver has to
            // enter the foreground itself shortly after starting.
            ContextCompat.startForegroundService(this, intent);
        }
    }


    /**
     * Requests a cache save
     *
     * @param   filename        Name of the audio file the cache represents
     */
    private void saveCache(String filename)
    {
        //  Save the cache for a filename
        startSaver(filename, cache);
    }


    /**
     * Requests an audio cache be loaded
     *
     * @param   filename        Name of the audio file the cache represents
     */
    final void startLoader(String filename)
    {
        //  Loader required?
        if ((filename != null) && (filename.length() > 0) &&
            (!filename.equals(loadingFilename)))
        {
            //  Start a loader to load the file
            Intent  intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.obrovio.cliff2020.extra.FILENAME", filename);
            // Blocks a second loader for the same file until a result clears loadingFilename.
            loadingFilename = filename;
            startService(intent);

            //  Does the file match the queued file?  If so, clear it
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }


    /**
     * Broadcasts an audio cache was loaded
     *
     * @param   filename        Name of the file that was loaded
     */
    final void broadcastLoaded(String filename)
    {
        Intent  intent = new Intent();
        intent.setAction("com.obrovio.cliff2020.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrovio.cliff2020.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Broadcasts an audio cache load was canceled
     *
     * @param   filename        Name of the file that is not being loaded
     */
    final void broadcastCancelled(String filename)
    {
        Intent  intent = new Intent();
        intent.setAction("com.obrovio.cliff2020.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrovio.cliff2020.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Broadcasts an error occurred
     *
     * @param   file        File for which the error occurred
     * @param   message     Error message
     */
    final void broadcastFileError(String file, String message)
    {
        Intent  intent = new Intent();
        intent.setAction("com.obrovio.cliff2020.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrovio.cliff2020.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.obrovio.cliff2020.extra.FILE", file);

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Broadcasts an audio cache was saved to its backing store
     *
     * @param   filename        Name of the file the cache represents
     */
    final void broadcastSaved(String filename)
    {
        Intent  intent = new Intent();
        intent.setAction("com.obrovio.cliff2020.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrovio.cliff2020.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Callback used by the AudioCacheMap to report the result of deleting an audio file
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public void onDeleted(String key, String path, boolean success)
        {
            // A failed delete is reported as an error broadcast that carries the path in its
            // message.
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created with the instance. onCreate replaces it when it is AudioCacheMap.DEFAULT and always
     * attaches the status callback.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);


    /**
     * Callback used to relay status changes
     */
    private StatusCallback statusBroadcaster = new StatusCallback()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState value)
        {
            //  Note the last activity timestamp
            lastRequestTime = System.currentTimeMillis();

            //  Broadcast status key
            Intent  intent = new Intent();
            // Each status change has just updated lastRequestTime, which hasPendingChanges
            // compares with the last confirmed save.
            intent.setAction("com.obrovio.cliff2020.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obrovio.cliff2020.extra.STATUS", value.name());
            intent.putExtra("com.obrovio.cliff2020.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(key, value);
        }
    };


    /**
     * Cache saver event receiver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.obrovio.cliff2020.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                //  Only handling receipt of currently saving filename
                String  filename = intent.getStringExtra("com.obrovio.cliff2020.extra.FILENAME");
                // Results for any other filename are ignored. Clearing savingFilename below lets a
                // later save of the same file start.
                if ((filename != null) && (filename.equals(savingFilename)))
                {
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";

                    //  Load cache for the queued file
                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        //  Start the loader using the saved queued filename
                        startLoader(queuedFilename);
                        // startLoader clears queuedFilename only when it actually starts a loader;
                        // clearing here also covers the case where it skipped because that file
                        // was already loading.
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.obrovio.cliff2020.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                //  Only handling receipt of currently saving filename
                String  filename = intent.getStringExtra("com.obrovio.cliff2020.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename)))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    //  Load cache for the queued filename
                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        //  Start the loader using the saved queued filename
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.obrovio.cliff2020.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                //  Only handling receipt of currently saving filename
                String  filename = intent.getStringExtra("com.obrovio.cliff2020.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename)))
                {
                    broadcastError();
                    savingFilename = "";

                    //  Load cache for the queued filename
                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        //  Start the loader using the saved queued filename
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Cache updater event receiver
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.obrovio.cliff2020.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                //  Only handling receipt of non-empty keys
                String  key = intent.getStringExtra("com.obrovio.cliff2020.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    String  path = intent.getStringExtra("com.obrovio.cliff2020.extra.PATH");

                    //  Execute play intent
                    boolean isAutoplay = intent.getBooleanExtra("com.obrovio.cliff2020.extra.AUTOPLAY", false);
                    if (isAutoplay)
                    {
                        // The autoplay intent fires before the queue bookkeeping. A
                        // CanceledException from a target that is no longer available is ignored
                        // so the bookkeeping still runs.
                        PendingIntent onDownloaded = intent.getParcelableExtra("com.obrovio.cliff2020.extra.AUTOPLAY_INTENT");
                        if (onDownloaded != null)
                        {
                            try
                            {
                                onDownloaded.send();
                            }
                            catch (PendingIntent.CanceledException err)
                            {
                            }
                        }
                    }

                    //  Tracking this file?
                    if (isQueued(key))
                    {
                        //  Remove file from queue
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            // An emptied set is dropped to null. isQueued treats null as empty,
                            // and addPendingDownload recreates the set.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        //  Broadcast download event
                        broadcastDownloaded(key, path);

                        //  Done downloading?
                        activeDownloads--;
                        // Clamped at zero so completion events beyond the number of started
                        // downloads cannot leave the count negative. At zero the cache is saved if
                        // changed and the foreground notification is removed (true).
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else    //  Simply rebroadcast
                        broadcastDownloaded(key, path);
                }
            }
            else if ("com.obrovio.cliff2020.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                //  Only handling receipt of queued keys
                String  key = intent.getStringExtra("com.obrovio.cliff2020.extra.KEY");
                if ((key != null) && (key.length() > 0) &&
                    (isQueued(key)))
                {
                    //  Remove file from queue
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    //  Done downloading?
                    activeDownloads--;
                    // Same completion rule as the SAVED branch: the count is clamped at zero, then
                    // the service saves if changed and leaves the foreground.
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.obrovio.cliff2020.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                //  Only handling receipt of queued keys
                String  key = intent.getStringExtra("com.obrovio.cliff2020.extra.KEY");
                if ((key != null) && (key.length() > 0) && (isQueued(key)))
                {
                    //  Remove file from queue
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    //  Done downloading?
                    activeDownloads--;
                    // Same completion rule: the count is clamped at zero, then the service saves
                    // if changed and leaves the foreground.
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String  action = intent.getAction();

            //  See if this download is for the audio file loaded
            String      audioFilename = intent.getStringExtra("com.obrovio.cliff2020.extra.AUDIO_CACHE_FILENAME");
            // AUDIO_CACHE_FILENAME holds the currentFilename from when the request was made
            // (downloadFile and cancelDownload stamp it), so a download begun before
            // setCurrentFile switched files counts here as another cache's download.
            boolean isCurrentAudioFile = ((audioFilename != null) && audioFilename.equals(currentFilename));

            //  For downloading events, add the key to the cache
            if ("com.obrovio.cliff2020.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                //  Mark the cache as in progress
                String  key = intent.getStringExtra("com.obrovio.cliff2020.extra.FROM_URI");

                //  Bail if not tracking that key
                if ((key != null) && (key.length() > 0) &&
                    (isCurrentAudioFile || cache.isTracked(key)))
                {
                    // Keys that are neither tracked by the current cache nor tied to the current
                    // file are ignored.
                    String filename = intent.getStringExtra("com.obrovio.cliff2020.extra.TO_PATH");
                    cache.setState(key, CacheItem.CacheState.DOWNLOADING);

                    // Recording the key lets isQueued count its later completion, cancel or error
                    // against activeDownloads.
                    addPendingDownload(key);

                    //  Broadcast download event
                    broadcastDownloading(key, filename);
                }
            }

            //  For succesfully downloaded files, mark the key as filed
            //  and execute any pending intent action
            if ("com.obrovio.cliff2020.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                //  Mark the cache as no longer in progress
                String  key = intent.getStringExtra("com.obrovio.cliff2020.extra.FROM_URI");

                //  Bail if not tracking the key
                if ((key != null) && (key.length() > 0) &&
                    (isCurrentAudioFile || cache.isTracked(key)))
                {
                    String filename = intent.getStringExtra("com.obrovio.cliff2020.extra.TO_PATH");
                    cache.setFlag(key, true);
                    cache.setState(key, CacheItem.CacheState.DOWNLOADED);

                    //  Execute play intent
                    boolean isAutoplay = intent.getBooleanExtra("com.obrovio.cliff2020.extra.AUTOPLAY", false);
                    if (isAutoplay)
                    {
                        // Same autoplay handling as the updater receiver: fire if present, and
                        // ignore a cancelled PendingIntent.
                        PendingIntent onDownloaded = intent.getParcelableExtra("com.obrovio.cliff2020.extra.AUTOPLAY_INTENT");
                        if (onDownloaded != null)
                        {
                            try
                            {
                                onDownloaded.send();
                            }
                            catch (PendingIntent.CanceledException err)
                            {
                            }
                        }
                    }

                    //  Done downloading?
                    boolean isDone = (isCurrentAudioFile || isQueued(key));

                    //  Remove file from queued entries
                    if (pendingDownloads != null)
                    {
                        // isDone has to be read before this removal, because once the key leaves
                        // pendingDownloads isQueued returns false and the count below would never
                        // drop.
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    //  Broadcast download notification
                    broadcastDownloaded(key, filename);

                    //  Done downloading?  If so, save cache and drop foreground
                    if (isDone)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                //  Download for another cache?  Have the updater record it
                if (!isCurrentAudioFile)
                {
                    // A download stamped with a different cache file is handed to
                    // AudioCacheUpdater with all the original extras, so that file's cache records
                    // it. Its result comes back through AudioCacheUpdaterReceiver. This runs even
                    // when the key was also handled above.
                    String fromUri = intent.getStringExtra("com.obrovio.cliff2020.extra.FROM_URI");
                    String filename = intent.getStringExtra("com.obrovio.cliff2020.extra.TO_PATH");

                    // All three values must be non-empty, or nothing is forwarded.
                    if ((audioFilename != null) && (!audioFilename.isEmpty()) &&
                        (fromUri != null) && (!fromUri.isEmpty()) &&
                        (filename != null) && (!filename.isEmpty()))
                    {
                        Intent  updater = new Intent("com.obrovio.cliff2020.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            updater.putExtras(intent.getExtras());
                        updater.putExtra("com.obrovio.cliff2020.extra.AUDIO_CACHE_FILENAME", audioFilename);
                        updater.putExtra("com.obrovio.cliff2020.extra.KEY", fromUri);
                        updater.putExtra("com.obrovio.cliff2020.extra.PATH", filename);
                        ContextCompat.startForegroundService(AudioCacheService.this, updater);
                    }
                }
            }

            //  Show file download progress in the status bar if needed
            else if ("com.obrovio.cliff2020.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String  key = intent.getStringExtra("com.obrovio.cliff2020.extra.FROM_URI");

                //  Bail if not tracking that key
                if ((key != null) && (key.length() > 0) &&
                    (isCurrentAudioFile || cache.isTracked(key)))
                {
                    //  Get stated of progress
                    long    progress = intent.getLongExtra("com.obrovio.cliff2020.extra.PROGRESS_BYTES",
                        0);
                    long    total = intent.getLongExtra("com.obrovio.cliff2020.extra.TOTAL_BYTES", 0);

                    String  text = "";
                    String  filename = intent.getStringExtra("com.obrovio.cliff2020.extra.TO_PATH");
                    if (filename != null)
                    {
                        text = filename;
                        // Example: "/files/audio/track.mp3" gives "track.mp3". A backslash is
                        // tried only when there is no slash. A path with neither separator is
                        // shown whole.
                        int     index = filename.lastIndexOf('/');
                        if (index < 0)
                            index = filename.lastIndexOf('\\');
                        if (index >= 0)
                            text = filename.substring(index + 1);
                    }
                    // setProgress takes int, so the byte counts are cast; the bar holds for sizes
                    // up to Integer.MAX_VALUE bytes. It uses the same id as startForeground, so
                    // this replaces the foreground notification.
                    Notification notification = getNotificationBuilder().setContentText(text).
                        setProgress((int)total, (int)progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            //  For cancelled downloads, remove key from the in-progress list
            else if ("com.obrovio.cliff2020.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                //  Mark the cache as canceled
                String  key = intent.getStringExtra("com.obrovio.cliff2020.extra.FROM_URI");

                //  Bail if not tracking that file
                if ((key != null) && (key.length() > 0) &&
                    (isCurrentAudioFile || cache.isTracked(key)))
                {
                    cache.setState(key, CacheItem.CacheState.CANCELLED);

                    //  Done downloading?
                    boolean isDone = (isCurrentAudioFile || isQueued(key));

                    //  Remove file from queue
                    if (pendingDownloads != null)
                    {
                        // Same order as the downloaded branch: isDone is read before the key
                        // leaves the queue, or a finished queued download would not lower the
                        // count.
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    //  Done downloading?
                    if (isDone)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            //  For download errors, remove key from the in-progress list
            else if ("com.obrovio.cliff2020.FileDownloader.broadcast.ERROR".equals(action))
            {
                //  Mark the cache as errored
                String  key = intent.getStringExtra("com.obrovio.cliff2020.extra.FROM_URI");

                //  Bail if not tracking that file
                if ((key != null) && (key.length() > 0) &&
                    (isCurrentAudioFile || cache.isTracked(key)))
                {
                    cache.setState(key, CacheItem.CacheState.ERROR);

                    //  Broadcast error
                    String  message = intent.getStringExtra("com.obrovio.cliff2020.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0))
                        broadcastFileError(key, message);
                    else
                        broadcastError();

                    //  Done downloading?
                    boolean isDone = (isCurrentAudioFile || isQueued(key));

                    //  Remove file from queue
                    if (pendingDownloads != null)
                    {
                        // Same order rule: isDone is captured first, then the key is dropped from
                        // the queue.
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    //  Done downloading?
                    if (isDone)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        //  Construct the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        //  Get the notification APIs
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. The id "audio_cache" must match the one used in
        // getNotificationBuilder. LOW importance keeps download progress silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        //  Construct a default cache
        if ((cache == null) || (cache == AudioCacheMap.DEFAULT))
            cache = new AudioCacheMap(deleteCallback);
        // statusBroadcaster is what updates lastRequestTime. Without it, status changes would not
        // count as unsaved changes for hasPendingChanges.
        cache.statusCallback = statusBroadcaster;

        //  Register for download progress events
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obrovio.cliff2020.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obrovio.cliff2020.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obrovio.cliff2020.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obrovio.cliff2020.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obrovio.cliff2020.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        //  Register for cache saved events
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obrovio.cliff2020.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obrovio.cliff2020.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obrovio.cliff2020.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared at registration so startSaver's duplicate check begins with no save in
                // progress.
                savingFilename = "";
            }
        }

        //  Register for cache loaded events
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obrovio.cliff2020.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obrovio.cliff2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obrovio.cliff2020.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obrovio.cliff2020.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Cleared at registration so startLoader's duplicate check begins with no load in
                // progress.
                loadingFilename = "";
            }
        }

        //  Register for download updater events
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obrovio.cliff2020.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obrovio.cliff2020.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obrovio.cliff2020.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }


    @Override
    public void onDestroy()
    {
        //  Remove completion receiver
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        //  Remove save completion receiver
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        //  Remove load completion receiver
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        //  Remove updater completion receiver
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        //  Remove listeners from cache
        if (cache != null)
        {
            // The cache can stay in the static cachesByKey registry after this service is gone, so
            // its callbacks into this instance are detached.
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        //  Start up of audio cache
        if (action.equals("com.obrovio.cliff2020.AudioCache.action.START"))
        {
            //  Nothing to do
        }

        //  Asynchronously save cache to file
        else if (action.equals("com.obrovio.cliff2020.AudioCache.action.SAVE_CACHE"))
        {
            //  Get filename based on what's in the intent
            String filename = intent.getStringExtra("com.obrovio.cliff2020.extra.FILENAME");

            //  If no filename and audio cache filename is available, use that
            if (((filename == null) || (filename.length() == 0)) &&
                (currentFilename != null) && (currentFilename.length() > 0))
            {
                // With no filename the current file is used. If both are empty, startSaver ignores
                // the request.
                filename = currentFilename;
            }

            //  Process if not saving only-if-changed or has changes
            boolean onlyIfChanged = intent.getBooleanExtra("com.obrovio.cliff2020.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, so a plain request always saves, unless a save of
            // that same file is already running.
            if ((!onlyIfChanged) || hasPendingChanges())
                saveCache(filename);
        }

        //  Asynchronously load a cached file
        else if (action.equals("com.obrovio.cliff2020.AudioCache.action.LOAD_CACHE"))
        {
            //  Get filename based on what's in the intent
            String filename = intent.getStringExtra("com.obrovio.cliff2020.extra.FILENAME");

            //  If no filename and audio cache filename is available, use that
            if (((filename == null) || (filename.length() == 0)) &&
                (currentFilename != null) && (currentFilename.length() > 0))
            {
                // With no filename the current file is used. If both are empty, startLoader
                // ignores the request.
                filename = currentFilename;
            }

            //  Start loader
            startLoader(filename);
        }

        //  Set the state of a cache item
        else if (action.equals("com.obrovio.cliff2020.AudioCache.action.SET_ITEM"))
        {
            //  Nothing to do
        }

        //  Download file
        else if (action.equals("com.obrovio.cliff2020.AudioCache.action.DOWNLOAD"))
        {
            //  Get and verify from uri
            String  url = intent.getStringExtra("com.obrovio.cliff2020.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.obrovio.cliff2020.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.obrovio.cliff2020.extra.AUTOPLAY", false);
            PendingIntent   onDownloaded = intent.getParcelableExtra("com.obrovio.cliff2020.extra.AUTOPLAY_INTENT");
            downloadFile(url, overwrite, autoplay, onDownloaded);
        }

        //  Delete file
        else if (action.equals("com.obrovio.cliff2020.AudioCache.action.DELETE"))
        {
            String  from = intent.getStringExtra("com.obrovio.cliff2020.extra.FROM_URI");
            deleteCachedFile(from);
        }

        // START_NOT_STICKY keeps the system from re-running onStartCommand with a null intent
        // after the process is killed.
        return(START_NOT_STICKY);
    }


    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }


    /**
     * Called when unbinding
     *
     * @param   intent      Unbound intent
     *
     * @return  true causes onRebind() to be called when clients bind again
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return(true);
    }


    final boolean isQueued(String key)
    {
        // Safe for a null set or a null key; both give false.
        return((pendingDownloads != null) && (key != null) && pendingDownloads.contains(key));
    }


    private void addPendingDownload(String key)
    {
        //  Create download queue
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }


    /**
     * Get or construct the notification builder
     *
     * @return  NotificationBuider instance
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        //  Create the builder
        if (notificationBuilder == null)
        {
            // Built once and reused so progress updates change one notification. setOnlyAlertOnce
            // keeps repeated updates from alerting again.
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return(notificationBuilder);
    }


    /**
     * Requests a file be downloaded
     */
    public final boolean download(String url)
    {
        return(downloadFile(url, false, false, null));
    }


    /**
     * Requests a file be downloaded
     */
    public final boolean downloadFile(final String from, boolean overwrite, final boolean autoplay,
        final PendingIntent onDownloaded)
    {
        //  Already queued?
        if (isQueued(from))
            return(true);

        if ((cache != null) && (from != null) && (from.length() > 0))
        {
            //  Present in cache already and the file exists?  If so, bail
            if (!overwrite && cache.isCached(from))
            {
                String  filename = cache.getFilePath(from);
                // A map entry alone is not enough; the file must still exist on disk, or it is
                // downloaded again.
                if (new File(filename).exists())
                {
                    // A cached file is set to READY and announced as ALREADY_IN_CACHE instead of
                    // starting a download.
                    cache.setState(from, CacheItem.CacheState.READY);
                    Intent  intent = new Intent();
                    intent.setAction("com.obrovio.cliff2020.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.obrovio.cliff2020.extra.FROM_URI", from);
                    intent.putExtra("com.obrovio.cliff2020.extra.TO_PATH", filename);
                    broadcastManager.sendBroadcast(intent);
                    return(true);
                }
            }

            if (NetworkState.isAvailable())
            {
                //  Prepare to track downloading
                cache.setState(from, CacheItem.CacheState.QUEUED);
                File    path = new File(cache.getDirectory());
                // The mkdirs result is not checked; it is false when the directory already exists.
                path.mkdirs();

                final String key = from;
                String  filepath = cache.createFilePath(key);
                // The target path is stored in the cache before starting, so getFilePath and later
                // events resolve the same file.
                cache.setFilePath(key, filepath);
                Intent  intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.obrovio.cliff2020.extra.FROM_URI", from);
                intent.putExtra("com.obrovio.cliff2020.extra.TO_PATH", cache.getFilePath(from));
                intent.putExtra("com.obrovio.cliff2020.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.obrovio.cliff2020.extra.AUTOPLAY", autoplay);
                // Stamps the current file so FileDownloaderReceiver can tell whether the result
                // belongs to the cache that was in use at request time.
                intent.putExtra("com.obrovio.cliff2020.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.obrovio.cliff2020.extra.TIMESTAMP", System.currentTimeMillis());
                if (onDownloaded != null)
                    intent.putExtra("com.obrovio.cliff2020.extra.AUTOPLAY_INTENT", onDownloaded);
                intent.putExtra("com.obrovio.cliff2020.extra.OVERWRITE", false);
                ArrayList<String>   mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.obrovio.cliff2020.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                //  Prepare the notification
                Notification    notification = getNotificationBuilder().setContentText("").build();
                // An already-queued key returned above, so a repeated request does not raise the
                // count twice. The count rises and the foreground notification is shown. The
                // receivers lower the count on each finished download and drop the notification at
                // zero.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addPendingDownload(key);
                return(true);
            }
        }

        // false means there is no cache, the url is null or empty, or no network is available.
        return(false);
    }


    /**
     * Requests a file be canceled
     */
    public final void cancelDownload(String from)
    {
        //  Cancel the download
        if ((cache != null) && (from != null) && (from.length() > 0))
        {
            //  Get the state.  If queued or downloading, cancel
            CacheItem.CacheState    state = cache.getState(from);
            // Only QUEUED or DOWNLOADING items can be cancelled. The outcome arrives as a
            // FileDownloader CANCELLED broadcast handled by FileDownloaderReceiver.
            if ((state == CacheItem.CacheState.QUEUED) ||
                (state == CacheItem.CacheState.DOWNLOADING))
            {
                Intent  intent = new Intent("com.obrovio.cliff2020.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.obrovio.cliff2020.extra.FROM_URI", from);
                intent.putExtra("com.obrovio.cliff2020.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.obrovio.cliff2020.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }


    /**
     * Requests a file be deleted
     */
    public final boolean deleteCachedFile(final String from)
    {
        //  Begin asynchronous attempt to delete a file
        boolean success = ((cache != null) && (from != null) && (from.length() > 0) &&
            NetworkState.isAvailable() && cache.isCached(from));
        // success only means the checks passed. The deletion itself runs asynchronously and is
        // reported by a DELETED or ERROR broadcast.
        if (success)
        {
            final String    path = cache.getFilePath(from);

            //  Any filename?
            if ((path != null) && (path.length() > 0))
            {
                if (new File(path).exists())
                {
                    //  Start an asynchronous task to delete it
                    new FileDeleteTask(new FileDeleteTask.DeleteListener()
                    {
                        @Override
                        public void onComplete(boolean success)
                        {
                            //  Notify the receipient about the reuslt
                            if (success)
                            {
                                //  Remove the path from the cache now it is deleted
                                cache.setFlag(from, false);
                                // After a successful delete the flag is cleared and the state is
                                // returned to READY before announcing it.
                                cache.setState(from, CacheItem.CacheState.READY);
                                broadcastDeleted(from, path);
                            }
                            else
                                broadcastFileError(from, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                }
                else    //  File doesn't exist
                {
                    //  Remove the path from the cache now
                    cache.setFlag(from, false);
                    // A file already gone from disk is cleared from the entry at once, with no
                    // broadcast.
                    cache.setState(from, CacheItem.CacheState.READY);
                }
            }
        }

        return(success);
    }


    /**
     * Broadcasts delete file ends
     *
     * @param   key     Key of file that was deleted
     * @param   path    Path of file that was deleted
     */
    final void broadcastDeleted(String key, String path)
    {
        Intent  intent = new Intent();
        intent.setAction("com.obrovio.cliff2020.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrovio.cliff2020.extra.FROM_URI", key);
        intent.putExtra("com.obrovio.cliff2020.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Broadcasts an error occurred and we cannot associate it with a filename
     */
    final void broadcastError()
    {
        Intent  intent = new Intent();
        intent.setAction("com.obrovio.cliff2020.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks an error that is not tied to any file.
        intent.putExtra("com.obrovio.cliff2020.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Broadcasts an audio file has been downloaded
     */
    final void broadcastDownloaded(String from, String to)
    {
        Intent  intent = new Intent();
        intent.setAction("com.obrovio.cliff2020.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrovio.cliff2020.extra.FROM_URI", from);
        intent.putExtra("com.obrovio.cliff2020.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Broadcasts an audio file is being downloaded
     */
    final void broadcastDownloading(String from, String to)
    {
        Intent  intent = new Intent();
        intent.setAction("com.obrovio.cliff2020.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrovio.cliff2020.extra.FROM_URI", from);
        intent.putExtra("com.obrovio.cliff2020.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Asynchronously preload an audio file into the cache
     *
     * @param   filename    Audio file to preload
     */
    public final void preloadCache(String filename)
    {
        // filename must not be null; an empty name does nothing.
        if (filename.length() > 0)
        {
            //  See if the file has not already been found
            boolean notFound = false;
            // Files once marked by markNotFound are skipped. Preloading the file already current
            // is skipped too.
            SharedPreferences   prefs = getSharedPreferences("AudioCacheService",
                MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + filename, false);

            //  Trying to prefetch the file already being used?
            if ((!notFound) && (!filename.equals(currentFilename)))
            {
                //  Start a loader task to load the file
                Intent  intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.obrovio.cliff2020.extra.FILENAME", filename);
                // MERGE_AND_DELETE makes the loader receiver merge the result into the current
                // cache and delete the file, instead of switching to it.
                intent.putExtra("com.obrovio.cliff2020.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }


    /**
     * Returns true if a given file is being tracked
     *
     * @param   key     Key of file to check
     *
     * @return  true if tracking
     */
    public final boolean isTracked(String key)
    {
        boolean     tracked = false;

        if (cache != null)
            tracked = cache.isTracked(key);

        return(tracked);
    }


    /**
     * Returns true if a given file is in the cache
     *
     * @param   key     Key of file to check
     *
     * @return  true if path associated with the file
     */
    public final boolean isCached(String key)
    {
        boolean     cached = false;

        if (cache != null)
            cached = cache.isCached(key);

        return(cached);
    }


    /**
     * Gets the file path for a key
     *
     * @param   key     FIle to get path for
     *
     * @return  File path or empty
     */
    public final String getFilePath(String key)
    {
        String  path = "";

        if (cache != null)
            path = cache.getFilePath(key);

        return(path);
    }


    /**
     * Sets the filename of the current cache
     */
    public final void setCurrentFile(String filename)
    {
        // filename must not be null; an empty name does nothing.
        if (filename.length() > 0)
        {
            if (cache != null)
            {
                //  Already the current file?
                if (filename.equals(currentFilename))
                    return;

                //  No current file?  Switch, merging the current cache
                if ((currentFilename == null) || (currentFilename.length() <= 0))
                {
                    // With no current file the in-memory entries belong to no file, so they are
                    // merged into the cache for the new file instead of being saved.
                    switchCache(filename, true);
                    return;
                }

                //  Save the old cache
                registerCache(currentFilename, cache);
                // This must run before switchCache below, which reassigns the cache field that
                // saveCache hands to the saver; swapping them would save the new file's cache
                // under the old filename. The old cache is registered first so it can be found by
                // its filename.
                saveCache(currentFilename);
            }

            switchCache(filename, false);
        }
    }


    /**
     * Retrieves all or specific item details
     *
     * @param       key     Audio file to get item for
     *
     * @return  CacheItem copy of the item
     */
    public final CacheItem getItem(String key)
    {
        CacheItem   item;

        if (cache != null)
            item = cache.getItem(key);
        else
            item = CacheItem.empty();

        return(item);
    }


    /**
     * Sets or clears a flag for a cached item
     *
     * @param   key     URI
     * @param   set     Whether the item is set
     */
    public final void setItemFlag(String key, boolean set)
    {
        if (cache != null)
            cache.setFlag(key, set);
    }


    /**
     * Sets a state for a cached item
     *
     * @param   key     URI
     * @param   state   Cache state
     */
    public final void setItemState(String key, CacheItem.CacheState state)
    {
        if (cache != null)
            cache.setState(key, state);
    }


    /**
     * Sets the saved playback position for a cached item
     *
     * @param   key         URI
     * @param   position    Playback position
     */
    public final void setPosition(String key, int position)
    {
        if (cache != null)
            cache.setPosition(key, position);
    }


    /**
     * Switch cache to filename or a general cache
     *
     * @param   filename        Name of file to switch cache to
     * @param   mergeOldCache   Whether to merge an existing cache with newly fetched one
     */
    private void switchCache(String filename, boolean mergeOldCache)
    {
        //  Attempt to fetch a registered cache or use the old one
        AudioCacheMap cacheNew = getCache(filename);
        // An unregistered file gets a fresh cache, which starts with the old entries when merging,
        // and is registered and filled from disk in the background. The loader's LOADED result
        // later calls switchCache again with merging.
        if (cacheNew == null)
        {
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(deleteCallback);
            cache.statusCallback = statusBroadcaster;
            if (mergeOldCache && (previous != null))
                cache.merge(previous);

            //  We're registering cache instances with a name
            registerCache(filename, cache);

            //  Attempt to load any exiting cache files if available
            startLoader(filename);
        }
        else    //  Use the registered cache
        {
            //  Update new cache
            cacheNew.deleteCallback = deleteCallback;
            // Callbacks are re-attached because a registered cache may have had them cleared by an
            // earlier onDestroy.
            cacheNew.statusCallback = statusBroadcaster;

            //  Merge old cache entries into new cache?
            if (mergeOldCache && (cache != null) && (cacheNew != cache))
                cacheNew.merge(cache);
            cache = cacheNew;
        }

        //  Remember the file switched to
        currentFilename = filename;
    }


    /**
     * Indicates there are changes to the data since the last save request
     *
     * @return  true if there are changed since the last request
     */
    private boolean hasPendingChanges()
    {
        // Both times start at 0, so this is false until some activity. Example: last confirmed
        // save started at 5000 ms and a status change at 7000 ms gives true; a save started at
        // 8000 ms makes it false again, once confirmed, until the next change.
        return(lastRequestTime > lastSaveTime);
    }


    /**
     * Set a flag that the filename was not found
     *
     * @param   context     Parent context
     * @param   filename    Name of file not found
     */
    private static void markNotFound(Context context, String filename)
    {
        //  Indicate the file wasn't found
        if ((filename != null) && (filename.length() > 0))
        {
            SharedPreferences   prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor    editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes in the background, but the flag is visible to getBoolean at
                    // once.
                    editor.apply();
                }
            }
        }
    }


    /**
     * Cache load event receiver
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.obrovio.cliff2020.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                //  Only handling receipt of current loading filenames
                String  filename = intent.getStringExtra("com.obrovio.cliff2020.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0))
                {
                    //
                    //  Merge and delete?
                    //
                    if (intent.getBooleanExtra("com.obrovio.cliff2020.extra.MERGE_AND_DELETE", false))
                    {
                        //  Merge old cache into the new one if it's loaded
                        //  and we aren't handling it now
                        boolean handled = false;
                        if ((filename != null) && (filename.length() > 0) &&
                            (!filename.equals(currentFilename)))
                        {
                            //  See if a cache is associated with the filename
                            AudioCacheMap   cacheNew = getCache(filename);
                            // Only a cache already registered under filename can be merged. When
                            // there is none, nothing changes and no LOADED is broadcast.
                            if (cacheNew != null)
                            {
                                //  Update new cache which may have is the current registered cache
                                if (cacheNew != null)
                                {
                                    //  Update callbacks
                                    cacheNew.deleteCallback = deleteCallback;
                                    // The current cache's entries are merged into the loaded one.
                                    // That cache then replaces the current one and is registered
                                    // under currentFilename.
                                    cacheNew.statusCallback = statusBroadcaster;

                                    //  Merge old cache entries into new cache?
                                    if ((cache != null) && (cacheNew != cache))
                                        cacheNew.merge(cache);

                                    //  Switch the cache used
                                    cache = cacheNew;

                                    //  Register it under the current filename
                                    registerCache(currentFilename, cache);
                                }

                                //  Delete the disk file
                                File    file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The file's data now lives in the current cache, so
                                // the file is deleted and marked not found, which makes
                                // preloadCache skip it later.
                                String  path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    //  Start an asynchronous task to delete it
                                    new FileDeleteTask(new FileDeleteTask.DeleteListener()
                                    {
                                        @Override
                                        public void onComplete(boolean success)
                                        {
                                            //  Nothing to do once deleted
                                        }
                                    }).execute(path);
                                }

                                //  Flag this entry as not found
                                markNotFound(AudioCacheService.this, filename);
                                // The registry entry for the merged file is dropped, since its
                                // data is now held under currentFilename.
                                if (cachesByKey != null)
                                    cachesByKey.remove(filename);
                                handled = true;
                            }
                        }

                        //  Note the last activity timestamp and broadcast
                        //  of the cache loaded notification
                        if (handled)
                        {
                            // Setting lastRequestTime makes hasPendingChanges true, so the merged
                            // cache is written at the next save-if-changed.
                            lastRequestTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        // Returns here so a merge-and-delete load never reaches the plain switch
                        // below.
                        return;
                    }

                    //  Here if not merging and deleting, just loading
                    if (filename.equals(currentFilename))
                    {
                        // Loads for a file that is no longer current are ignored. switchCache
                        // picks up the cache registered for filename and merges in the entries
                        // already held in memory.
                        switchCache(filename, true);

                        //  Does the file match the queued one?  If so, clear it
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";

                        //  Note the last activity timestamp and broadcast
                        //  of the cache loaded notification
                        lastRequestTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        //  Remove the loading filename
                        loadingFilename = "";
                    }
                }
                return;
            }

            //
            //  For cancels, only handle currently loading filenames
            //
            if ("com.obrovio.cliff2020.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                //  Only handling receipt of current loading filenames
                String  filename = intent.getStringExtra("com.obrovio.cliff2020.extra.FILENAME");
                // Only the file currently loading is reported as cancelled. Clearing
                // loadingFilename lets startLoader run for it again.
                if ((filename != null) && (filename.equals(loadingFilename)))
                {
                    broadcastCancelled(filename);

                    //  Remove the loading filename
                    loadingFilename = "";
                }
                return;
            }

            //
            //  Merge and delete?  Just save that this file couldn't be found
            //
            if ("com.obrovio.cliff2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                //  Only handling receipt of current loading filenames
                String  filename = intent.getStringExtra("com.obrovio.cliff2020.extra.FILENAME");

                //  Merge and delete?  Note the file wasn't found
                if (intent.getBooleanExtra("com.obrovio.cliff2020.extra.MERGE_AND_DELETE", false))
                {
                    // A preload miss is only recorded; no error is broadcast.
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                //  Here if not merging and deleting, just loading
                if ((filename != null) && (filename.equals(loadingFilename)))
                {
                    broadcastError();

                    //  Remove the loading filename
                    loadingFilename = "";
                }
                return;
            }

            //
            //  Here for intent loads that are errors
            //
            if ("com.obrovio.cliff2020.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                //  Get the filename
                String  filename = intent.getStringExtra("com.obrovio.cliff2020.extra.FILENAME");

                //  Merging and deleting?  Nothing to report
                if (intent.getBooleanExtra("com.obrovio.cliff2020.extra.MERGE_AND_DELETE", false))
                    return;

                //  Only handling receipt of current loading filenames
                if ((filename != null) && (filename.equals(loadingFilename)))
                {
                    broadcastError();

                    //  Remove the loading filename
                    loadingFilename = "";
                }
            }
        }
    }
}
