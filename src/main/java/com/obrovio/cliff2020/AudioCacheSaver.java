/*
 * Writes a registered audio cache back to its private file on the IntentService worker thread and
 * reports the outcome with one local broadcast. onStartCommand enters the foreground on every
 * start before queuing the intent. save is shared with AudioCacheUpdater.
 */
package com.obrovio.cliff2020;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Service that writes the cache registered under FILENAME to that file in the app's private files
 * and broadcasts SAVED or ERROR with FILENAME. AudioCacheService starts it with
 * startForegroundService, so it enters the foreground as soon as it is started.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs before super queues the intent, so the service is in the foreground before
        // onHandleIntent starts. The notification uses the audio_cache channel.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this,
            "audio_cache").setContentTitle(getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        return(super.onStartCommand(intent, flags, startId));
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        String  filename = intent.getStringExtra("com.obrovio.cliff2020.extra.FILENAME");
        // Starts as ERROR, so both an unregistered name and a failed write report ERROR.
        String  result = "ERROR";
        AudioCacheMap   cache = AudioCacheService.getCache(filename);
        if (cache != null)
        {
            try
            {
                save(this, filename, cache);
                result = "SAVED";
            }
            catch (IOException err)
            {
            }
        }

        Intent  broadcast = new Intent("com.obrovio.cliff2020.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.obrovio.cliff2020.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }


    /**
     * Writes a cache to a private file
     */
    static void save(Context context, String filename, AudioCacheMap cache) throws IOException
    {
        DataOutputStream    out = new DataOutputStream(context.openFileOutput(filename,
            MODE_PRIVATE));
        try
        {
            cache.write(out);
        }
        finally
        {
            // Closing in finally releases the file even when write throws.
            out.close();
        }
    }
}
