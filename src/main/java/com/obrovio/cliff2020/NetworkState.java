/*
 * Static checks that query Android's connectivity service and storage state afresh on every call.
 * Nothing is cached, so each answer reflects the moment it is asked.
 */
package com.obrovio.cliff2020;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether downloading and keeping cached files is possible now. The checks use the application
 * context, so they hold only once AndromoApplication.onCreate has run.
 */
public class NetworkState
{
    /**
     * Whether a network connection is up
     *
     * @return  true if connected
     */
    public static boolean isAvailable()
    {
        // getActiveNetworkInfo is null when there is no default network, and that counts as
        // unavailable.
        NetworkInfo info = getConnectivity().getActiveNetworkInfo();
        return((info != null) && info.isConnected());
    }


    /**
     * Whether a queued download may start now: a connection is up and is not metered
     *
     * @return  true if downloading is allowed
     */
    public static boolean isDownloadAllowed()
    {
        // A metered connection, typically mobile data, blocks downloads even while connected.
        return(isAvailable() && !getConnectivity().isActiveNetworkMetered());
    }


    /**
     * Whether the storage that holds the cached files can be read, so a downloaded file may stay
     * flagged as cached
     *
     * @return  true if the external storage is mounted
     */
    public static boolean isStorageAvailable()
    {
        String  state = Environment.getExternalStorageState();
        // A read-only mount is enough, since cached files only need to be read.
        return(Environment.MEDIA_MOUNTED.equals(state) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }


    private static ConnectivityManager getConnectivity()
    {
        return((ConnectivityManager)AndromoApplication.getAppContext().getSystemService(
            Context.CONNECTIVITY_SERVICE));
    }
}
