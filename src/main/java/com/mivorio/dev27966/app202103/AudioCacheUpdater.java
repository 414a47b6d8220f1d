/*
 * Marks one track as downloaded in a cache file, on a worker thread and in the foreground. It uses
 * the map registered in AudioCacheService if there is one, otherwise the file's contents or a
 * fresh map. It records the downloaded file's name, sets keep-offline and the DOWNLOADED status,
 * and saves. The result goes out as a local broadcast ending in SAVED, CANCELLED or ERROR.
 */
package com.mivorio.dev27966.app202103;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService
{
    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_cache_update_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync).setShowWhen(false).build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.PATH");
        // Stays ERROR when any of the three extras is missing or empty, or when reading or writing
        // throws.
        String result = "ERROR";
        if (cancelled)
        {
            result = "CANCELLED";
        }
        else if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0)
        {
            try
            {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null)
                {
                    // A map read here or made fresh is not registered with AudioCacheService, so
                    // only the file gets the update; a missing file starts a new one.
                    map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
                }
                // Only the base name is kept, because getPath joins it with the cache directory:
                // for example, "/x/cache/1a_song.mp3" is stored as "1a_song.mp3".
                map.setFileName(key, new File(path).getName());
                // When the map is the registered one, each of these two setters notifies its
                // status listener.
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                map.save(file);
                result = "SAVED";
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.mivorio.dev27966.app202103.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go back too, AUTOPLAY and AUTOPLAY_INTENT among them.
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
