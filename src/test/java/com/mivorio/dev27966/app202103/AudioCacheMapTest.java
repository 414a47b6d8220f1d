/*
 * Checks AudioCacheMap without the service: a saved map reads back with status, download flag,
 * file name and progress and leaves no temporary file, a file that is not a saved map makes load
 * throw IOException, merge combines two maps and reports a replaced file to its listener, and
 * getPath resolves URLs and bare names under the files directory's audio_cache folder.
 */
package com.mivorio.dev27966.app202103;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    private static final String A = "http://example.com/a/track.mp3";
    private static final String B = "http://example.com/b/track.mp3";
    private static final String C = "http://example.com/c.mp3";

    @Test
    public void savedMapReadsBackAndOtherFilesAreRefused() throws Exception
    {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(A, "a.mp3");
        map.setDownloaded(A, true);
        map.setStatus(A, CacheItem.CacheItemStatus.PAUSED);
        map.setProgress(A, 61000);
        map.setStatus(B, CacheItem.CacheItemStatus.QUEUED);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "audio_cache.dat");
        map.save(file);

        AudioCacheMap read = AudioCacheMap.load(file);
        CacheItem a = read.getItem(A);
        assertEquals(CacheItem.CacheItemStatus.PAUSED, a.status);
        assertTrue(a.keepOffline);
        assertEquals("a.mp3", a.fileName);
        assertEquals(61000, a.progress);
        assertEquals(CacheItem.CacheItemStatus.QUEUED, read.getStatus(B));
        assertFalse(read.isDownloaded(B));
        assertFalse(read.contains(C));
        assertFalse(new File(file.getPath() + ".tmp").exists());

        // Content other than a saved map must make load fail with IOException.
        Files.write(file.toPath(), "[]".getBytes());
        try
        {
            AudioCacheMap.load(file);
            fail();
        } catch (IOException expected)
        {
        }
    }

    @Test
    public void mergeTakesNewerEntriesButKeepsDownloads() throws Exception
    {
        final List<String> removed = new ArrayList<>();
        // The listener records each removal as key, file name and deleted flag in one string.
        AudioCacheMap old = new AudioCacheMap((key, path, deleted) -> removed.add(key + " " + new File(path).getName() + " " + deleted));
        AudioCacheMap current = new AudioCacheMap(null);
        old.setFileName(A, "old-a.mp3");
        old.setDownloaded(A, true);
        current.setFileName(A, "a.mp3");
        current.setDownloaded(A, true);
        old.setFileName(B, "b.mp3");
        old.setDownloaded(B, true);
        current.setStatus(B, CacheItem.CacheItemStatus.STOPPED);
        old.setStatus(C, CacheItem.CacheItemStatus.QUEUED);
        current.setStatus(C, CacheItem.CacheItemStatus.DOWNLOADING);
        File oldA = new File(old.getPath("old-a.mp3"));
        // The old file must exist on disk so the test can see merge delete it.
        assertTrue(oldA.getParentFile().mkdirs() && oldA.createNewFile());

        // Expected outcome per URL: A takes current's file name and its old file is deleted and
        // reported once; B keeps old's download and file name although current has it STOPPED; C
        // takes current's DOWNLOADING over QUEUED.
        old.merge(current);
        long end = System.currentTimeMillis() + 5000;
        // The removal report can come later through the main looper, so the loop runs its queued
        // tasks for up to five seconds until the listener fires.
        while (removed.isEmpty() && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals("[" + A + " old-a.mp3 true]", removed.toString());
        assertFalse(oldA.exists());
        assertEquals("a.mp3", old.getItem(A).fileName);
        assertTrue(old.isDownloaded(B));
        assertEquals("b.mp3", old.getItem(B).fileName);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADING, old.getStatus(C));
        // Merging leaves the argument map as it was.
        assertFalse(current.isDownloaded(B));
    }

    @Test
    public void pathsTakeAUrlOrABareFileName()
    {
        AudioCacheMap map = new AudioCacheMap(null);
        String directory = new File(RuntimeEnvironment.getApplication().getFilesDir(), "audio_cache").getPath();
        // Both URLs end in track.mp3, so distinct results show the file name depends on more than
        // the last segment.
        assertNotEquals(map.createFileName(A), map.createFileName(B));
        map.setFileName(A, map.createFileName(A));
        assertEquals(directory + "/" + map.createFileName(A), map.getPath(A));
        assertEquals(directory + "/b.mp3", map.getPath("b.mp3"));
        // A URL with no file name resolves to an empty string, and still does once it has a
        // status.
        assertEquals("", map.getPath(C));
        map.setStatus(C, CacheItem.CacheItemStatus.QUEUED);
        assertEquals("", map.getPath(C));
    }
}
