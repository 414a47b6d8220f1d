/*
 * Loads a saved audio cache map from the app's private files on a worker thread and registers it
 * with AudioCacheService under its file name. The request names the file in its FILENAME extra.
 * The outcome goes out as a local broadcast whose action ends in LOADED, FILE_NOT_FOUND, CANCELLED
 * or ERROR.
 */
package com.mivorio.dev27966.app202103;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

public class AudioCacheLoader extends IntentService
{
    /**
     * Set by onDestroy on the main thread while a load may still be running on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.FILENAME");
        // Stays ERROR for a missing or empty file name and when reading throws an IOException.
        String result = "ERROR";
        if (filename != null && filename.length() > 0)
        {
            File file = getFileStreamPath(filename);
            if (!file.exists())
            {
                result = "FILE_NOT_FOUND";
            }
            else
            {
                try
                {
                    AudioCacheMap map = AudioCacheMap.load(file);
                    // A map that finishes loading after the service was destroyed is dropped
                    // instead of being registered.
                    if (cancelled)
                    {
                        result = "CANCELLED";
                    }
                    else
                    {
                        AudioCacheService.putCache(filename, map);
                        result = "LOADED";
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // The result is appended to the action, for example
        // "...AudioCacheLoader.broadcast.LOADED".
        Intent reply = new Intent("com.mivorio.dev27966.app202103.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are echoed, the file name among them, so a receiver can tell which
        // request this answers.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }
}
