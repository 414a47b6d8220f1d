/*
 * Runs a screen end to end in Robolectric. The constructor resets static state, creates
 * AudioService and AudioCacheService, and registers their binders for binds. open builds the
 * activity behind the screen's launcher entry. pump and pumpUntil then repeat rounds that idle the
 * main looper, drop bind requests from the started-service queue, call StartedServices.runStarted,
 * and deliver whatever it left in others. finish tears down the activity before the two services.
 */
package com.mivorio.dev27966.app202103;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A screen started through its launcher entry, with the real AudioService and AudioCacheService
 * bound to it and every service it starts run in turn, as the system would.
 */
final class ScreenSession
{
    /**
     * Package prefix shared by the activity class names and the service action strings.
     */
    static final String P = "com.mivorio.dev27966.app202103.";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    final StartedServices started;
    private final ServiceController<AudioService> audioController;
    private final ServiceController<AudioCacheService> cacheController;
    ActivityController<? extends Activity> controller;
    /**
     * Intents used only to bind; queued starts equal to one of these under filterEquals are
     * dropped.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Rises by one for each intent given to AudioService, starting at 1.
     */
    private int startId;

    ScreenSession() throws Exception
    {
        // These statics outlive a session, so the LocalBroadcastManager instance and the cache
        // maps are nulled; a null target works because the fields are static.
        for (Field field : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"),
                AudioCacheService.class.getDeclaredField("cacheMaps")})
        {
            field.setAccessible(true);
            field.set(null, null);
        }
        // The three managers a screen may use are cleared of any stored list.
        Audio19342_PlaylistManager.setLoadedPlaylist(null);
        Audio19630_PlaylistManager.setCurrentPlaylist(null);
        Audio19631_PlaylistManager.setCurrentPlaylist(null);
        // Every media source reports a 3000 ms duration and no preparation delay, so players can
        // prepare without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        started = new StartedServices(app, cache);
        // The START and cache intents are marked bind-only, while the play-action intent is not,
        // so starts with it still run.
        bindTo(new Intent(P + "audio.action.START", null, app, AudioService.class), audio, true);
        bindTo(new Intent(audio.getPlayAction(), null, app, AudioService.class), audio, false);
        bindTo(new Intent(app, AudioCacheService.class), cache, true);
    }

    /**
     * Binds with the intent reach the service; onlyBound: the intent is never used to start it.
     */
    private void bindTo(Intent intent, android.app.Service service, boolean onlyBound)
    {
        if (onlyBound)
        {
            bindIntents.add(intent);
        }
        // Robolectric returns this service's binder to any bindService call with an equal intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /**
     * The intent the launcher sends for the screen, found among the app's MAIN/LAUNCHER entries.
     */
    Intent launcherIntent(String screen)
    {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0))
        {
            if (info.activityInfo.name.equals(P + screen))
            {
                // The explicit intent keeps ACTION_MAIN and the LAUNCHER category, as a tap on the
                // launcher entry would.
                return new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        throw new AssertionError("No launcher entry for " + screen);
    }

    @SuppressWarnings("unchecked")
    MivorioActivity open(String screen) throws Exception
    {
        Intent intent = launcherIntent(screen);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // it is returned.
        controller = Robolectric.buildActivity(type, intent).setup();
        return (MivorioActivity) controller.get();
    }

    MivorioActivity start(String screen) throws Exception
    {
        open(screen);
        // Services started during the activity's startup run before the activity is handed back.
        pump();
        return (MivorioActivity) controller.get();
    }

    /**
     * Idles the main thread and runs started services until nothing is left to do.
     */
    void pump() throws Exception
    {
        // The cap of 100 rounds turns an endless start loop into a failure instead of a hang.
        int rounds = 0;
        while (round())
        {
            if (++rounds > 100)
            {
                throw new AssertionError("Services kept starting each other");
            }
        }
    }

    /**
     * Pumps until the condition holds; downloads and other workers run on their own threads.
     */
    void pumpUntil(BooleanSupplier condition) throws Exception
    {
        // The 15 s deadline is checked only when a round finds nothing to run, with a 5 ms sleep
        // between such idle checks.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean())
        {
            if (!round())
            {
                if (System.currentTimeMillis() > end)
                {
                    throw new AssertionError("Timed out");
                }
                Thread.sleep(5);
            }
        }
    }

    private boolean round() throws Exception
    {
        // Idling first lets queued posts issue their starts before the queue is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        dropBinds();
        // After dropBinds the queue holds only real starts, so an empty queue means this round had
        // nothing to do.
        if (shadowOf(app).peekNextStartedService() == null)
        {
            return false;
        }
        started.runStarted();
        // A copy is iterated so the shared list can be cleared before its intents run.
        List<Intent> intents = new ArrayList<>(started.others);
        started.others.clear();
        for (Intent intent : intents)
        {
            run(intent);
        }
        // Idles again so the services' broadcasts and posts are handled before the next round
        // checks for more work.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /**
     * Robolectric queues each bind as a started service; binds are not starts, so they are dropped.
     * A play intent that also binds is run twice, which the service takes as one request.
     */
    private void dropBinds()
    {
        List<Intent> starts = new ArrayList<>();
        Intent intent;
        // The whole queue is drained first, because re-queuing inside this loop would pull the
        // same intents straight back out.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            starts.add(intent);
        }
        for (Intent start : starts)
        {
            if (!bindIntents.stream().anyMatch(start::filterEquals))
            {
                // Real starts go back into the shadow queue, where the next check in round() sees
                // them.
                app.startService(start);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) throws Exception
    {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        // AudioService is one long-lived instance, so it receives onStartCommand with a rising
        // start id instead of being rebuilt.
        if (type == AudioService.class)
        {
            audio.onStartCommand(intent, 0, ++startId);
            return;
        }
        // Any other class is treated as an IntentService, built for this intent, run on the
        // calling thread and destroyed afterwards.
        ServiceController<? extends IntentService> worker =
                Robolectric.buildService((Class<? extends IntentService>) type, intent).create();
        // Looked up on IntentService, where it is declared, and dispatched to the subclass's
        // override.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(worker.get(), intent);
        worker.destroy();
    }

    void finish()
    {
        if (controller != null)
        {
            controller.pause().stop().destroy();
        }
        cacheController.destroy();
        audioController.destroy();
    }

    /**
     * The texts on screen, top to bottom, skipping hidden and empty ones.
     */
    static List<String> visibleTexts(View view)
    {
        List<String> texts = new ArrayList<>();
        // isShown also checks ancestors, so a hidden view ends the walk for its whole subtree.
        if (!view.isShown())
        {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup)
        {
            // Depth-first in child order; a view that is both a TextView and a ViewGroup adds its
            // own text before its children's.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
