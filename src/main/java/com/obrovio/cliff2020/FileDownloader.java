/*
 * Downloads are started and cancelled by intents to onStartCommand, which runs on the main thread.
 * A request creates a Download, records it in downloads under its FROM_URI and queues it on a
 * single worker thread, so downloads run one after another in arrival order. The worker reports
 * each step with local broadcasts, then drops its entry and posts stopIfIdle back to the main
 * thread. A CANCEL intent only sets the cancelled flag, which the worker checks before connecting
 * and after every buffer read. The service stops itself once no recorded download remains.
 */
package com.obrovio.cliff2020;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service that downloads FROM_URI to TO_PATH over HTTP, one download at a time, and reports by
 * local broadcast. Every broadcast echoes FROM_URI and AUDIO_CACHE_FILENAME. The CANCEL action
 * stops the download of its FROM_URI; a partial file is deleted.
 */
public class FileDownloader extends Service
{
    /**
     * Prefix of every extra name, in requests and in broadcasts alike.
     */
    private static final String EXTRA = "com.obrovio.cliff2020.extra.";

    /**
     * One worker thread, so a second request waits until the first download has ended.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Downloads started and not yet finished, keyed on FROM_URI
     */
    private final ConcurrentHashMap<String, Download> downloads = new ConcurrentHashMap<>();
    /**
     * Used to run stopIfIdle on the main thread after a worker finishes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());


    @Override
    public IBinder onBind(Intent intent)
    {
        return(null);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String  from = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.obrovio.cliff2020.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // A cancel for a URI with no recorded download changes nothing, but it may stop a
            // service that this very intent started.
            Download    download = (from != null) ? downloads.get(from) : null;
            if (download != null)
                download.cancelled = true;
            else
                stopIfIdle();
        }
        else if (from != null)
        {
            final Download  download = new Download(intent);
            // A second request for the same FROM_URI replaces the map entry, but both downloads
            // still run.
            downloads.put(from, download);
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    download.run();
                    // The two-argument remove deletes the entry only if it is still this Download,
                    // so a later request for the same URI stays recorded.
                    downloads.remove(download.from, download);
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            stopIfIdle();
                        }
                    });
                }
            });
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted and queued
        // downloads are lost.
        return(START_NOT_STICKY);
    }


    /**
     * Stops the service when no download is left. Downloads are added on the main thread, where
     * this runs too, so none can arrive in between.
     */
    private void stopIfIdle()
    {
        if (downloads.isEmpty())
            stopSelf();
    }


    @Override
    public void onDestroy()
    {
        // Drops queued downloads that have not started and interrupts the worker.
        executor.shutdownNow();
        super.onDestroy();
    }


    /**
     * One download with the extras of its request
     */
    final class Download
    {
        final Intent    request;
        final String    from;
        final String    to;
        /**
         * Written on the main thread by a CANCEL and read on the worker, hence volatile.
         */
        volatile boolean cancelled;

        Download(Intent request)
        {
            this.request = request;
            from = request.getStringExtra(EXTRA + "FROM_URI");
            to = request.getStringExtra(EXTRA + "TO_PATH");
        }

        void run()
        {
            File    file = new File(to);
            try
            {
                // A cancel that arrived while this download was still queued ends it before any
                // connection is made.
                if (cancelled)
                {
                    broadcast("CANCELLED");
                    return;
                }
                HttpURLConnection connection = (HttpURLConnection)new URL(from).openConnection();
                try
                {
                    String  accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                    if (accept != null)
                        connection.setRequestProperty("Accept", accept);
                    // Any status but 200, other 2xx codes included, is reported as ERROR before
                    // any file is opened.
                    int     code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK)
                    {
                        error("HTTP " + code + " " + connection.getResponseMessage());
                        return;
                    }
                    String  type = connection.getContentType();
                    ArrayList<String> refused = request.getStringArrayListExtra(
                        EXTRA + "UNACCEPTABLE_MIME_TYPES");
                    if ((type != null) && (refused != null))
                    {
                        // The type may carry parameters, as in "text/html; charset=utf-8"
                        String  mime = type.split(";")[0].trim();
                        for (String unacceptable : refused)
                        {
                            // Compared ignoring case, so a refused "audio/mpeg" also matches
                            // "Audio/MPEG; charset=x".
                            if (unacceptable.equalsIgnoreCase(mime))
                            {
                                error("Unacceptable content type " + type);
                                return;
                            }
                        }
                    }

                    Intent  downloading = broadcastIntent("DOWNLOADING");
                    downloading.putExtra(EXTRA + "TO_PATH", to);
                    send(downloading);

                    // This is -1 when the server sends no length, and it is passed on unchanged as
                    // TOTAL_BYTES.
                    long    total = connection.getContentLength();
                    long    bytes = 0;
                    // Starting at 0 means the first chunk always reports progress, since its time
                    // is far more than 500 ms after the epoch.
                    long    lastProgress = 0;
                    byte[]  buffer = new byte[8192];
                    InputStream     in = connection.getInputStream();
                    OutputStream    out = new FileOutputStream(file);
                    try
                    {
                        for (int count; (count = in.read(buffer)) >= 0; )
                        {
                            // Checked before writing, so a cancel stops the copy within one buffer
                            // read; the partial file is removed below.
                            if (cancelled)
                                break;
                            out.write(buffer, 0, count);
                            bytes += count;
                            // At most two progress reports a second
                            long    now = System.currentTimeMillis();
                            if (now - lastProgress >= 500)
                            {
                                lastProgress = now;
                                Intent  progress = broadcastIntent("PROGRESS");
                                progress.putExtra(EXTRA + "TO_PATH", to);
                                progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                                progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                                send(progress);
                            }
                        }
                    }
                    finally
                    {
                        // Both streams are closed even after a failed read or write, and before
                        // the outer finally drops the connection.
                        out.close();
                        in.close();
                    }
                }
                finally
                {
                    connection.disconnect();
                }

                // Checked only after the streams and connection are closed, so the partial file
                // can be deleted.
                if (cancelled)
                {
                    file.delete();
                    broadcast("CANCELLED");
                    return;
                }
                Intent  downloaded = broadcastIntent("DOWNLOADED");
                downloaded.putExtra(EXTRA + "TO_PATH", to);
                // AUTOPLAY defaults to false, and AUTOPLAY_INTENT is null when the request had
                // none; both are passed through for the receiver.
                downloaded.putExtra(EXTRA + "AUTOPLAY",
                    request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
                downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT",
                    (PendingIntent)request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
                send(downloaded);
            }
            catch (IOException err)
            {
                // Any IOException, from opening the connection onward, deletes the file at TO_PATH
                // before ERROR is reported with the exception text.
                file.delete();
                error(err.toString());
            }
        }

        private void error(String message)
        {
            Intent  intent = broadcastIntent("ERROR");
            intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
            send(intent);
        }

        private void broadcast(String name)
        {
            send(broadcastIntent(name));
        }

        private Intent broadcastIntent(String name)
        {
            // The action is the common prefix plus the event name, for example the prefix followed
            // by PROGRESS.
            Intent  intent = new Intent("com.obrovio.cliff2020.FileDownloader.broadcast." + name);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA + "FROM_URI", from);
            intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME",
                request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
            return(intent);
        }

        private void send(Intent intent)
        {
            // LocalBroadcastManager delivers only inside this process and runs receivers on the
            // main thread.
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }
    }
}
