/*
 * Writes the cache map that AudioCacheService holds under a file name back to that file in private
 * storage, as a foreground IntentService. The result goes out as a local broadcast ending in
 * SAVED, CANCELLED or ERROR.
 */
package com.mivorio.dev27966.app202103;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService
{
    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Going foreground in onCreate shows a notification while queued saves run; on Android 8
        // and later the "audio_cache" channel must already exist.
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync).setShowWhen(false).build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.FILENAME");
        // With no map registered under the name, nothing is written and the result stays ERROR.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // Cancellation is checked once, before saving; a save already under way runs to the end.
        if (cancelled)
        {
            result = "CANCELLED";
        }
        else if (map != null)
        {
            try
            {
                // The map's save writes a temp file and renames it over the target.
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.mivorio.dev27966.app202103.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is echoed, unlike the loader and updater, which copy every request
        // extra.
        reply.putExtra("com.mivorio.dev27966.app202103.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }
}
