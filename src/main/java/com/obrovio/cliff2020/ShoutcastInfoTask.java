/*
 * Fetches a stream server's statistics page in doInBackground and hands the outcome back in
 * onPostExecute. The stream's host and port are kept and the path becomes /7.html; up to 8 KB of
 * the body is read and parsed into ListenerStats. The fields uri and errorCode carry the requested
 * uri and the kind of failure from the background step to onPostExecute. On failure, onPostExecute
 * calls onError first and then onResult with null.
 */
package com.obrovio.cliff2020;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its listener statistics: the page /7.html at the stream's host
 * and port, whose body is one line "current listeners, stream status (1 = online), peak
 * listeners, max listeners, unique listeners, bitrate, song title" inside HTML tags.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ListenerStats> {
    /**
     * Receives the outcome on the UI thread.
     */
    public interface ResultListener {
        /**
         * @param stats the statistics, or null once onError has been called
         */
        void onResult(ListenerStats stats);

        /**
         * The statistics could not be had.
         *
         * @param html the stream uri that was asked about
         * @param code -1: the server answered with an error page; -3: its page is not in the 7.html
         *             form; -2: no page came (connection or read error)
         */
        default void onError(String html, int code) {
        }
    }

    /** Enough for the one line of statistics; a server that sends the stream instead is not read on. */
    private static final int MAX_PAGE_BYTES = 8192;

    private final ResultListener listener;
    private String uri;
    /**
     * Every path in doInBackground that returns null sets this first, so onPostExecute reports the
     * code of the current request.
     */
    private int errorCode;

    public ShoutcastInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... uris) {
        uri = uris[0];
        try {
            URL stream = new URL(uri);
            // Keeps the protocol, host and port but replaces the path, e.g. host:8000/live asks
            // host:8000/7.html. A uri without a port gives -1, which makes URL use the protocol's
            // default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server gives the page only to a browser; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any status other than 200 counts as an error page, code -1. If getResponseCode
                // cannot connect it throws IOException, which gives -2.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -1;
                    return null;
                }
                ListenerStats stats = parse(read(connection.getInputStream()));
                if (stats == null)
                    errorCode = -3;
                return stats;
            } finally {
                // Runs after the return value is computed, including on the non-200 return.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also covers a malformed uri, because MalformedURLException is an IOException.
            errorCode = -2;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats == null)
            listener.onError(uri, errorCode);
        listener.onResult(stats);
    }

    private static String read(InputStream in) throws IOException {
        byte[] page = new byte[MAX_PAGE_BYTES];
        int length = 0;
        try {
            // Fills the buffer until it is full or read returns -1. A full buffer stops reading
            // even if the server sends more.
            for (int n; length < page.length && (n = in.read(page, length, page.length - length)) > 0; )
                length += n;
        } finally {
            in.close();
        }
        return new String(page, 0, length, "UTF-8");
    }

    /**
     * The statistics in the page's text, or null when it has not the seven fields with six
     * numbers first. The song title may itself hold commas.
     */
    private static ListenerStats parse(String page) {
        // Strips tags, then splits into at most seven fields so the title keeps its commas, e.g.
        // <body>12,1,40,100,9,128,Artist - Song, Live</body> gives six numbers and the title
        // "Artist - Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas means the page is not a statistics line, which gives code -3.
        if (fields.length < 7)
            return null;
        try {
            ListenerStats stats = new ListenerStats();
            // Any of the first six fields that is not a whole number after trimming makes the
            // whole page invalid through the catch below.
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.online = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            stats.songTitle = fields[6].trim();
            return stats;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
