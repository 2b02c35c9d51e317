/*
 * Tests that the audio cache service saves its entries to named files in app storage and loads
 * them back, each step confirmed by a broadcast. The helpers take a snapshot of a broadcast count
 * before an action and then run the looper until that count grows, so broadcasts left over from
 * earlier steps cannot end a wait early. The tests cover a direct save, a direct load, a load
 * request that saves the current file first, a save on destroy through the separate saver service,
 * and failures that must not stop later loads.
 */
package com.music.balti2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {
    /**
     * Class name that the test expects to see in the list of services started by a load request or
     * by destroying the service.
     */
    private static final String SAVER = "com.music.balti2.AudioCacheSaver";

    /**
     * Builds a service action intent with the file name extra. Both the save and the load actions
     * read the file name from this extra.
     */
    private static Intent withFile(String action, String fileName) {
        return Host.action(action).putExtra("com.music.balti2.extra.FILENAME", fileName);
    }

    private static int count(String action) {
        return Host.broadcasts(action).size();
    }

    /** A new service that has loaded the file. */
    private static ServiceController<AudioCacheService> startLoaded(String fileName) {
        // Count before starting, so the wait below needs a new LOADED broadcast and not one left
        // by an earlier service in the same test.
        int loaded = count("com.music.balti2.AudioCache.broadcast.LOADED");
        ServiceController<AudioCacheService> controller = Host.start(withFile("com.music.balti2.AudioCache.action.LOAD_CACHE", fileName));
        Host.idleUntil(() -> count("com.music.balti2.AudioCache.broadcast.LOADED") > loaded);
        return controller;
    }

    private static AudioCacheService load(String fileName) {
        return Host.bind(startLoaded(fileName));
    }

    private static void save(ServiceController<AudioCacheService> controller, Intent intent) {
        int saved = count("com.music.balti2.AudioCache.broadcast.SAVED");
        // Sends the intent to the service that is already running instead of creating a new one,
        // so the save writes the entries held by that same instance.
        controller.withIntent(intent).startCommand(0, 2);
        Host.idleUntil(() -> count("com.music.balti2.AudioCache.broadcast.SAVED") > saved);
    }

    @Test
    public void saveCacheWritesTheNamedAndTheDefaultFile() {
        ServiceController<AudioCacheService> controller = Host.start();
        AudioCacheService cache = Host.bind(controller);
        // Two entries, one with only a path and one with only a status, so the saved file has
        // content.
        cache.setFilePath("http://a/1.mp3", "/x/1.mp3");
        cache.setStatus("http://a/2.mp3", CacheStatus.READY);

        save(controller, withFile("com.music.balti2.AudioCache.action.SAVE_CACHE", "a.dat"));
        assertTrue(Host.app().getFileStreamPath("a.dat").exists());
        // The SAVED broadcast carries the name of the file it wrote.
        assertEquals("a.dat", Host.broadcasts("com.music.balti2.AudioCache.broadcast.SAVED").get(0)
                .getStringExtra("com.music.balti2.extra.FILENAME"));

        // With no file name extra, the save goes to the default file checked below.
        save(controller, Host.action("com.music.balti2.AudioCache.action.SAVE_CACHE"));
        assertTrue(Host.app().getFileStreamPath("com.music.balti2_cache.dat").exists());
    }

    @Test
    public void loadCacheReplacesTheCacheWithTheSavedEntries() throws IOException {
        ServiceController<AudioCacheService> controller = Host.start();
        AudioCacheService first = Host.bind(controller);
        first.setFilePath("http://a/1.mp3", "/x/1.mp3");
        // Entries cover a finished download and a cancelled partial one, so status, progress,
        // completion and path must all come back after the round trip.
        first.setProgressAndStatus("http://a/1.mp3", 100, CacheStatus.DOWNLOADED);
        first.setComplete("http://a/1.mp3", true);
        first.setProgressAndStatus("http://a/2.mp3", 30, CacheStatus.CANCELLED);
        save(controller, withFile("com.music.balti2.AudioCache.action.SAVE_CACHE", "a.dat"));

        // A fresh service loads the file, so every value checked below must come from disk.
        AudioCacheService cache = load("a.dat");
        assertEquals("/x/1.mp3", cache.getFilePath("http://a/1.mp3"));
        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus("http://a/1.mp3"));
        assertTrue(cache.getItem("http://a/1.mp3").isComplete());
        assertEquals(100, cache.getItem("http://a/1.mp3").getProgress());
        assertEquals(CacheStatus.CANCELLED, cache.getStatus("http://a/2.mp3"));
        assertEquals(30, cache.getItem("http://a/2.mp3").getProgress());
        assertFalse(cache.getItem("http://a/2.mp3").isComplete());

        // A status change on the loaded cache must still send exactly one STATUS_CHANGE broadcast.
        // This shows the loaded entries are wired into the service's notifications.
        int changes = count("com.music.balti2.AudioCache.broadcast.STATUS_CHANGE");
        cache.setStatus("http://a/2.mp3", CacheStatus.QUEUED);
        Host.idleUntil(() -> true);
        List<Intent> all = Host.broadcasts("com.music.balti2.AudioCache.broadcast.STATUS_CHANGE");
        assertEquals(changes + 1, all.size());
        assertEquals("QUEUED", all.get(changes).getStringExtra("com.music.balti2.extra.STATUS"));

        // a file that is not a saved cache gives ERROR; a later load still works
        try(FileOutputStream out = Host.app().openFileOutput("bad.dat", 0)) {
            out.write("not a cache file at all".getBytes());
        }
        Host.start(withFile("com.music.balti2.AudioCache.action.LOAD_CACHE", "bad.dat"));
        // The bad file yields one ERROR broadcast. The load of a.dat that follows must still work.
        Host.idleUntil(() -> count("com.music.balti2.AudioCache.broadcast.ERROR") == 1);
        assertEquals(CacheStatus.DOWNLOADED, load("a.dat").getStatus("http://a/1.mp3"));
    }

    @Test
    public void requestLoadSavesTheCurrentFileBeforeLoadingTheNext() {
        // a.dat does not exist yet, but the load still finishes with a LOADED broadcast and
        // becomes the current file.
        AudioCacheService cache = load("a.dat");
        cache.setStatus("http://a/1.mp3", CacheStatus.READY);

        cache.requestLoad("b.dat");
        // The request first starts the saver for the current file, and only after that save is
        // b.dat loaded: one SAVED, then a second LOADED.
        assertEquals(List.of(SAVER), Host.runStartedServices());
        Host.idleUntil(() -> count("com.music.balti2.AudioCache.broadcast.LOADED") == 2);
        assertEquals(1, count("com.music.balti2.AudioCache.broadcast.SAVED"));
        assertEquals("b.dat", Host.broadcasts("com.music.balti2.AudioCache.broadcast.LOADED").get(1)
                .getStringExtra("com.music.balti2.extra.FILENAME"));
        // Loading b.dat replaces the entries, so the entry set before the request is gone.
        assertFalse(cache.contains("http://a/1.mp3"));

        cache.requestLoad("b.dat");
        // Asking again for the file that is already current starts no service, so nothing is saved
        // or reloaded.
        assertEquals(List.of(), Host.runStartedServices());
        // Reloading a.dat shows that the save before the switch really kept the READY entry.
        assertEquals(CacheStatus.READY, load("a.dat").getStatus("http://a/1.mp3"));
    }

    @Test
    public void destroyingTheServiceSavesTheCurrentFile() {
        ServiceController<AudioCacheService> controller = startLoaded("c.dat");
        AudioCacheService cache = Host.bind(controller);
        cache.setFilePath("http://a/1.mp3", "/x/1.mp3");

        // Destroying hands the save of c.dat to the saver service, which sends its own SAVED
        // action, not the cache service's.
        controller.destroy();
        assertEquals(List.of(SAVER), Host.runStartedServices());
        Host.idleUntil(() -> count("com.music.balti2.AudioCacheSaver.broadcast.SAVED") == 1);
        // The destroyed instance is emptied: unknown entries read as NONE with an empty path.
        assertEquals(CacheStatus.NONE, cache.getStatus("http://a/1.mp3"));
        assertEquals("", cache.getFilePath("http://a/1.mp3"));
        assertEquals("/x/1.mp3", load("c.dat").getFilePath("http://a/1.mp3"));
    }

    @Test
    public void loaderResultForAnotherNameIsIgnored() {
        Host.start(withFile("com.music.balti2.AudioCache.action.LOAD_CACHE", "a.dat"));
        AudioCacheMap other = new AudioCacheMap();
        other.setStatus("http://a/1.mp3", CacheStatus.READY);
        // A loader result for a file the service did not ask for, holding a map with an entry in
        // it.
        Intent stray = new Intent("com.music.balti2.AudioCacheLoader.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.music.balti2.extra.FILENAME", "b.dat")
                .putExtra("com.music.balti2.extra.AUDIO_CACHE", other);
        Host.app().sendBroadcast(stray);
        // Runs the main looper so any receiver has handled the stray broadcast before the count is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count("com.music.balti2.AudioCache.broadcast.LOADED"));

        // The real result for a.dat still arrives afterwards and is the only one published.
        Host.idleUntil(() -> count("com.music.balti2.AudioCache.broadcast.LOADED") == 1);
        assertEquals("a.dat", Host.broadcasts("com.music.balti2.AudioCache.broadcast.LOADED").get(0)
                .getStringExtra("com.music.balti2.extra.FILENAME"));
    }

    @Test
    public void failedSaveStillLoadsTheQueuedFile() {
        AudioCacheService cache = load("a.dat");
        // a folder where the file should be makes the save fail
        assertTrue(Host.app().getFileStreamPath("a.dat").mkdirs());

        cache.requestLoad("b.dat");
        Host.idleUntil(() -> count("com.music.balti2.AudioCache.broadcast.LOADED") == 2);
        // The failed save reports ERROR and never SAVED, yet the queued load of b.dat still
        // finishes.
        assertEquals(1, count("com.music.balti2.AudioCache.broadcast.ERROR"));
        assertEquals(0, count("com.music.balti2.AudioCache.broadcast.SAVED"));
    }
}
