/*
 * Handles one intent at a time on the IntentService worker thread. The broadcast is built as ERROR
 * up front and switched to SAVED only after the save returns, so every outcome sends exactly one
 * broadcast. The cache lookup, the three setters and the write run in that order, so the saved
 * file includes the new record.
 */
package com.obrovio.cliff2020;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that records a finished download (PATH, the cached flag and DOWNLOADED for KEY) in the
 * cache file AUDIO_CACHE_FILENAME, which is not the current one, and saves that file. The cache
 * registered under that name is updated when there is one, else the file's. It broadcasts SAVED
 * with KEY, PATH and the AUTOPLAY extras of the download, or ERROR with KEY. AudioCacheService
 * starts it with startForegroundService, so it enters the foreground as soon as it is started.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Called before super.onStartCommand queues the intent, so the foreground notification is
        // up before any work begins.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this,
            "audio_cache").setContentTitle(getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        return(super.onStartCommand(intent, flags, startId));
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        String  filename = intent.getStringExtra("com.obrovio.cliff2020.extra.AUDIO_CACHE_FILENAME");
        String  key = intent.getStringExtra("com.obrovio.cliff2020.extra.KEY");
        String  path = intent.getStringExtra("com.obrovio.cliff2020.extra.PATH");
        Intent  broadcast = new Intent("com.obrovio.cliff2020.AudioCacheUpdater.broadcast.ERROR");
        try
        {
            AudioCacheMap   cache = AudioCacheService.getCache(filename);
            if (cache == null)
            {
                try
                {
                    cache = AudioCacheLoader.load(this, filename);
                }
                catch (FileNotFoundException err)
                {
                    // A missing file starts an empty map, so the first download for a file name
                    // creates that file.
                    cache = new AudioCacheMap(null);
                }
            }
            // Each setter creates the record on first use, so a key not seen before gets a new
            // record.
            cache.setFilePath(key, path);
            cache.setFlag(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, cache);

            // Reached only when save returned; an IOException skips straight to sending the ERROR
            // action.
            broadcast.setAction("com.obrovio.cliff2020.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.obrovio.cliff2020.extra.PATH", path);
            broadcast.putExtra("com.obrovio.cliff2020.extra.AUTOPLAY",
                intent.getBooleanExtra("com.obrovio.cliff2020.extra.AUTOPLAY", false));
            // Forwarded as given, and null when the request carried no AUTOPLAY_INTENT.
            broadcast.putExtra("com.obrovio.cliff2020.extra.AUTOPLAY_INTENT",
                (PendingIntent)intent.getParcelableExtra("com.obrovio.cliff2020.extra.AUTOPLAY_INTENT"));
        }
        catch (IOException err)
        {
        }

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY is added on both outcomes, so receivers can match the result to its download.
        broadcast.putExtra("com.obrovio.cliff2020.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
