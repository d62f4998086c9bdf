/*
 * Runs AudioCacheService against a local HttpServer with three routes: a short audio answer, an
 * HTML page and a slow audio stream. A receiver collects every cache broadcast in order. pump
 * plays the system's part, delivering queued starts to the bound cache instance and its
 * FileDownloader. Downloads run on other threads, so tests poll with await, pumping the looper
 * each round, until the expected broadcast or state appears or ten seconds pass.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The audio cache service driven by intents and its binder, downloading from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.jaldarel.kumpulan.suara.burung.offline.";
    /**
     * Not real audio; the route labels it audio/mpeg, and the test checks that the cached file
     * holds exactly these bytes.
     */
    private static final byte[] SOUND = "ID3 not really a sound".getBytes();

    private HttpServer server;
    private String base;
    /**
     * Written by a server thread and read by the test thread, hence volatile.
     */
    private volatile String accept;
    private Application app;
    private AudioCacheService cache;
    private FileDownloader downloader;
    private int startId;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets the slow route keep streaming while other requests are answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/bird.mp3", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SOUND.length);
            exchange.getResponseBody().write(SOUND);
            exchange.close();
        });
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // A length of 0 makes the server send the body chunked, with no length given up front.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes());
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // 500 KiB sent in 1 KiB pieces with 20 ms pauses takes about ten seconds, long
                // enough to cancel midway.
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Reported as mounted, so the service finds external storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // One action per cache event, so every broadcast the service sends lands in broadcasts in
        // arrival order.
        for (String b : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(P + "AudioCache.broadcast." + b);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The test talks to the instance a bound client would reach, the same one that pump sends
        // starts to.
        cache = bound(Robolectric.buildService(AudioCacheService.class).create().get());
        // Created once, so the downloads the cache starts all reach a single FileDownloader.
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The service as a bound client sees it. */
    @SuppressWarnings("unchecked")
    private static AudioCacheService bound(AudioCacheService service) {
        // The binder holds the service behind a reference; unwrapping it gives the same object a
        // client gets.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).serviceRef.get();
    }

    private void send(String action, String extra, String value) {
        // Actions and extras share the package prefix, so only the suffix changes from call to
        // call.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra." + extra, value);
        app.startService(intent);
    }

    /** Runs the main looper and hands every started service its intent, as the system would. */
    @SuppressWarnings("unchecked")
    private void pump() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(next.getComponent().getClassName());
            if (type == AudioCacheService.class) {
                // startId rises with every start, so commands are numbered apart as the system
                // would number them.
                cache.onStartCommand(next, 0, ++startId);
            } else if (type == FileDownloader.class) {
                downloader.onStartCommand(next, 0, ++startId);
            } else {
                // Any other service the cache starts gets a fresh instance for that one intent.
                Robolectric.buildService((Class<Service>) type, next).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void await(Callable<Boolean> done) throws Exception {
        // Polls every 10 ms for up to ten seconds; pumping each round delivers the results that
        // worker threads post to the main looper.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            pump();
            if (done.call()) return;
        }
        fail("timed out");
    }

    private Intent awaitBroadcast(String name) throws Exception {
        await(() -> last(name) != null);
        return last(name);
    }

    private Intent last(String name) {
        // Searches from the newest, so a repeated event returns its latest broadcast.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(P + "AudioCache.broadcast." + name)) return broadcasts.get(i);
        }
        return null;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Keeps the text after the last dot, for example SAVED from the full action.
        for (Intent b : broadcasts) names.add(b.getAction().substring(b.getAction().lastIndexOf('.') + 1));
        return names;
    }

    private String download(String path) throws Exception {
        String url = base + path;
        send("DOWNLOAD", "FROM_URI", url);
        // Waits until a DOWNLOADED broadcast has arrived, then returns the URL, which is the cache
        // key.
        awaitBroadcast("DOWNLOADED");
        return url;
    }

    @Test
    public void downloadPutsTheFileInTheCacheAndTheSecondTimeItIsAlreadyThere() throws Exception {
        String url = download("/bird.mp3");
        assertEquals("audio/*", accept);
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));

        send("DOWNLOAD", "FROM_URI", url);
        // A second request finds the file and answers ALREADY_IN_CACHE with its path, leaving the
        // entry READY rather than DOWNLOADED.
        Intent again = awaitBroadcast("ALREADY_IN_CACHE");
        assertEquals(cache.getFilePath(url), again.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(url));
    }

    @Test
    public void anHtmlAnswerIsRefusedWithAnError() throws Exception {
        String url = base + "/page";
        send("DOWNLOAD", "FROM_URI", url);
        Intent error = awaitBroadcast("ERROR");
        // The error extra names the refused content type, and the assertion message prints it if
        // the check fails.
        assertTrue(error.getStringExtra(P + "extra.FILE"), error.getStringExtra(P + "extra.FILE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(url));
        assertFalse(cache.isCached(url));
        // Nothing from the refused answer is left on disk.
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = base + "/slow.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        // Cancels only after the transfer has begun, so there is a partly received download to
        // clean up.
        awaitBroadcast("DOWNLOADING");
        cache.cancelDownload(url);
        await(() -> cache.getStatus(url) == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
        // Neither the final file nor its .part temporary file survives a cancel.
        assertFalse(new File(cache.getFilePath(url) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFileAndSaysDeleted() throws Exception {
        String url = download("/bird.mp3");
        File file = new File(cache.getFilePath(url));
        send("DELETE", "FROM_URI", url);
        Intent deleted = awaitBroadcast("DELETED");
        assertEquals(file.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        // Deletion resets the entry to READY rather than removing it.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(url));
    }

    @Test
    public void deleteFinishingAfterTheServiceIsDestroyedStillSaysDeleted() throws Exception {
        String url = download("/bird.mp3");
        File file = new File(cache.getFilePath(url));
        PausedExecutorService tasks = new PausedExecutorService();
        // AsyncTask work now waits in this executor until runAll, so the service is destroyed
        // while the deletion is still pending.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        send("DELETE", "FROM_URI", url);
        pump();
        cache.onDestroy();
        // Runs the deletion after onDestroy; the idle after it delivers the result posted to the
        // main looper.
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(file.getPath(), last("DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void deletingAFileAlreadyGoneResetsTheEntryWithoutABroadcast() throws Exception {
        String url = download("/bird.mp3");
        // Removes the file without telling the cache, so the DELETE finds nothing to remove.
        assertTrue(new File(cache.getFilePath(url)).delete());
        int before = broadcasts.size();
        send("DELETE", "FROM_URI", url);
        pump();
        assertFalse(cache.isCached(url));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(url));
        // An unchanged count shows the service sent no broadcast for the missing file.
        assertEquals(before, broadcasts.size());
    }

    @Test
    public void saveThenLoadBringsTheSameEntriesBack() throws Exception {
        // Fields are set directly, with no download, so save and load are checked on their own.
        cache.setProgressAndStatus("http://a/1.mp3", 1500, CacheItem.CacheState.PAUSED);
        cache.setDownloaded("http://a/1.mp3", true);
        cache.setFilePath("http://a/1.mp3", "/x/1.mp3");
        send("SAVE_CACHE", "FILENAME", "test_cache.dat");
        awaitBroadcast("SAVED");

        // Replaces cache with a new bound instance before loading, so the entry is read back from
        // the file rather than from memory.
        cache = bound(Robolectric.buildService(AudioCacheService.class).create().get());
        send("LOAD_CACHE", "FILENAME", "test_cache.dat");
        awaitBroadcast("LOADED");
        CacheItem item = cache.getItem("http://a/1.mp3");
        assertEquals(1500, item.progress);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertTrue(item.downloaded);
        assertEquals("/x/1.mp3", item.filePath);
    }

    @Test
    public void switchCacheSavesTheOldIndexBeforeLoadingTheNewOne() throws Exception {
        cache.switchCache("a.dat");
        awaitBroadcast("LOADED");
        cache.setStatus("http://a/1.mp3", CacheItem.CacheState.STOPPED);
        broadcasts.clear();

        cache.switchCache("b.dat");
        awaitBroadcast("LOADED");
        // Switching sends SAVED for the old file before LOADED for the new one, and nothing else.
        assertEquals(Arrays.asList("SAVED", "LOADED"), names());
        assertEquals("a.dat", broadcasts.get(0).getStringExtra(P + "extra.FILENAME"));
        // The index loaded from b.dat does not hold the entry set under a.dat.
        assertFalse(cache.contains("http://a/1.mp3"));

        broadcasts.clear();
        cache.switchCache("a.dat");
        awaitBroadcast("LOADED");
        // Switching back loads a.dat, which kept the STOPPED state saved on the first switch.
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus("http://a/1.mp3"));
    }
}
