/*
 * Holds the cache directory that init() sets. Until init() runs, getDirectory() returns "" and
 * isStorageReady() returns false.
 */
package com.mivorio.dev27966.app202103;

import android.content.Context;

import java.io.File;

// The cache lives in the app's files directory, known from MivorioApplication; no settings screen.
final class CachePrefs
{
    private static volatile File directory;

    private CachePrefs()
    {
    }

    static void init(Context context)
    {
        directory = new File(context.getFilesDir(), "audio_cache");
    }

    static String getDirectory()
    {
        File dir = directory;
        return dir != null ? dir.getAbsolutePath() : "";
    }

    static boolean isStorageReady()
    {
        File dir = directory;
        // If the directory does not exist yet, its parent decides, because the directory can still
        // be created there.
        return dir != null && (dir.isDirectory() ? dir.canWrite() : dir.getParentFile().canWrite());
    }

    static boolean isKeepCache()
    {
        return true;
    }

    static boolean isAutoDownload()
    {
        return true;
    }
}
