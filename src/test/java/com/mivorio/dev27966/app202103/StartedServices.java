/*
 * Test helper that drains Robolectric's record of started-service intents and hands each one to a
 * service instance it drives by hand. pumpUntil alternates main-looper idling with runStarted
 * until a condition holds or 15 seconds pass, so work that background threads post back can start
 * further services. The FileDownloader controller and its start count persist across calls, so a
 * stop request can be matched against the latest start id.
 */
package com.mivorio.dev27966.app202103;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the services the app starts, the way the system would: the cache workers one intent at a
 * time, FileDownloader as one live IntentService on its own thread, AudioCacheService through
 * onStartCommand. Intents for other components are kept in {@link #others}.
 */
final class StartedServices
{
    /**
     * Intents addressed to unrecognised or missing components, kept in start order so tests can
     * inspect them.
     */
    final List<Intent> others = new ArrayList<>();
    private final Application app;
    private final AudioCacheService cacheService;
    /**
     * Null whenever no live FileDownloader exists. downloaderStarts counts the start ids handed
     * out since it was created, and the first start gets 1.
     */
    private ServiceController<FileDownloader> downloader;
    private int downloaderStarts;

    StartedServices(Application app, AudioCacheService cacheService)
    {
        this.app = app;
        this.cacheService = cacheService;
    }

    void runStarted()
    {
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop ends when the queue is
        // empty. Services started during a delivery are picked up in the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            deliver(intent);
        }
        // An IntentService stops once it has handled its last start.
        if (downloader != null && shadowOf(downloader.get()).getStopSelfId() == downloaderStarts)
        {
            // For example, after three starts, stopSelf(3) leaves a stop id of 3 equal to
            // downloaderStarts, so the service is destroyed. The next FileDownloader intent then
            // builds a fresh instance whose count restarts at 0.
            downloader.destroy();
            downloader = null;
        }
    }

    void pumpUntil(BooleanSupplier done)
    {
        // The deadline uses the wall clock because the background threads run in real time, not on
        // Robolectric's scheduler.
        long end = System.currentTimeMillis() + 15000;
        while (true)
        {
            // Idling before runStarted runs main-thread posts that may start services. Idling
            // after it lets those services' callbacks run before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            runStarted();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
            {
                return;
            }
            if (System.currentTimeMillis() > end)
            {
                fail("timed out");
            }
            try
            {
                // A short pause lets background threads make progress between rounds instead of
                // spinning.
                Thread.sleep(5);
            } catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    private void deliver(Intent intent)
    {
        // An intent without a component maps to "" and falls through to others.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
        if (name.equals(FileDownloader.class.getName()))
        {
            if (downloader == null)
            {
                downloader = Robolectric.buildService(FileDownloader.class).create();
                downloaderStarts = 0;
            }
            ShadowService shadow = shadowOf(downloader.get());
            // The stop state is taken before the start so the check below can tell whether this
            // start changed it.
            boolean stopped = shadow.isStoppedBySelf();
            int stopId = shadow.getStopSelfId();
            // Pre-increment hands out start ids 1, 2, 3, and so on, which runStarted compares with
            // the last stop id.
            downloader.get().onStartCommand(intent, 0, ++downloaderStarts);
            // stopSelf() without an id (a cancel it took) ends the service and drops its queue.
            if (!stopped && shadow.isStoppedBySelf() && shadow.getStopSelfId() == stopId)
            {
                // The condition means the service became stopped while its stop id stayed the
                // same, which is how the id-less stop is detected.
                downloader.destroy();
                downloader = null;
            }
        }
        else if (name.equals(AudioCacheLoader.class.getName()))
        {
            // Each cache worker intent gets a new instance that handles it synchronously and is
            // destroyed at once, so no state carries from one intent to the next.
            ServiceController<AudioCacheLoader> worker = Robolectric.buildService(AudioCacheLoader.class, intent).create();
            worker.get().onHandleIntent(intent);
            worker.destroy();
        }
        else if (name.equals(AudioCacheSaver.class.getName()))
        {
            ServiceController<AudioCacheSaver> worker = Robolectric.buildService(AudioCacheSaver.class, intent).create();
            // This is checked after create but before the intent is handled, so the service must
            // go to the foreground during onCreate.
            assertForeground(worker.get());
            worker.get().onHandleIntent(intent);
            worker.destroy();
        }
        else if (name.equals(AudioCacheUpdater.class.getName()))
        {
            ServiceController<AudioCacheUpdater> worker = Robolectric.buildService(AudioCacheUpdater.class, intent).create();
            assertForeground(worker.get());
            worker.get().onHandleIntent(intent);
            worker.destroy();
        }
        else if (name.equals(AudioCacheService.class.getName()))
        {
            // The caller's instance is reused for every start, always with flags 0 and start id 0.
            cacheService.onStartCommand(intent, 0, 0);
        }
        else
        {
            others.add(intent);
        }
    }

    private static void assertForeground(android.app.Service service)
    {
        if (shadowOf(service).getLastForegroundNotification() == null)
        {
            fail(service.getClass().getSimpleName() + " was started for the foreground but did not go there");
        }
    }
}
