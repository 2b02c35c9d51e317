/*
 * Runs the cache service under Robolectric against a local HTTP server and drives the services it
 * starts through Host. Each test sends intents to the service, idles until a status or broadcast
 * appears, and then checks the statuses recorded by the listener, the broadcasts sent, and the
 * files on disk. One handler keeps its response open until a latch is released, which holds a
 * download in DOWNLOADING long enough to cancel it.
 */
package com.music.balti2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final byte[] SONG_A = "first song bytes".getBytes();
    private static final byte[] SONG_B = "second song, other bytes".getBytes();

    private HttpServer server;
    private final CountDownLatch release = new CountDownLatch(1);
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor lets the held handler block without stalling the other handlers.
        server.setExecutor(Executors.newCachedThreadPool());
        serve("/a.mp3", 200, "audio/mpeg", SONG_A);
        serve("/b.mp3", 200, "audio/mpeg", SONG_B);
        serve("/page", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        serve("/missing.mp3", 404, "audio/mpeg", "gone".getBytes());
        // A zero length sends the body chunked: one chunk goes out, then the response stays open
        // for up to 10 seconds, until tearDown releases it.
        server.createContext("/held.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write(SONG_A);
            body.flush();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch(InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();

        controller = Host.start();
        cache = Host.bind(controller);
        // Records every status change of the bound service in order, for the sequence assertion
        // below.
        cache.setCacheListener((uri, status) -> statuses.add(status.name()));
    }

    @After
    public void tearDown() {
        // Releases the held handler first, so that stop does not wait on it.
        release.countDown();
        server.stop(0);
    }

    private void serve(String path, int code, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(Intent intent) {
        // The start id is 2 because Host.start already used 1.
        controller.withIntent(intent).startCommand(0, 2);
    }

    private static Intent download(String uri, boolean overwrite) {
        return Host.action("com.music.balti2.AudioCache.action.DOWNLOAD")
                .putExtra("com.music.balti2.extra.FROM_URI", uri)
                .putExtra("com.music.balti2.extra.OVERWRITE", overwrite)
                .putExtra("com.music.balti2.extra.AUTOPLAY", true);
    }

    private void downloadAndWait(String uri) {
        send(download(uri, false));
        // Either outcome ends the wait; each test then asserts which one it expected.
        Host.idleUntil(() -> cache.getStatus(uri) == CacheStatus.DOWNLOADED || cache.getStatus(uri) == CacheStatus.ERROR);
    }

    private static int count(String action) {
        return Host.broadcasts(action).size();
    }

    @Test
    public void downloadFetchesIntoTheCacheDirectoryOnce() throws IOException {
        String a = url("/a.mp3");
        downloadAndWait(a);
        downloadAndWait(url("/b.mp3"));

        String path = cache.getFilePath(a);
        assertEquals(cache.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(SONG_A, Files.readAllBytes(new File(path).toPath()));
        assertArrayEquals(SONG_B, Files.readAllBytes(new File(cache.getFilePath(url("/b.mp3"))).toPath()));
        // Each download is expected to go QUEUED, DOWNLOADING, DOWNLOADED, with nothing else
        // between them.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED", "QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertTrue(cache.getItem(a).isComplete());
        for(String action : List.of("com.music.balti2.AudioCache.broadcast.DOWNLOADING", "com.music.balti2.AudioCache.broadcast.DOWNLOADED")) {
            Intent first = Host.broadcasts(action).get(0);
            assertEquals(a, first.getStringExtra("com.music.balti2.extra.FROM_URI"));
            assertEquals(path, first.getStringExtra("com.music.balti2.extra.TO_PATH"));
        }
        assertTrue(Host.broadcasts("com.music.balti2.AudioCache.broadcast.DOWNLOADED").get(0)
                .getBooleanExtra("com.music.balti2.extra.AUTOPLAY", false));

        // A URI whose file is already cached is expected to start no service, move the entry to
        // READY and answer with ALREADY_IN_CACHE.
        send(download(a, false));
        assertEquals(List.of(), Host.runStartedServices());
        assertEquals(CacheStatus.READY, cache.getStatus(a));
        assertEquals(path, Host.broadcasts("com.music.balti2.AudioCache.broadcast.ALREADY_IN_CACHE").get(0)
                .getStringExtra("com.music.balti2.extra.TO_PATH"));
    }

    @Test
    public void refusedOrFailedDownloadsLeaveNoFile() {
        // The HTML page is expected to be refused by its content type and the missing file by its
        // 404 code; neither may leave a target or temp file behind.
        for(String uri : List.of(url("/page"), url("/missing.mp3"))) {
            downloadAndWait(uri);
            assertEquals(CacheStatus.ERROR, cache.getStatus(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
            assertFalse(new File(cache.getTempPath(uri)).exists());
        }
        List<Intent> errors = Host.broadcasts("com.music.balti2.AudioCache.broadcast.ERROR");
        assertEquals(2, errors.size());
        // The service's ERROR broadcast names the URI under FILE, and the message passed on from
        // the downloader includes the HTTP code.
        assertEquals(url("/missing.mp3"), errors.get(1).getStringExtra("com.music.balti2.extra.FILE"));
        assertTrue(errors.get(1).getStringExtra("com.music.balti2.extra.ERROR_MESSAGE").contains("404"));

        // An empty URI is expected to start no downloader at all.
        send(download("", false));
        assertEquals(List.of(), Host.runStartedServices());
    }

    @Test
    public void receiverIgnoresAUriTheCacheLacks() {
        // A DOWNLOADED broadcast sent as the downloader would send it, for a URI the service never
        // queued.
        Host.app().sendBroadcast(new Intent("com.music.balti2.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.music.balti2.extra.FROM_URI", url("/a.mp3"))
                .putExtra("com.music.balti2.extra.TO_PATH", "/x/a.mp3"));
        // A condition that always holds gives exactly one round of running services and idling.
        Host.idleUntil(() -> true);
        assertFalse(cache.contains(url("/a.mp3")));
        assertEquals(0, count("com.music.balti2.AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void cancelDownloadStopsItAndLeavesNoFile() {
        String held = url("/held.mp3");
        send(download(held, false));
        // The held response keeps the download reading, so the cancel lands mid-transfer.
        Host.idleUntil(() -> cache.getStatus(held) == CacheStatus.DOWNLOADING);

        cache.cancelDownload(held);
        Host.idleUntil(() -> cache.getStatus(held) == CacheStatus.CANCELLED);
        assertFalse(new File(cache.getFilePath(held)).exists());
        assertFalse(new File(cache.getTempPath(held)).exists());
    }

    @Test
    public void deleteRemovesOneCachedFile() {
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        downloadAndWait(a);
        downloadAndWait(b);
        String path = cache.getFilePath(a);

        // Deleting is expected to remove only a's file, leave its entry incomplete and READY, and
        // leave b cached.
        send(Host.action("com.music.balti2.AudioCache.action.DELETE").putExtra("com.music.balti2.extra.FROM_URI", a));
        Host.idleUntil(() -> count("com.music.balti2.AudioCache.broadcast.DELETED") == 1);
        Intent deleted = Host.broadcasts("com.music.balti2.AudioCache.broadcast.DELETED").get(0);
        assertEquals(a, deleted.getStringExtra("com.music.balti2.extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra("com.music.balti2.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.getItem(a).isComplete());
        assertEquals(CacheStatus.READY, cache.getStatus(a));
        assertTrue(new File(cache.getFilePath(b)).exists());
        assertTrue(cache.hasFile(b));

        // Deleting an unknown URI must not create an entry for it.
        send(Host.action("com.music.balti2.AudioCache.action.DELETE").putExtra("com.music.balti2.extra.FROM_URI", url("/none")));
        Host.idleUntil(() -> true);
        assertFalse(cache.contains(url("/none")));

        // After a delete the same URI downloads again, rather than being answered from the cache.
        downloadAndWait(a);
        assertTrue(new File(cache.getFilePath(a)).exists());
    }
}
