/*
 * Loads a saved audio cache file on the IntentService worker thread. load reads the file into a
 * fresh map, the map is registered with AudioCacheService, and exactly one local broadcast reports
 * the outcome through its action suffix. AudioCacheUpdater also calls load directly.
 */
package com.obrovio.cliff2020;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that reads the private file FILENAME into a new cache and registers it with
 * AudioCacheService under FILENAME before broadcasting LOADED; FILE_NOT_FOUND or ERROR otherwise.
 * Each broadcast carries FILENAME and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        String  filename = intent.getStringExtra("com.obrovio.cliff2020.extra.FILENAME");
        String  result;
        try
        {
            // registerCache runs only if load returns, so a failed read registers nothing.
            AudioCacheService.registerCache(filename, load(this, filename));
            result = "LOADED";
        }
        catch (FileNotFoundException err)
        {
            // This catch must come before the IOException one, since FileNotFoundException extends
            // IOException.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException err)
        {
            result = "ERROR";
        }

        Intent  broadcast = new Intent("com.obrovio.cliff2020.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.obrovio.cliff2020.extra.FILENAME", filename);
        // Passed through unchanged and defaulting to false; this service never acts on it.
        broadcast.putExtra("com.obrovio.cliff2020.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.obrovio.cliff2020.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }


    /**
     * Reads a cache from a private file
     */
    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        AudioCacheMap   cache = new AudioCacheMap(null);
        // openFileInput throws FileNotFoundException when the private file does not exist, which
        // onHandleIntent reports as FILE_NOT_FOUND.
        DataInputStream in = new DataInputStream(context.openFileInput(filename));
        try
        {
            cache.read(in);
        }
        finally
        {
            in.close();
        }
        return(cache);
    }
}
