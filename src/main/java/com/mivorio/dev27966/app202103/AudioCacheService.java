/*
 * Keeps an in-memory map of audio items (AudioCacheMap) for one current cache file, starts
 * downloads through FileDownloader, and saves or loads maps through the AudioCacheSaver and
 * AudioCacheLoader services. Results come back as local broadcasts to four receivers registered in
 * onCreate. They update the map, the pending-download set and the activeDownloads counter, then
 * send AudioCache.* broadcasts for the rest of the app. Maps are shared with other components
 * through a static registry keyed by cache filename, and startSaver registers the map there before
 * starting a save. Each started download raises the counter and puts the service in the
 * foreground; each outcome lowers it, and at zero the service saves if anything changed and leaves
 * the foreground.
 */
package com.mivorio.dev27966.app202103;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as both a started service (onStartCommand actions) and a bound one (onBind returns a binder
 * over this instance). The CacheOperations methods act on whichever map is held in cache at the
 * time of the call.
 */
public class AudioCacheService extends Service implements CacheOperations {
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file whose map is held in cache. Empty means no file has been chosen yet.
     * Downloads and cancel requests are tagged with it so that results can be matched back to a
     * file.
     */
    private String currentFile = "";
    /**
     * Set from saveStartTime only when a save reports SAVED; hasChangedSinceSave compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Stamped by statusListener on each item status change and after each applied load or merge.
     */
    private long lastChangeTime;
    /**
     * File a save is running for, or empty. startSaver refuses a second save of the same name
     * until the saver receiver clears it on SAVED, CANCELLED or ERROR. It has no initializer, so
     * it is null until onCreate sets it to empty.
     */
    private String savingFile;
    /**
     * File a load is running for. loadCache skips a request for the same name, and the loader
     * receiver uses it to ignore CANCELLED and ERROR results for other files.
     */
    private String loadingFile;
    /**
     * A load to run once the current save ends. It is cleared when that load starts or when a
     * matching LOADED arrives.
     */
    private String pendingLoad = "";
    AudioCacheMap cache;
    /**
     * Source URIs of downloads still running. The field is null rather than empty when no download
     * is running (see removePendingDownload), so every reader goes through isPending.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of foreground work units still running. download raises it and decrementActive lowers
     * it, clamped at zero.
     */
    private int activeDownloads;
    /**
     * Turns map removal outcomes into broadcasts: DELETED when the file was removed, otherwise
     * ERROR with a formatted message.
     */
    private AudioCacheMap.FileRemovalListener removalListener = new AudioCacheMap.FileRemovalListener() {
        @Override
        public void onFileRemoved(String album, String filename, boolean deleted) {
            if (deleted) {
                broadcastDeleted(album, filename);
            } else {
                broadcastErrorMessage(album, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };
    /**
     * Receives each status change after the STATUS_CHANGE broadcast has been sent, if it is set.
     */
    private CacheStatusListener externalListener;

    /**
     * Registers or unregisters a map under a cache filename. A null map removes the entry, and a
     * null or empty id is ignored. The registry is created lazily on the first valid call and is
     * static, so entries outlive this service instance.
     */
    public static void putCache(String uniqueID, AudioCacheMap cache) {
        if (uniqueID != null && uniqueID.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(uniqueID, cache);
                } else {
                    cacheMaps.remove(uniqueID);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty id, before any map has been registered, or when no map is
     * registered under that id.
     */
    public static AudioCacheMap getCache(String uniqueID) {
        if (uniqueID != null && uniqueID.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(uniqueID);
        }
        return null;
    }

    /**
     * Saves the current file only when something changed after the last completed save. startSaver
     * still drops the request if currentFile is empty or a save of it is already running.
     */
    private void saveCacheIfChanged() {
        if (hasChangedSinceSave()) {
            long now = System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    /**
     * Sets notfound_<filename> in the private "AudioCacheService" preferences. mergeAndDelete
     * reads this flag and stops asking the loader for that file. apply writes the change in the
     * background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sp != null) {
                    final SharedPreferences.Editor editor = sp.edit();
                    if (editor != null) {
                        editor.putBoolean("notfound_" + filename, true);
                        editor.apply();
                    }
                }
            }
        }
    }

    /**
     * Static registry of maps keyed by cache filename, shared by every instance of this class in
     * the process.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The intent carries only the file name, and the map itself is left in the static registry
     * under that name. saveStartTime is recorded here so that SAVED can mark only changes made
     * before this moment as saved. ContextCompat starts a foreground service on Android O and
     * later, and a plain one below that.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            intent.putExtra("com.mivorio.dev27966.app202103.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If the file has no registered map, a new empty map becomes current at once and a load is
     * started. When LOADED later arrives for the still-current file, the receiver calls this again
     * with mergeCache true. If the registry then holds a different map than cache, the current
     * entries are merged into it. Listeners are reattached on every switch because a map taken
     * from the registry may not have this service's listeners.
     */
    private void switchCurrentFile(String filename, boolean mergeCache) {
        AudioCacheMap fileCache = getCache(filename);
        if (fileCache == null) {
            cache = new AudioCacheMap(removalListener);
            cache.statusListener = statusListener;
            putCache(filename, cache);
            loadCache(filename);
        } else {
            fileCache.removalListener = removalListener;
            fileCache.statusListener = statusListener;
            if (mergeCache && cache != null && fileCache != cache) {
                fileCache.merge(cache);
            }
            cache = fileCache;
        }
        currentFile = filename;
    }

    /**
     * Example: a save starts at 1000, an item changes at 1500, and SAVED arrives at 2000.
     * lastSaveTime becomes 1000, which is below 1500, so the cache still counts as changed.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    // Merges the current cache into the one loaded from filename, then deletes that file.
    private boolean mergeCached(String filename) {
        // The current file is excluded, so a file is never merged into itself and then deleted.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap fileCache = getCache(filename);
            if (fileCache != null) {
                if (fileCache != null) {
                    fileCache.removalListener = removalListener;
                    fileCache.statusListener = statusListener;
                    // The merge runs only between two distinct maps. The merged map then becomes
                    // current and is registered under currentFile, not under the merged file's
                    // name.
                    if (fileCache != cache && cache != null)
                        fileCache.merge(cache);
                    cache = fileCache;
                    putCache(currentFile, cache);
                }
                // The merged file is looked up in the app's private files directory. It is deleted
                // asynchronously and the outcome is ignored.
                File file = getFileStreamPath(filename);
                final String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask deleteFileTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean ok) {
                        }
                    });
                    deleteFileTask.execute(filePath);
                }
                // The flag stops mergeAndDelete from asking for this file again, even if the
                // delete task fails.
                markNotFound(this, filename);
                // The source file's registry entry is dropped, so its map stays reachable only as
                // the current cache.
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                // Returns true only when a map was registered for the file. The loader receiver
                // broadcasts LOADED only in that case.
                return true;
            }
        }
        return false;
    }

    /**
     * Built once and reused for the foreground notification and for progress updates on the same
     * id. Callers overwrite the content text and progress on each use, and setOnlyAlertOnce stops
     * repeated updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * Attached to each map that becomes current. Every status change marks the cache as unsaved
     * and broadcasts STATUS_CHANGE with the enum name and the item URI.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent bcastIntent = new Intent();
            bcastIntent.setAction("com.mivorio.dev27966.app202103.AudioCache.broadcast.STATUS_CHANGE");
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcastIntent.putExtra("com.mivorio.dev27966.app202103.extra.STATUS", status.name());
            bcastIntent.putExtra("com.mivorio.dev27966.app202103.extra.FILE", uri);
            broadcastManager.sendBroadcast(bcastIntent);

            if (externalListener != null) {
                externalListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Sets the set back to null once it is empty; addPending creates a new one when needed.
     */
    private void removePendingDownload(String original) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(original);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Called once per finished download, cancel, error or early return from download. The clamp
     * keeps extra calls from driving the count below zero. Example: two downloads start and the
     * count becomes 2. The first DOWNLOADED lowers it to 1 and the service stays in the
     * foreground. The second lowers it to 0, which saves any changes and removes the notification
     * with stopForeground(true).
     */
    private void decrementActive() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Takes the text after the last '/', or after the last '\' when there is no '/'. Examples:
     * "/a/b/song.mp3" gives "song.mp3", "song" is returned unchanged, and null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int slashIndex = path.lastIndexOf('/');
        if (slashIndex < 0) {
            slashIndex = path.lastIndexOf('\\');
        }
        return slashIndex >= 0 ? path.substring(slashIndex + 1) : path;
    }

    /**
     * Each of the three outcomes acts only when the reported name matches savingFile, so late
     * results for an earlier save are ignored. Each one clears savingFile and starts any deferred
     * load. Only SAVED moves lastSaveTime forward, so after CANCELLED or ERROR the cache still
     * counts as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app202103.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The time the save started, so changes recorded while it ran still count as
                    // unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    // The deferred load starts only after savingFile is cleared, so it runs once
                    // the save of the file has ended.
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.mivorio.dev27966.app202103.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.mivorio.dev27966.app202103.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * The MERGE_AND_DELETE extra selects between two modes. In merge mode, a loaded file is folded
     * into the current map and then deleted. In normal mode, a LOADED result is applied only if
     * its file is still current, so a load that finishes after a switch to another file is
     * dropped. Errors in merge mode produce no broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app202103.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeDelete = intent.getBooleanExtra("com.mivorio.dev27966.app202103.extra.MERGE_AND_DELETE", false);
                    if (mergeDelete) {
                        if (mergeCached(filename)) {
                            // The merged entries have not been saved under the current file yet,
                            // so the cache is marked as changed.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFile)) {
                            // filename equals currentFile here, so this takes the registered map
                            // and merges in whatever was collected while the load ran.
                            switchCurrentFile(filename, true);
                            if (filename.equals(pendingLoad)) {
                                pendingLoad = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Clearing loadingFile lets a later loadCache for the same name start
                            // again.
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev27966.app202103.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev27966.app202103.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.FILENAME");
                boolean mergeDelete = intent.getBooleanExtra("com.mivorio.dev27966.app202103.extra.MERGE_AND_DELETE", false);
                // In merge mode, a missing file is only flagged so that mergeAndDelete will not
                // request it again, and no error is broadcast.
                if (mergeDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev27966.app202103.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.FILENAME");
                boolean mergeDelete = intent.getBooleanExtra("com.mivorio.dev27966.app202103.extra.MERGE_AND_DELETE", false);
                if (!mergeDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Maps the downloader's broadcasts onto map status, the pending set and the foreground
     * counter. Every handled action except PROGRESS adjusts state, and CANCELLED and ERROR lower
     * the counter for pending items even when their map is no longer current.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.AUDIO_CACHE_FILENAME");
            // Downloads are tagged with the cache file that was current when they started. After a
            // switch, results for items missing from the current map are ignored, except
            // DOWNLOADED, which is forwarded below; CANCELLED and ERROR still end the download.
            boolean isCurrentFileName = fileName != null && fileName.equals(currentFile);
            if ("com.mivorio.dev27966.app202103.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String original = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.FROM_URI");
                // Marks the item pending so that a repeated download call returns early and a
                // later outcome lowers the counter. download has already added it, and adding it
                // to the set again has no effect.
                if (original != null && original.length() > 0 && (isCurrentFileName || cache.contains(original))) {
                    String downloaded = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.TO_PATH");
                    cache.setStatus(original, CacheItem.CacheItemStatus.DOWNLOADING);
                    addPending(original);
                    broadcastDownloading(original, downloaded);
                }
            }
            if ("com.mivorio.dev27966.app202103.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String original = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.FROM_URI");
                if (original != null && original.length() > 0) {
                    if (isCurrentFileName || cache.contains(original)) {
                        String downloaded = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.TO_PATH");
                        // The downloaded flag is set before the status, so listeners that react to
                        // DOWNLOADED see the flag already set.
                        cache.setDownloaded(original, true);
                        cache.setStatus(original, CacheItem.CacheItemStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev27966.app202103.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            // A cancelled PendingIntent is skipped without notice.
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev27966.app202103.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This must be computed before removePendingDownload, because removing the
                        // entry makes isPending false and the counter would then never be lowered.
                        boolean autoCancelNotify = isCurrentFileName || isPending(original);
                        removePendingDownload(original);
                        broadcastDownloaded(original, downloaded);
                        if (autoCancelNotify) {
                            decrementActive();
                        }
                    }
                    // When the download belongs to another cache file, AudioCacheUpdater is asked
                    // to record it there, and its result comes back to AudioCacheUpdaterReceiver.
                    // The whole downloader intent is passed so its AUTOPLAY extras go along.
                    if (!isCurrentFileName) {
                        String downloaded = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.TO_PATH");
                        broadcastSetDownloaded(fileName, original, downloaded, intent);
                    }
                }
            } else if ("com.mivorio.dev27966.app202103.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String original = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.FROM_URI");
                if (original != null && original.length() > 0 && (isCurrentFileName || cache.contains(original))) {
                    // Both values default to 0 when absent and are cast to int for the
                    // notification's progress bar.
                    long progress = intent.getLongExtra("com.mivorio.dev27966.app202103.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev27966.app202103.extra.TOTAL_BYTES", 0);

                    String downloaded = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.TO_PATH");
                    String downloadedName = "";
                    if (downloaded != null && downloaded.length() > 0) {
                        downloadedName = fileNameOf(downloaded);
                    }

                    Notification notification = getNotificationBuilder().setContentText(downloadedName).
                            setProgress((int) totalBytes, (int) progress, false).build();
                    // Uses the same id as startForeground in download, so this updates the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev27966.app202103.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String original = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.FROM_URI");
                // The branch below handles a result for an item from another file that is missing
                // from the current map. Its status is not touched, but a pending download is still
                // ended so the counter stays balanced.
                if (original != null && original.length() > 0 && (isCurrentFileName || cache.contains(original))) {
                    cache.setStatus(original, CacheItem.CacheItemStatus.CANCELLED);
                    boolean needNotifyCancel = isCurrentFileName || isPending(original);
                    if (needNotifyCancel) {
                        removePendingDownload(original);
                        decrementActive();
                    }
                } else if (isPending(original)) {
                    removePendingDownload(original);
                    decrementActive();
                }
            } else if ("com.mivorio.dev27966.app202103.FileDownloader.broadcast.ERROR".equals(action)) {
                String original = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.FROM_URI");
                if (original != null && original.length() > 0 && (isCurrentFileName || cache.contains(original))) {
                    cache.setStatus(original, CacheItem.CacheItemStatus.ERROR);
                    String errMessage = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.ERROR_MESSAGE");
                    if (errMessage != null && errMessage.length() > 0) {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction("com.mivorio.dev27966.app202103.AudioCache.broadcast.ERROR");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // A non-empty downloader message is sent with the item in FILE. Without one,
                        // broadcastError sends an empty FILE.
                        bcastIntent.putExtra("com.mivorio.dev27966.app202103.extra.ERROR_MESSAGE", errMessage);
                        bcastIntent.putExtra("com.mivorio.dev27966.app202103.extra.FILE", original);
                        broadcastManager.sendBroadcast(bcastIntent);
                    } else {
                        broadcastError();
                    }
                    // Like the DOWNLOADED branch, this lowers the counter for the current file's
                    // downloads or for ones still marked pending.
                    boolean needNotifyCancel = isCurrentFileName || isPending(original);
                    if (needNotifyCancel) {
                        removePendingDownload(original);
                        decrementActive();
                    }
                } else if (isPending(original)) {
                    removePendingDownload(original);
                    decrementActive();
                }
            }
        }
    }

    /**
     * The removalListener field initializer has already run at this point, so the map gets a
     * non-null listener. statusListener is attached later, in onCreate.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(removalListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later. This one uses low importance,
        // is hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioCacheChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCacheChannel.setShowBadge(false);
            audioCacheChannel.enableLights(false);
            audioCacheChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioCacheChannel);
        }

        // Replaces a missing map or the shared AudioCacheMap.EMPTY with a map of this service's
        // own before attaching statusListener.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(removalListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is registered only if not already present. An intent matches only if all
        // of its categories are in the filter, and every filter here lists only CATEGORY_DEFAULT.
        if (downloaderReceiver == null) {
            IntentFilter intensFileDownloaded = new IntentFilter("com.mivorio.dev27966.app202103.FileDownloader.broadcast.DOWNLOADED");
            intensFileDownloaded.addAction("com.mivorio.dev27966.app202103.FileDownloader.broadcast.DOWNLOADING");
            intensFileDownloaded.addAction("com.mivorio.dev27966.app202103.FileDownloader.broadcast.PROGRESS");
            intensFileDownloaded.addAction("com.mivorio.dev27966.app202103.FileDownloader.broadcast.CANCELLED");
            intensFileDownloaded.addAction("com.mivorio.dev27966.app202103.FileDownloader.broadcast.ERROR");
            intensFileDownloaded.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intensFileDownloaded);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentSaved = new IntentFilter("com.mivorio.dev27966.app202103.AudioCacheSaver.broadcast.SAVED");
            intentSaved.addAction("com.mivorio.dev27966.app202103.AudioCacheSaver.broadcast.CANCELLED");
            intentSaved.addAction("com.mivorio.dev27966.app202103.AudioCacheSaver.broadcast.ERROR");
            intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentSaved);
                // Save state is reset when the receiver is registered, so no stale name can block
                // the first save.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentLoaded = new IntentFilter("com.mivorio.dev27966.app202103.AudioCacheLoader.broadcast.LOADED");
            intentLoaded.addAction("com.mivorio.dev27966.app202103.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentLoaded.addAction("com.mivorio.dev27966.app202103.AudioCacheLoader.broadcast.CANCELLED");
            intentLoaded.addAction("com.mivorio.dev27966.app202103.AudioCacheLoader.broadcast.ERROR");
            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentLoaded);
                loadingFile = "";
            }
        }

        // Listens for the results of AudioCacheUpdater jobs started by broadcastSetDownloaded.
        if (updaterReceiver == null) {
            IntentFilter intensDataCommand = new IntentFilter("com.mivorio.dev27966.app202103.AudioCacheUpdater.broadcast.SAVED");
            intensDataCommand.addAction("com.mivorio.dev27966.app202103.AudioCacheUpdater.broadcast.CANCELLED");
            intensDataCommand.addAction("com.mivorio.dev27966.app202103.AudioCacheUpdater.broadcast.ERROR");
            intensDataCommand.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intensDataCommand);
            }
        }
    }

    /**
     * Handles downloads recorded into a cache file other than the current one. SAVED always
     * broadcasts DOWNLOADED. All three outcomes lower the foreground counter only for items still
     * marked pending, since others were already counted down by FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app202103.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String original = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.KEY");
                if (original != null && original.length() > 0) {
                    String downloaded = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev27966.app202103.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev27966.app202103.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // This check comes before removal for the same reason as in the DOWNLOADED
                    // branch of FileDownloaderReceiver.
                    boolean decrement = isPending(original);
                    if (decrement) {
                        removePendingDownload(original);
                        broadcastDownloaded(original, downloaded);
                        decrementActive();
                    } else {
                        broadcastDownloaded(original, downloaded);
                    }
                }
            } else if ("com.mivorio.dev27966.app202103.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String original = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.KEY");
                if (original != null && original.length() > 0) {
                    boolean decrement = isPending(original);
                    if (decrement) {
                        removePendingDownload(original);
                        decrementActive();
                    }
                }
            } else if ("com.mivorio.dev27966.app202103.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String original = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.KEY");
                if (original != null && original.length() > 0) {
                    boolean decrement = isPending(original);
                    if (decrement) {
                        removePendingDownload(original);
                        decrementActive();
                    }
                }
            }
        }
    }

    /**
     * Always saves the current in-memory map, whatever name is given. A SAVE_CACHE request with
     * another filename therefore writes this map under that name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Receivers are unregistered before the final save, so its result broadcasts are not handled
     * by this instance. The listeners are then cleared because the map may still sit in the static
     * registry and must not call back into a destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCacheIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.removalListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only passes the call on to Service; the maps are not trimmed.
        super.onLowMemory();
    }

    /**
     * Skips a name that is already loading. loadingFile is set before the service starts, so
     * results can be matched against it. Unlike a save, the loader is started as a plain service.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                final Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.mivorio.dev27966.app202103.extra.FILENAME", filename);
                loadingFile = filename;
                startService(i);
                if (filename.equals(pendingLoad)) {
                    pendingLoad = "";
                }
            }
        }
    }

    /**
     * START and SET_ITEM do nothing beyond starting the service. START_NOT_STICKY means the system
     * does not restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev27966.app202103.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev27966.app202103.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.FILENAME");
            // A missing filename falls back to the current file. If both are empty, saveCache
            // passes an empty name and startSaver ignores it.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev27966.app202103.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when hasChangedSinceSave is true;
            // otherwise it runs every time.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev27966.app202103.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev27966.app202103.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev27966.app202103.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev27966.app202103.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.mivorio.dev27966.app202103.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev27966.app202103.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev27966.app202103.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.mivorio.dev27966.app202103.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev27966.app202103.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.mivorio.dev27966.app202103.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again.
        return true;
    }

    /**
     * filename must be non-null. Switching to the current file does nothing. On the first switch,
     * while currentFile is empty, merging is requested so entries gathered before any file was
     * chosen can be merged into that file's registered map. Otherwise the outgoing map is
     * registered and saved under its own name before the switch, which does not merge. Example:
     * with current "a" and switchTo("b"), map a is saved as "a", then b's map is taken or loaded.
     */
    @Override
    public void switchTo(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCurrentFile(filename, true);
                    return;
                }
                putCache(currentFile, cache);
                saveCache(currentFile);
            }
            switchCurrentFile(filename, false);
        }
    }

    @Override
    public void setStatus(String original, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setStatus(original, status);
        }
    }

    @Override
    public void setDownloadedFlag(String original, boolean flag) {
        if (cache != null) {
            cache.setDownloaded(original, flag);
        }
    }

    @Override
    public void setProgress(String original, int progress) {
        if (cache != null) {
            cache.setProgress(original, progress);
        }
    }

    @Override
    public boolean enqueueDownload(String originalFileName) {
        return download(originalFileName, false, false, null);
    }

    @Override
    public void cancelDownload(String original) {
        if (cache != null && original != null && original.length() > 0) {
            CacheItem.CacheItemStatus status = cache.getStatus(original);
            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev27966.app202103.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev27966.app202103.extra.FROM_URI", original);
                cancelIntent.putExtra("com.mivorio.dev27966.app202103.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev27966.app202103.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public boolean deleteCached(final String original) {
        if (cache == null || original == null || original.length() == 0 || !CachePrefs.isStorageReady()) {
            return false;
        }
        if (cache.isDownloaded(original)) {
            final String path = cache.getPath(original);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    // On success the callback clears the flag, resets the status to READY and
                    // broadcasts DELETED. On failure it broadcasts an error naming the path.
                    FileDeleteTask deleteFileTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean ok) {
                            if (ok) {
                                cache.setDownloaded(original, false);
                                cache.setStatus(original, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(original, path);
                            } else {
                                broadcastErrorMessage(original, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteFileTask.execute(path);
                } else {
                    cache.setDownloaded(original, false);
                    cache.setStatus(original, CacheItem.CacheItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public CacheItem getCacheItem(String original) {
        if (cache != null) {
            return cache.getItem(original);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean containsItem(String original) {
        if (cache != null) {
            return cache.contains(original);
        }
        return false;
    }

    @Override
    public boolean isInCache(String original) {
        if (cache != null) {
            return cache.isDownloaded(original);
        }
        return false;
    }

    @Override
    public String getCachePath(String original) {
        if (cache != null) {
            return cache.getPath(original);
        } else {
            return "";
        }
    }

    @Override
    public void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean isMarked = false;
            if (filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sp != null) {
                    isMarked = sp.getBoolean("notfound_" + filename, false);
                }
            }
            if (!isMarked && !filename.equals(currentFile)) {
                final Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.mivorio.dev27966.app202103.extra.FILENAME", filename);
                i.putExtra("com.mivorio.dev27966.app202103.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }

    /**
     * Accepts a null set and a null key, and returns false for either.
     */
    final boolean isPending(String original) {
        return pendingDownloads != null && original != null && pendingDownloads.contains(original);
    }

    private void addPending(String original) {
        // Uses ArraySet, so adding a URI that is already present does nothing.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(original);
    }

    /**
     * Sends ERROR with an empty FILE and no message, so receivers cannot tell which item failed.
     */
    final void broadcastError() {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.mivorio.dev27966.app202103.AudioCache.broadcast.ERROR");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.mivorio.dev27966.app202103.extra.FILE", "");
        broadcastManager.sendBroadcast(bcastIntent);
    }

    final void broadcastErrorMessage(String original, String message) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.mivorio.dev27966.app202103.AudioCache.broadcast.ERROR");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.mivorio.dev27966.app202103.extra.ERROR_MESSAGE", message);
        bcastIntent.putExtra("com.mivorio.dev27966.app202103.extra.FILE", original);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    /**
     * The arguments differ by caller. From removalListener they are the album and filename; from
     * deleteCached they are the source URI and the deleted path.
     */
    final void broadcastDeleted(String original, String path) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.mivorio.dev27966.app202103.AudioCache.broadcast.DELETED");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.mivorio.dev27966.app202103.extra.FROM_URI", original);
        bcastIntent.putExtra("com.mivorio.dev27966.app202103.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    /**
     * Sent both for downloads in the current map and for saves in another file reported by
     * AudioCacheUpdater.
     */
    final void broadcastDownloaded(String original, String downloaded) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.mivorio.dev27966.app202103.AudioCache.broadcast.DOWNLOADED");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.mivorio.dev27966.app202103.extra.FROM_URI", original);
        bcastIntent.putExtra("com.mivorio.dev27966.app202103.extra.TO_PATH", downloaded);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.mivorio.dev27966.app202103.AudioCache.broadcast.LOADED");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.mivorio.dev27966.app202103.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    final void broadcastSaved(String filename) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.mivorio.dev27966.app202103.AudioCache.broadcast.SAVED");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.mivorio.dev27966.app202103.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.mivorio.dev27966.app202103.AudioCache.broadcast.CANCELLED");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.mivorio.dev27966.app202103.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    final void broadcastDownloading(String original, String download) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.mivorio.dev27966.app202103.AudioCache.broadcast.DOWNLOADING");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.mivorio.dev27966.app202103.extra.FROM_URI", original);
        bcastIntent.putExtra("com.mivorio.dev27966.app202103.extra.TO_PATH", download);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    /**
     * Does nothing unless the cache file, key and path are all non-empty. All extras from the
     * downloader's intent are copied first, and the three putExtra calls that follow replace any
     * copies of those same keys.
     */
    private void broadcastSetDownloaded(String cacheFile, String original, String downloaded, Intent autoplayIntent) {
        if (cacheFile != null && !cacheFile.isEmpty()) {
            if (original != null && !original.isEmpty()) {
                if (downloaded != null && !downloaded.isEmpty()) {
                    final Intent downThread = new Intent("com.mivorio.dev27966.app202103.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (autoplayIntent != null) {
                        downThread.putExtras(autoplayIntent.getExtras());
                    }
                    downThread.putExtra("com.mivorio.dev27966.app202103.extra.AUDIO_CACHE_FILENAME", cacheFile);
                    downThread.putExtra("com.mivorio.dev27966.app202103.extra.KEY", original);
                    downThread.putExtra("com.mivorio.dev27966.app202103.extra.PATH", downloaded);
                    ContextCompat.startForegroundService(this, downThread);
                }
            }
        }
    }

    /**
     * Returns true at once for an item already pending, without touching the counter. Otherwise it
     * raises the counter and enters the foreground before any check, so every path below ends in
     * either decrementActive or a pending entry whose outcome lowers it. The return value is false
     * only when there is no map, the name is empty, or storage is not ready.
     */
    public final boolean download(final String originalFileName, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(originalFileName)) {
            return true;
        }
        Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (cache != null && originalFileName != null && originalFileName.length() > 0) {
            if (!overwrite && cache.isDownloaded(originalFileName)) {
                final String existPath = cache.getPath(originalFileName);
                // A file flagged as downloaded counts as cached only if it still exists on disk;
                // otherwise it is downloaded again.
                if (new File(existPath).exists()) {
                    cache.setStatus(originalFileName, CacheItem.CacheItemStatus.READY);
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction("com.mivorio.dev27966.app202103.AudioCache.broadcast.ALREADY_IN_CACHE");
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra("com.mivorio.dev27966.app202103.extra.FROM_URI", originalFileName);
                    bcastIntent.putExtra("com.mivorio.dev27966.app202103.extra.TO_PATH", existPath);
                    broadcastManager.sendBroadcast(bcastIntent);
                    // No download is running in this case, so the counter raised above is lowered
                    // straight away.
                    decrementActive();
                    return true;
                }
            }
            if (CachePrefs.isStorageReady()) {
                cache.setStatus(originalFileName, CacheItem.CacheItemStatus.QUEUED);
                // Makes sure the target directory exists before the downloader writes into it.
                new File(cache.getDirectory()).mkdirs();
                // The target name is stored in the map before getPath is read for TO_PATH.
                String targetFileName = cache.createFileName(originalFileName);
                cache.setFileName(originalFileName, targetFileName);
                final Intent downThread = new Intent(this, FileDownloader.class);
                downThread.putExtra("com.mivorio.dev27966.app202103.extra.FROM_URI", originalFileName);
                downThread.putExtra("com.mivorio.dev27966.app202103.extra.TO_PATH", cache.getPath(originalFileName));
                downThread.putExtra("com.mivorio.dev27966.app202103.extra.ACCEPT_HEADER", "audio/*");
                downThread.putExtra("com.mivorio.dev27966.app202103.extra.AUTOPLAY", autoPlay);
                // Tags the request with the file current at this moment, which is how
                // FileDownloaderReceiver later tells whether a result still belongs to the current
                // file.
                downThread.putExtra("com.mivorio.dev27966.app202103.extra.AUDIO_CACHE_FILENAME", currentFile);
                downThread.putExtra("com.mivorio.dev27966.app202103.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    downThread.putExtra("com.mivorio.dev27966.app202103.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The downloader is never asked to overwrite. The overwrite parameter only decides
                // whether the cached-file check above is skipped.
                downThread.putExtra("com.mivorio.dev27966.app202103.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downThread.putStringArrayListExtra("com.mivorio.dev27966.app202103.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(downThread);
                // Marked pending so a repeated request returns early and the outcome broadcast
                // lowers the counter.
                addPending(originalFileName);
                return true;
            }
        }
        // No map, an empty name, or storage not ready: the counter raised above is lowered again.
        decrementActive();
        return false;
    }
}
