/*
 * Exercises AudioCacheService end to end against a loopback HTTP server. Tests bind the service to
 * reach its instance, send DOWNLOAD and DELETE as started intents, and wait on the local
 * broadcasts it sends, which a receiver collects in order. A test usually makes CURRENT the
 * current cache file first; the SAVED and LOADED broadcasts name that file. setUp clears the
 * static cache registry, and tearDown destroys the service and stops the server.
 */
package com.obrovio.cliff2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action, broadcast and extra name the service uses starts with this package prefix.
     */
    private static final String PREFIX = "com.obrovio.cliff2020.";
    /**
     * Cache file names: CURRENT serves as the current cache, and SCREEN as a screen's own cache
     * file in the merge test.
     */
    private static final String CURRENT = "audio_cache.dat";
    private static final String SCREEN = "Audio571011_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts are kept in arrival order and find returns the earliest match, so a test that
     * needs a later broadcast of the same kind must clear the list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Loopback server: a track, a 404, an HTML page and a track that trickles in
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread pool keeps slow.mp3's sleeping handler from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        // An intent that names a category matches only a filter holding that category, so the
        // default category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The cache registry is static: start each test as a new process would
        AudioCacheService.registerCache(CURRENT, null);
        AudioCacheService.registerCache(SCREEN, null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Tests bind but never unbind, so the instance left by the test is destroyed here by hand.
        AudioCacheService service = ServiceHost.get(AudioCacheService.class);
        if (service != null) {
            service.onDestroy();
        }
        // A delay of 0 stops the server at once, cutting off any slow.mp3 response still being
        // written.
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/missing.mp3")) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // page.mp3 answers 200 but as HTML, so only its content type sets it apart from a track.
        boolean page = path.equals("/page.mp3");
        exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
        // Normal tracks declare 20000 bytes, matching 20 writes of 1000. slow.mp3 declares 0,
        // meaning chunked with no known length, and writes 1000 chunks 10 ms apart, about ten
        // seconds, which is long enough to cancel midway.
        exchange.sendResponseHeaders(200, path.equals("/slow.mp3") ? 0 : 20000);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < (path.equals("/slow.mp3") ? 1000 : 20); i++) {
                out.write(new byte[1000]);
                out.flush();
                if (path.equals("/slow.mp3")) {
                    Thread.sleep(10);
                }
            }
        } catch (IOException | InterruptedException closed) {
            // the client went away
        }
    }

    private AudioCacheService bind() {
        // A one-slot array lets the anonymous connection hand the instance out. It is read only
        // after ServiceHost.idle(), and stays null if the connection has not been delivered by
        // then.
        final AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        ServiceHost.idle();
        return bound[0];
    }

    private void start(String action, String uri) {
        // The intent names the service class, so it goes to AudioCacheService directly; the track
        // URL travels in FROM_URI.
        app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri));
    }

    /** The first broadcast named so whose extra has that value, waiting for it a while. */
    private Intent await(final String name, final String extra, final String value) {
        // The boolean result of the wait is dropped and find runs once more, so a timeout yields
        // null and the caller fails on it.
        ServiceHost.await(() -> find(name, extra, value) != null, 10000);
        return find(name, extra, value);
    }

    private Intent find(String name, String extra, String value) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + name)
                    && value.equals(intent.getStringExtra(PREFIX + "extra." + extra))) {
                return intent;
            }
        }
        return null;
    }

    /** Downloads the track into the current cache and returns its path. */
    private String download(AudioCacheService service, String url) {
        service.setCurrentFile(CURRENT);
        start("DOWNLOAD", url);
        // If DOWNLOADED never arrives, await returns null and this line throws a
        // NullPointerException, failing the test.
        return await("DOWNLOADED", "FROM_URI", url).getStringExtra(PREFIX + "extra.TO_PATH");
    }

    @Test
    public void downloadStoresTheTrackPlaysItAndSavesTheCacheWhenTheLastDownloadEnds() {
        AudioCacheService service = bind();
        service.setCurrentFile(CURRENT);
        String url = base + "track.mp3";
        // Sent with AUTOPLAY; the test expects this PendingIntent's broadcast to be the first one
        // sent through the app.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", url)
                .putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));

        String path = await("DOWNLOADED", "FROM_URI", url).getStringExtra(PREFIX + "extra.TO_PATH");
        // 20000 bytes is exactly what the server sends for track.mp3, so the whole body was
        // stored.
        assertEquals(20000, new File(path).length());
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // SAVED for CURRENT arrives once the last running download ends, and the cache file then
        // exists in app storage.
        assertNotNull(await("SAVED", "FILENAME", CURRENT));
        assertTrue(app.getFileStreamPath(CURRENT).exists());
        // It was in the foreground with that notification, and is no longer
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertNull(shadowOf(service).getLastForegroundNotification());
        // The notification manager no longer holds a notification with that id either.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        CacheItem item = service.getItem(url);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    }

    @Test
    public void aSecondDownloadOfACachedTrackIsAlreadyInCacheWithoutANotification() {
        AudioCacheService service = bind();
        String url = base + "track.mp3";
        String path = download(service, url);
        // Downloading the same URL again gets ALREADY_IN_CACHE with the earlier path, and the
        // service never goes to the foreground.
        start("DOWNLOAD", url);
        assertEquals(path, await("ALREADY_IN_CACHE", "FROM_URI", url).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void withoutANetworkNothingIsDownloadedAndNoNotificationStays() {
        AudioCacheService service = bind();
        assertTrue(NetworkState.isAvailable());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes NetworkState.isAvailable report false, as the next assertion
        // checks.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(NetworkState.isAvailable());

        // download returns false at once, with no foreground notification and no FileDownloader
        // service running.
        assertFalse(service.download(base + "track.mp3"));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(ServiceHost.get(FileDownloader.class));
    }

    @Test
    public void aMissingTrackOrAnHtmlPageIsAnErrorOfTheItem() {
        AudioCacheService service = bind();
        service.setCurrentFile(CURRENT);
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            String url = base + name;
            start("DOWNLOAD", url);
            // Errors name the URL in the FILE extra, not FROM_URI, and carry a message.
            assertNotNull(await("ERROR", "FILE", url).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
            // No file is left at the path the item would have had.
            assertFalse(new File(service.getFilePath(url)).exists());
        }
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelDownloadStopsARunningDownload() {
        AudioCacheService service = bind();
        service.setCurrentFile(CURRENT);
        final String url = base + "slow.mp3";
        start("DOWNLOAD", url);
        // The test cancels only once the item reports DOWNLOADING, so the cancel hits a transfer
        // in progress; slow.mp3 takes about ten seconds.
        assertTrue(ServiceHost.await(() -> service.getItem(url).state == CacheItem.CacheState.DOWNLOADING, 10000));

        service.cancelDownload(url);
        assertTrue(ServiceHost.await(() -> service.getItem(url).state == CacheItem.CacheState.CANCELLED, 10000));
        // The partly written file is removed along with the cancel.
        assertFalse(new File(service.getFilePath(url)).exists());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        AudioCacheService service = bind();
        String url = base + "track.mp3";
        String path = download(service, url);
        // DELETED reports the same path that the download wrote.
        start("DELETE", url);
        assertEquals(path, await("DELETED", "FROM_URI", url).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.getItem(url).cached);
    }

    @Test
    public void setCurrentFileOnANewServiceLoadsTheSavedCache() {
        AudioCacheService service = bind();
        String url = base + "track.mp3";
        String path = download(service, url);
        // The test waits for the save so that the cache file exists before the simulated restart.
        assertNotNull(await("SAVED", "FILENAME", CURRENT));
        // A new process: the service and the static registry are gone, the file stays
        service.onDestroy();
        ServiceHost.reset();
        // Without this, the first service's registry entry for CURRENT would still be present.
        AudioCacheService.registerCache(CURRENT, null);

        AudioCacheService restarted = bind();
        restarted.setCurrentFile(CURRENT);
        // The first service's broadcasts are dropped, so only a LOADED sent after the restart
        // counts.
        broadcasts.clear();
        assertNotNull(await("LOADED", "FILENAME", CURRENT));
        assertTrue(restarted.getItem(url).cached);
        // The restarted cache maps the URL to the same file path as before.
        assertEquals(path, restarted.getFilePath(url));
    }

    @Test
    public void setCurrentFileKeepsTheEntriesMadeBeforeAnyFile() {
        AudioCacheService service = bind();
        // The state is recorded while no cache file is current; switching to CURRENT must carry
        // the entry over.
        service.setItemState(base + "track.mp3", CacheItem.CacheState.QUEUED);
        service.setCurrentFile(CURRENT);
        assertTrue(service.isTracked(base + "track.mp3"));
    }

    @Test
    public void preloadCacheMergesAScreensOldCacheFileAndDeletesIt() {
        AudioCacheService service = bind();
        String url = base + "old.mp3";
        // The item is recorded under SCREEN. Switching to CURRENT then saves SCREEN to its own
        // file and leaves CURRENT without the URL.
        service.setCurrentFile(SCREEN);
        service.setItemFlag(url, true);
        service.setItemState(url, CacheItem.CacheState.DOWNLOADED);
        service.setCurrentFile(CURRENT);
        assertNotNull(await("SAVED", "FILENAME", SCREEN));
        assertFalse(service.isTracked(url));
        // Dropping SCREEN from the registry leaves preloadCache only the saved file to read.
        AudioCacheService.registerCache(SCREEN, null);

        // preloadCache loads SCREEN, merges its items into the current cache, and then deletes the
        // file. The deletion can come after LOADED, hence the wait below.
        service.preloadCache(SCREEN);
        assertNotNull(await("LOADED", "FILENAME", SCREEN));
        assertTrue(service.getItem(url).cached);
        assertTrue(AudioCacheService.getCache(CURRENT).isTracked(url));
        assertTrue(ServiceHost.await(() -> !app.getFileStreamPath(SCREEN).exists(), 10000));
    }
}
