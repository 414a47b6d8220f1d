/*
 * Runs AudioCacheService under Robolectric against a local HTTP server and checks it through its
 * local broadcasts, its files and its notification. The server serves TRACK for any path, as
 * text/html for .html names so the service refuses it, and for names registered with gate serves
 * LONG_TRACK but stalls after five sixths until the test releases it. Each test starts with the
 * broadcast manager and the service's cache maps cleared by reflection, a fresh service and a
 * receiver collecting every cache broadcast in order, which received and statuses search. tearDown
 * releases every gate so stalled server threads can finish.
 */
package com.mivorio.dev27966.app202103;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String P = "com.mivorio.dev27966.app202103.";
    /**
     * TRACK holds a counting byte pattern so a copied file is compared byte by byte; LONG_TRACK, 3
     * MiB of zeros, is served only for gated names.
     */
    private static final byte[] TRACK = new byte[10000];
    private static final byte[] LONG_TRACK = new byte[3 * 1024 * 1024];

    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * gates holds the latch each stalled response waits on; arrived is counted down once the first
     * part of that response has been sent.
     */
    private final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();
    private final Map<String, CountDownLatch> arrived = new ConcurrentHashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private StartedServices services;

    static
    {
        for (int i = 0; i < TRACK.length; i++)
        {
            TRACK[i] = (byte) i;
        }
    }

    @Before
    public void setUp() throws Exception
    {
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheMaps");
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange ->
        {
            // The path without its leading slash, so /one.mp3 becomes one.mp3, is what requests
            // and gates are keyed by.
            String name = exchange.getRequestURI().getPath().substring(1);
            requests.add(name);
            boolean page = name.endsWith(".html");
            // A gated name stalls after 3145728 * 5 / 6 = 2621440 bytes, counting down arrived and
            // waiting on its gate; other names are sent whole.
            byte[] body = gates.containsKey(name) ? LONG_TRACK : TRACK;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                int first = gates.containsKey(name) ? body.length * 5 / 6 : body.length;
                out.write(body, 0, first);
                out.flush();
                if (gates.containsKey(name))
                {
                    arrived.get(name).countDown();
                    gates.get(name).await();
                }
                out.write(body, first, body.length - first);
            } catch (InterruptedException e)
            {
                throw new IOException(e);
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        startService();
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // Only these actions reach the list; the default category is added so broadcasts carrying
        // it still match.
        for (String action : new String[] {"STATUS_CHANGE", "ERROR", "DELETED", "DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "LOADED", "SAVED"})
        {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown()
    {
        server.stop(0);
        for (CountDownLatch gate : gates.values())
        {
            gate.countDown();
        }
    }

    @Test
    public void downloadIntentCachesAWebItemAndStartsItsPlayer() throws Exception
    {
        String url = url("one.mp3");
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(P + "extra.FROM_URI", url);
        download.putExtra(P + "extra.AUTOPLAY", true);
        download.putExtra(P + "extra.AUTOPLAY_INTENT", player());
        // The DOWNLOAD intent with AUTOPLAY and a player PendingIntent must cache the file and
        // then start that player.
        controller.withIntent(download).startCommand(0, 1);
        services.pumpUntil(() -> received("DOWNLOADED", url) != null);

        String path = service.getCachePath(url);
        // The cache file sits directly in the files directory's audio_cache folder and holds
        // exactly the served bytes.
        assertEquals(new File(app.getFilesDir(), "audio_cache").getPath(), new File(path).getParent());
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, received("DOWNLOADING", url).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(path, received("DOWNLOADED", url).getStringExtra(P + "extra.TO_PATH"));
        // The set drops repeats but keeps first-seen order, so QUEUED, DOWNLOADING, DOWNLOADING,
        // DOWNLOADED passes, while any other status or order fails.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", new LinkedHashSet<>(statuses(url)).toString());
        assertTrue(service.isInCache(url));
        assertEquals(path, service.getCachePath(service.getCacheItem(url).fileName));
        assertEquals(1, services.others.size());
        assertEquals(P + "audio.action.PLAY", services.others.get(0).getAction());
    }

    @Test
    public void downloadForAFileNoLongerCurrentIsMarkedThroughTheUpdater() throws Exception
    {
        String url = url("two.mp3");
        service.switchTo("audio_cache.dat");
        services.pumpUntil(() -> true);
        // Switching maps while the download runs checks that completion is written into
        // audio_cache.dat on disk, not into other.dat.
        service.download(url, false, true, player());
        service.switchTo("other.dat");
        services.pumpUntil(() -> received("DOWNLOADED", url) != null);

        AudioCacheMap saved = AudioCacheMap.load(app.getFileStreamPath("audio_cache.dat"));
        assertTrue(saved.isDownloaded(url));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, saved.getStatus(url));
        assertEquals(1, services.others.size());
        // isInCache answers for the current map only, so the download shows again after switching
        // back.
        assertFalse(service.isInCache(url));
        service.switchTo("audio_cache.dat");
        assertTrue(service.isInCache(url));
        assertTrue(new File(service.getCachePath(url)).exists());

        // A failed download for a file no longer current is released too.
        String page = url("two.html");
        // The .html page is served as text/html, so this download fails; after the switch the
        // pending entry must still clear and leave no notification.
        service.download(page, false, false, null);
        service.switchTo("other.dat");
        services.pumpUntil(() -> !service.isPending(page));
        assertNull(notification());
    }

    @Test
    public void downloadsRunOneAtATimeUnderANotificationAndCancelStopsOne() throws Exception
    {
        String first = url("first.mp3");
        String second = url("second.mp3");
        String third = url("third.mp3");
        gate("first.mp3");
        gate("second.mp3");
        service.enqueueDownload(first);
        service.enqueueDownload(second);
        // Waits until the first response stalls with progress shown; the sleep and extra pump give
        // a second download time to appear in requests if it had been started.
        services.pumpUntil(() -> arrived.get("first.mp3").getCount() == 0 && notification() != null
                && notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        Thread.sleep(200);
        services.pumpUntil(() -> true);
        assertEquals(Collections.singletonList("first.mp3"), requests);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADING, service.getCacheItem(first).status);
        assertEquals(CacheItem.CacheItemStatus.QUEUED, service.getCacheItem(second).status);
        // The notification's maximum is the full response length and its text the cache file's
        // name.
        assertEquals(LONG_TRACK.length, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(service.getCachePath(first)).getName(), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        gates.get("first.mp3").countDown();
        // Releasing the first lets the second start, and the notification stays while it runs; it
        // goes, and the service leaves foreground, only after the last download.
        services.pumpUntil(() -> service.isInCache(first) && arrived.get("second.mp3").getCount() == 0);
        assertNotNull(notification());
        gates.get("second.mp3").countDown();
        services.pumpUntil(() -> service.isInCache(second));
        assertNull(notification());
        assertTrue(shadowOf(service).isForegroundStopped());

        gate("third.mp3");
        service.enqueueDownload(third);
        services.pumpUntil(() -> arrived.get("third.mp3").getCount() == 0
                && service.getCacheItem(third).status == CacheItem.CacheItemStatus.DOWNLOADING);
        // Cancelling while the response stalls, then releasing the gate, must end with two
        // CANCELLED broadcasts and no file, download flag or notification.
        service.cancelDownload(third);
        services.pumpUntil(() -> true);
        gates.get("third.mp3").countDown();
        services.pumpUntil(() -> Collections.frequency(statuses(third), CacheItem.CacheItemStatus.CANCELLED) == 2);
        assertFalse(service.isInCache(third));
        assertFalse(new File(service.getCachePath(third)).exists());
        assertNull(received("DOWNLOADED", third));
        assertNull(notification());
    }

    @Test
    public void deleteRemovesTheFileAndAFailedDeleteIsAnError() throws Exception
    {
        String url = url("three.mp3");
        service.download(url, false, false, null);
        services.pumpUntil(() -> service.isInCache(url));
        String path = service.getCachePath(url);
        assertTrue(service.deleteCached(url));
        services.pumpUntil(() -> received("DELETED", url) != null);
        assertEquals(path, received("DELETED", url).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(url));
        // After a delete the item stays known to the map with status READY.
        assertEquals(CacheItem.CacheItemStatus.READY, service.getCacheItem(url).status);

        // A non-empty directory at the cache path makes the file deletion fail; with the download
        // flag set again, the DELETE intent must report this as ERROR and keep the item cached.
        assertTrue(new File(path, "inside").mkdirs());
        service.setDownloadedFlag(url, true);
        Intent delete = new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(P + "extra.FROM_URI", url);
        controller.withIntent(delete).startCommand(0, 2);
        services.pumpUntil(() -> received("ERROR", url) != null);
        assertEquals("Unable to delete " + path, received("ERROR", url).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isInCache(url));
    }

    @Test
    public void cacheSurvivesARestartAndOldScreenFilesAreMergedOnce() throws Exception
    {
        String url = url("four.mp3");
        String queued = url("five.mp3");
        service.switchTo("audio_cache.dat");
        service.download(url, false, false, null);
        // Waiting for SAVED makes sure the download reached disk before the service is destroyed.
        services.pumpUntil(() -> received("SAVED", "audio_cache.dat") != null);

        controller.destroy();
        // Clearing the maps again after destroy forces the restarted service to load everything
        // from files.
        clearStatic(AudioCacheService.class, "cacheMaps");
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus(queued, CacheItem.CacheItemStatus.QUEUED);
        old.save(app.getFileStreamPath("Audio19342_cache.dat"));
        broadcasts.clear();
        startService();
        service.switchTo("audio_cache.dat");
        // Merging the older file must load it, fold its QUEUED entry into audio_cache.dat and
        // delete the file.
        service.mergeAndDelete("Audio19342_cache.dat");
        services.pumpUntil(() -> received("LOADED", "Audio19342_cache.dat") != null
                && !app.getFileStreamPath("Audio19342_cache.dat").exists());
        assertNotNull(received("LOADED", "audio_cache.dat"));
        assertTrue(service.isInCache(url));
        assertEquals(CacheItem.CacheItemStatus.QUEUED, service.getCacheItem(queued).status);

        // Merging a missing file, then repeating both names, must leave the app with no further
        // started service recorded.
        service.mergeAndDelete("Audio19630_cache.dat");
        services.pumpUntil(() -> true);
        service.mergeAndDelete("Audio19630_cache.dat");
        service.mergeAndDelete("Audio19342_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void progressAndStatusChangesAreBroadcastAndSaved() throws Exception
    {
        String url = url("six.mp3");
        service.switchTo("audio_cache.dat");
        services.pumpUntil(() -> true);
        // Together these two calls must produce exactly two PLAYING status broadcasts.
        service.setStatus(url, CacheItem.CacheItemStatus.PLAYING);
        service.setProgress(url, 4200);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        // With ONLY_IF_CHANGED the first request saves the changed map; the second, with nothing
        // changed since, must start no service.
        save.putExtra(P + "extra.ONLY_IF_CHANGED", true);
        controller.withIntent(save).startCommand(0, 1);
        services.pumpUntil(() -> received("SAVED", "audio_cache.dat") != null);

        assertEquals("[PLAYING, PLAYING]", statuses(url).toString());
        AudioCacheMap saved = AudioCacheMap.load(app.getFileStreamPath("audio_cache.dat"));
        assertEquals(CacheItem.CacheItemStatus.PLAYING, saved.getStatus(url));
        assertEquals(4200, saved.getItem(url).progress);
        controller.withIntent(save).startCommand(0, 2);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aCachedItemIsReadyAndAPageInsteadOfAudioIsAnError() throws Exception
    {
        String url = url("seven.mp3");
        String page = url("seven.html");
        service.download(url, false, false, null);
        services.pumpUntil(() -> service.isInCache(url));
        // A second download of a cached URL must not request it again; it broadcasts
        // ALREADY_IN_CACHE and sets READY.
        service.download(url, false, false, null);
        services.pumpUntil(() -> received("ALREADY_IN_CACHE", url) != null);
        assertEquals(CacheItem.CacheItemStatus.READY, service.getCacheItem(url).status);
        assertEquals(1, Collections.frequency(requests, "seven.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());

        service.enqueueDownload(page);
        // The status turns ERROR before the ERROR broadcast is waited for, whose message must name
        // the text/html content type.
        services.pumpUntil(() -> service.getCacheItem(page).status == CacheItem.CacheItemStatus.ERROR);
        services.pumpUntil(() -> received("ERROR", page) != null);
        assertTrue(received("ERROR", page).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(service.isInCache(page));
    }

    private void startService()
    {
        // Only create is called, so each test sends its intents itself through controller.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        services = new StartedServices(app, service);
    }

    private String url(String name)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void gate(String name)
    {
        arrived.put(name, new CountDownLatch(1));
        gates.put(name, new CountDownLatch(1));
    }

    private PendingIntent player()
    {
        // Request code 1 with no flags; the tests only check that a PLAY intent for AudioService
        // is started.
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        return PendingIntent.getService(app, 1, play, 0);
    }

    private Notification notification()
    {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null once the service has cancelled its download notification.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    /**
     * The last broadcast of that action naming key (a URL or a file name) in any extra.
     */
    private Intent received(String action, String key)
    {
        // Scanning goes on after a match so the last one wins; a null key matches any broadcast of
        // the action.
        Intent found = null;
        for (Intent intent : broadcasts)
        {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action) && (key == null
                    || key.equals(intent.getStringExtra(P + "extra.FROM_URI")) || key.equals(intent.getStringExtra(P + "extra.FILE"))
                    || key.equals(intent.getStringExtra(P + "extra.FILENAME"))))
            {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Statuses of STATUS_CHANGE broadcasts for the URL in arrival order, repeats kept.
     */
    private List<CacheItem.CacheItemStatus> statuses(String url)
    {
        List<CacheItem.CacheItemStatus> list = new ArrayList<>();
        for (Intent intent : broadcasts)
        {
            if (intent.getAction().equals(P + "AudioCache.broadcast.STATUS_CHANGE") && url.equals(intent.getStringExtra(P + "extra.FILE")))
            {
                list.add(CacheItem.CacheItemStatus.valueOf(intent.getStringExtra(P + "extra.STATUS")));
            }
        }
        return list;
    }

    private static void clearStatic(Class<?> owner, String name) throws Exception
    {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // Setting a static to null resets it; here that is the broadcast manager singleton and the
        // service's static cache maps.
        field.set(null, null);
    }
}
