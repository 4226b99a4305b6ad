/*
 * Runs AudioCacheService under Robolectric against a local HTTP server that sends the same small
 * body for every path, typed audio/mpeg or, for .html paths, text/html. The tests start the
 * service with action intents or call it directly, then wait through Host for its local
 * broadcasts. They cover download, overwrite, refused types, cancel, delete, saving and reloading
 * cache files, switching between them, merging one into another, and dropping the oldest entry
 * once a map is over its size. Each test gets fresh URIs and a new server, and Host is closed
 * after it.
 */
package com.rennelin.remixlampung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action, broadcast and extra names are these prefixes plus a suffix such as DOWNLOAD, ERROR
     * or FROM_URI.
     */
    private static final String ACTION = "com.rennelin.remixlampung.AudioCache.action.";
    private static final String BROADCAST = "com.rennelin.remixlampung.AudioCache.broadcast.";
    private static final String EXTRA = "com.rennelin.remixlampung.extra.";
    /**
     * The body is not real audio; only the Content-Type header decides whether the service accepts
     * it, as refusedTypeIsReportedWithTheUri shows.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes(StandardCharsets.UTF_8);

    private final Host host = new Host();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; base is then built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // Giving the length up front sends a fixed Content-Length instead of a chunked body.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Registered before any test starts the service, so no broadcast goes unheard.
        host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
    }

    @After
    public void stop() {
        host.close();
        server.stop(0);
    }

    /** A URI that no other test downloads, so no earlier file is in the way. */
    private String uri(String name) {
        // The delete takes the path from a throwaway map of size 1, so it expects the service's
        // map to give the same path for the same URI.
        String uri = base + System.nanoTime() + name;
        new File(new AudioCacheMap(1, null).getFilePath(uri)).delete();
        return uri;
    }

    private AudioCacheService start(String action, String uri) {
        return host.start(new Intent(ACTION + action, null, host.context, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
    }

    /** The service as a bound client reaches it. */
    private AudioCacheApi bind() {
        // START with no URI only brings the service up; the binder from onBind is unwrapped to
        // reach the instance itself.
        return ((ServiceBinder<AudioCacheApi>) start("START", null).onBind(new Intent())).getService();
    }

    @Test
    public void downloadWritesTheFileAndEndsTheForegroundNotification() throws IOException {
        String uri = uri("song.mp3");
        AudioCacheService service = start("DOWNLOAD", uri);
        // The foreground notification is already up when onStartCommand returns, before the
        // download finishes.
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        Intent downloaded = host.await(BROADCAST + "DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(new String(AUDIO, StandardCharsets.UTF_8), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
        // Foreground ends once nothing is being downloaded.
        assertTrue(shadowOf(service).isForegroundStopped());

        // The same URI again: already in the cache, and no download is started.
        start("DOWNLOAD", uri);
        assertEquals(file.getPath(), host.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(host.nextStartedService());
        // Null here: the earlier stop cleared the notification, and this start posted no new one.
        assertNull(shadowOf(service).getLastForegroundNotification());

        // With overwrite the file is fetched again and replaced.
        Files.write(file.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        // Cleared so that await does not return the first DOWNLOADED broadcast at once.
        host.received.clear();
        host.start(new Intent(ACTION + "DOWNLOAD", null, host.context, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "OVERWRITE", true));
        host.await(BROADCAST + "DOWNLOADED");
        assertEquals(new String(AUDIO, StandardCharsets.UTF_8), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void refusedTypeIsReportedWithTheUri() {
        String uri = uri("page.html");
        AudioCacheService service = start("DOWNLOAD", uri);
        Intent error = host.await(BROADCAST + "ERROR");
        // An error names the URI in the FILE extra, not in FROM_URI.
        assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
        // The message carries the refused Content-Type.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
        // No partial file is left behind after a refusal.
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsIt() {
        String uri = uri("cancelled.mp3");
        AudioCacheApi api = bind();
        // Over the binder the download is queued as a started-service intent instead of running at
        // once, and the test takes that intent from Robolectric's queue.
        api.download(uri, false, false, null);
        // Held back so that the cancel can be delivered first.
        Intent download = host.nextStartedService();
        api.cancelDownload(uri);
        // The cancel reaches the downloader before it takes the download from its queue.
        host.start(host.nextStartedService());
        host.start(download);
        host.runUntil(() -> api.getItem(uri).status == CacheItem.CacheStatus.CANCELLED);
        // Waited on by itself rather than checked once, since foreground may end after the status
        // is set.
        host.runUntil(() -> shadowOf((AudioCacheService) api).isForegroundStopped());
        assertFalse(new File(api.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = uri("deleted.mp3");
        AudioCacheService service = start("DOWNLOAD", uri);
        File file = new File(host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        start("DELETE", uri);
        assertEquals(file.getPath(), host.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        // After the delete the service no longer reports a file for the URI.
        assertFalse(service.hasFile(uri));
    }

    @Test
    public void savedCacheComesBackInAnotherInstance() {
        AudioCacheService first = start("START", null);
        // switchTo names the cache file that this instance records into.
        first.switchTo("saved.cache");
        String uri = uri("kept.mp3");
        first.download(uri, false, false, null);
        host.await(BROADCAST + "DOWNLOADED");
        host.received.clear();
        // SAVE_CACHE writes the current map, and SAVED names the file it wrote.
        start("SAVE_CACHE", null);
        assertEquals("saved.cache", host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Closing destroys the first instance and unregisters the listener.
        host.close();

        // As in a new process: nothing registered, and a new instance loads the file.
        AudioCacheService.putCacheMap("saved.cache", null);
        Host later = new Host();
        // The later host listens for nothing, so the end of the load is seen by polling the
        // registry.
        AudioCacheService second = later.start(new Intent(ACTION + "LOAD_CACHE", null, host.context, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "saved.cache"));
        later.runUntil(() -> AudioCacheService.getCacheMap("saved.cache") != null);
        second.switchTo("saved.cache");
        assertTrue(second.hasFile(uri));
        later.close();
    }

    @Test
    public void switchToKeepsEachCacheFileApart() {
        AudioCacheService service = start("START", null);
        service.switchTo("first.cache");
        String uri = uri("first.mp3");
        service.download(uri, false, false, null);
        host.await(BROADCAST + "DOWNLOADED");
        host.received.clear();
        service.switchTo("second.cache");
        // Switching away saves the map being left, which SAVED reports by name.
        assertEquals("first.cache", host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The second map has no entry for the URI.
        assertFalse(service.isTracked(uri));
        service.switchTo("first.cache");
        // Switching back finds the first map, still holding the entry.
        assertTrue(service.hasFile(uri));
    }

    @Test
    public void firstSwitchToKeepsTheDownloadsBeforeIt() {
        AudioCacheService service = start("START", null);
        String uri = uri("early.mp3");
        service.download(uri, false, false, null);
        host.await(BROADCAST + "DOWNLOADED");
        // Downloads made before any switchTo are carried into the first named cache.
        service.switchTo("early.cache");
        assertTrue(service.hasFile(uri));
    }

    @Test
    public void loadCacheMergesAnotherFileAndDeletesIt() throws IOException {
        String uri = base + "other.mp3";
        // No file is ever downloaded for this URI, so hasFile below is true only through the
        // merged map's entry.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setSaved(uri, true);
        other.save(host.context, "other.cache");
        AudioCacheService service = start("START", null);
        service.switchTo("main.cache");
        service.loadCache("other.cache");
        assertEquals("other.cache", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.hasFile(uri));
        // The merged file is deleted later than LOADED is sent, so its removal is polled.
        host.runUntil(() -> !host.context.getFileStreamPath("other.cache").exists());
        // Once merged, the file is not asked for again.
        service.loadCache("other.cache");
        // A second loadCache of the same name starts no service.
        assertNull(host.nextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() {
        AudioCacheService service = start("START", null);
        service.switchTo("earlier.cache");
        String uri = uri("late.mp3");
        service.download(uri, false, false, null);
        // The switch comes while the download is still running, yet the result goes into the map
        // that was current when it began.
        service.switchTo("later.cache");
        assertEquals(uri, host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // getCacheMap reads the static registry, which still holds the earlier map after the
        // switch.
        assertTrue(AudioCacheService.getCacheMap("earlier.cache").hasFile(uri));
        assertFalse(service.isTracked(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void oldestEntryPastTheSizeIsDroppedWithItsFile() {
        // Registered before switchTo so the service takes this size-1 map instead of making its
        // own.
        AudioCacheService.putCacheMap("small.cache", new AudioCacheMap(1, null));
        AudioCacheService service = start("START", null);
        service.switchTo("small.cache");
        String first = uri("first.mp3");
        service.download(first, false, false, null);
        File file = new File(host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // A second entry pushes the size-1 map over its size, so the first entry is evicted.
        service.download(uri("second.mp3"), false, false, null);
        // Eviction broadcasts DELETED with the evicted URI and removes its file.
        assertEquals(first, host.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isTracked(first));
    }
}
