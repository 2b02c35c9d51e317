/*
 * Tests one started-and-bound cache service by setting entries through its setters and reading
 * them back through its getters. It also checks which changes reach the listener and the
 * STATUS_CHANGE broadcasts, and the defaults returned for a URI that was never set.
 */
package com.music.balti2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    @Test
    public void startedAndBoundClientSetsAndReadsEntries() {
        ServiceController<AudioCacheService> controller = Host.start();
        AudioCacheService cache = Host.bind(controller);
        List<String> heard = new ArrayList<>();
        // Records each listener call as "uri status". Only changes of status are expected to
        // arrive, not changes of path, progress or completion.
        cache.setCacheListener((uri, status) -> heard.add(uri + " " + status));

        cache.setFilePath("http://a/1.mp3", "/x/1.mp3");
        cache.setProgressAndStatus("http://a/1.mp3", 40, CacheStatus.DOWNLOADING);
        cache.setComplete("http://a/1.mp3", true);
        cache.setStatus("http://a/2.mp3", CacheStatus.QUEUED);
        cache.setProgress("http://a/2.mp3", 5);
        // Runs pending main looper work so the listener calls and broadcasts are delivered before
        // the checks.
        Host.idleUntil(() -> true);

        assertEquals("/x/1.mp3", cache.getFilePath("http://a/1.mp3"));
        // The temp path is the file path with ".tmp" added.
        assertEquals("/x/1.mp3.tmp", cache.getTempPath("http://a/1.mp3"));
        assertEquals(CacheStatus.DOWNLOADING, cache.getStatus("http://a/1.mp3"));
        assertTrue(cache.hasFile("http://a/1.mp3"));
        CacheItem item = cache.getItem("http://a/1.mp3");
        assertEquals(40, item.getProgress());
        assertTrue(item.isComplete());
        assertEquals(5, cache.getItem("http://a/2.mp3").getProgress());
        // An entry with a status and progress but no path has no file.
        assertFalse(cache.hasFile("http://a/2.mp3"));
        // Two calls, in the order the statuses were set. The setFilePath, setComplete and
        // setProgress calls added none.
        assertEquals(List.of("http://a/1.mp3 DOWNLOADING", "http://a/2.mp3 QUEUED"), heard);

        List<Intent> changes = Host.broadcasts("com.music.balti2.AudioCache.broadcast.STATUS_CHANGE");
        assertEquals(2, changes.size());
        assertEquals("http://a/2.mp3", changes.get(1).getStringExtra("com.music.balti2.extra.FILE"));
        assertEquals("QUEUED", changes.get(1).getStringExtra("com.music.balti2.extra.STATUS"));

        // A URI that was never set reads as NONE with an empty path, and reading it does not
        // create an entry.
        assertEquals(CacheStatus.NONE, cache.getStatus("http://a/none"));
        assertEquals("", cache.getFilePath("http://a/none"));
        assertFalse(cache.contains("http://a/none"));
    }
}
