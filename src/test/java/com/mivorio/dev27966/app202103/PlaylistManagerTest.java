/*
 * Drives each playlist manager service through its load, save, expand and cancel jobs by calling
 * onHandleIntent directly on the test thread, then checks the local broadcasts it sends and the
 * status and playlist it keeps in static state. Each parameter row pairs a screen name with a
 * manager class. The screen name builds the action and broadcast prefix and the owner id, while
 * extras share one fixed prefix. Static helpers whose names differ between managers are reached by
 * reflection through call. After each job, actions() must run, so that the main looper delivers
 * the queued broadcasts before they are checked.
 */
package com.mivorio.dev27966.app202103;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs each job through every one of the seven managers; they are separate code with one protocol.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Extra keys use this single prefix for every manager, unlike actions and broadcasts, which
     * carry the screen name (see prefix()).
     */
    private static final String EXTRA = "com.mivorio.dev27966.app202103.PlaylistManager.extra.";

    /**
     * The {0} pattern labels each run with the screen string, so a failure names the manager it
     * came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers()
    {
        // The screen name in each row must match the class, because a FRESH load's PLAYLIST_ID is
        // compared with owner(), which is built from it.
        return Arrays.asList(new Object[][] {
                {"Audio19340", Audio19340_PlaylistManager.class}, {"Audio19341", Audio19341_PlaylistManager.class},
                {"Audio19342", Audio19342_PlaylistManager.class}, {"Audio19630", Audio19630_PlaylistManager.class},
                {"Audio19631", Audio19631_PlaylistManager.class}, {"Audio19632", Audio19632_PlaylistManager.class},
                {"Audio19633", Audio19633_PlaylistManager.class}});
    }

    private final String screen;
    private final Class<? extends IntentService> type;
    /**
     * Created fresh in setUp; jobs run on it by reflection rather than through startService.
     */
    private IntentService service;
    /**
     * Filled by receiver as broadcasts are delivered on the main looper; actions() drains it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The final broadcast of the batch most recently drained by actions(), returned by run() so
     * tests can read its extras.
     */
    private Intent last;
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent);
        }
    };

    public PlaylistManagerTest(String screen, Class<? extends IntentService> type)
    {
        this.screen = screen;
        this.type = type;
    }

    @Before
    public void setUp() throws Exception
    {
        // create() runs onCreate but not onStartCommand, so no job runs until handle() is called.
        service = Robolectric.buildService(type).create().get();
        // The stored playlist is static and outlives the service object, so it is cleared here;
        // the cast makes the varargs array hold one null element instead of being a null array.
        call("setLoadedPlaylist|setCurrentPlaylist", (Playlist) null);
        IntentFilter filter = new IntentFilter();
        // The receiver listens for the five broadcast names the managers send, under this screen's
        // prefix.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix() + "broadcast." + name);
        // Every category on an intent must appear in the filter for it to match, so broadcasts
        // carrying the default category are still received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown()
    {
        // Unregistering keeps this receiver from collecting later tests' broadcasts through the
        // shared LocalBroadcastManager.
        LocalBroadcastManager.getInstance(service).unregisterReceiver(receiver);
    }

    @Test
    public void loadTellsFreshFromStaleMissingAndUnnamedFiles() throws Exception
    {
        // Written now, so its timestamp falls inside load()'s 60000 ms age limit.
        new Playlist.PlaylistLoader(tracks("a.wav", "b.wav")).write(service, "fresh.json");
        try (OutputStream out = service.openFileOutput("stale.json", Context.MODE_PRIVATE))
        {
            // A hand-written file with timestamp 1000, far older than 60000 ms before now, so it
            // loads as STALE.
            out.write("{\"timestamp\":1000,\"playlist\":{\"id\":\"old\",\"items\":[]}}".getBytes("UTF-8"));
        }

        Intent loaded = run(load("fresh.json"), "PLAYLIST_LOADED", PlaylistStatus.FRESH);
        assertEquals(owner(), loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("b.wav", current().urlAt(1));

        // STALE and NOT_FOUND both end in PLAYLIST_NOT_LOADED; the STATUS extra carries the enum
        // name as text.
        assertEquals("STALE", run(load("stale.json"), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE).getStringExtra(EXTRA + "STATUS"));
        run(load("missing.json"), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        // An empty filename ends in ERROR, not in NOT_FOUND.
        run(load(""), "ERROR", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandThenSaveWritesAListThatLoadsBack() throws Exception
    {
        // An empty list owned by this screen; the expand job fills it from the arrays that
        // expand() names.
        Playlist seed = new Playlist.PlaylistExpander(owner(), "Tones").build();
        call("setLoadedPlaylist|setCurrentPlaylist", seed);
        // A separate AudioService holding the seed lets the test check that expansion hands the
        // new list object to the player.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.setPlaylist(seed);

        // SAVE_AFTER_EXPANDING makes one job expand and then write list.json, giving two
        // broadcasts in that order.
        handle(expand().putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(Arrays.asList(prefix() + "broadcast.PLAYLIST_EXPANDED", prefix() + "broadcast.PLAYLIST_SAVED"), actions());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = current();
        assertSame(expanded, player.getPlaylist());
        assertEquals(6, expanded.size());
        // matches ignores item count (PlaylistTest shows 2- and 3-track lists matching), so it
        // ties the six-item list back to the empty seed.
        assertTrue(expanded.matches(seed));

        // Reading the saved file gives a new object with equivalent items; its folder comes back
        // as the screen name, and item 3 is the first web entry.
        run(load("list.json"), "PLAYLIST_LOADED", PlaylistStatus.FRESH);
        Playlist loaded = current();
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isEquivalent(expanded));
        assertEquals(screen, loaded.folder);
        assertEquals("Tone F4 (web)", loaded.getItem(3).title);
    }

    @Test
    public void saveWritesTheCurrentListAndRejectsMissingListOrName() throws Exception
    {
        // A one-track list is set directly, so save has something to write without running a load
        // or an expand first.
        call("setLoadedPlaylist|setCurrentPlaylist", tracks("a.wav"));
        run(save("saved.json"), "PLAYLIST_SAVED", PlaylistStatus.SAVED);
        assertTrue(service.getFileStreamPath("saved.json").exists());

        // An empty filename and having no current list both end in ERROR with ERROR_SAVING.
        run(save(""), "ERROR", PlaylistStatus.ERROR_SAVING);
        call("setLoadedPlaylist|setCurrentPlaylist", (Playlist) null);
        run(save("saved.json"), "ERROR", PlaylistStatus.ERROR_SAVING);
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception
    {
        call("setLoadedPlaylist|setCurrentPlaylist", new Playlist.PlaylistExpander(owner(), "Tones").build());
        handle(expand());
        new Playlist.PlaylistLoader(tracks("a.wav")).write(service, "list.json");
        // Discards the expand job's broadcasts, so the run() calls below see only the jobs after
        // cancelling.
        actions();
        // CANCEL goes through onStartCommand rather than onHandleIntent, and the service is
        // expected to stop itself there.
        service.onStartCommand(new Intent(prefix() + "action.CANCEL", null, service, type), 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // After cancelling, later load and expand jobs end in ERROR with the matching cancelled
        // status, and the six-item list from before is kept.
        Intent error = run(load("list.json"), "ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        run(expand(), "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(6, current().size());
    }

    @Test
    public void statusHelpersReadWhatTheServiceStored() throws Exception
    {
        // No job has run yet in this test, so the stored status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        call("setLoadedPlaylist|setCurrentPlaylist", tracks("a.wav"));
        // Without the array ids the job stops inside EXPANDING, as the managers' comments say.
        assertThrows(Resources.NotFoundException.class, () -> handle(new Intent(prefix() + "action.EXPAND", null, service, type)));
        assertEquals(PlaylistStatus.EXPANDING, status());
        // EXPANDING counts as both loading-or-expanding and saving-or-expanding; some managers
        // name these helpers isLoading and isSaving.
        assertTrue(flag("isExpanding") && flag("isLoadingOrExpanding|isLoading") && flag("isSavingOrExpanding|isSaving"));

        run(load("missing.json"), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        // A finished load, even a NOT_FOUND one, clears all three flags.
        assertFalse(flag("isExpanding") || flag("isLoadingOrExpanding|isLoading") || flag("isSavingOrExpanding|isSaving"));
    }

    /**
     * Actions and broadcasts are namespaced by screen, e.g.
     * com.mivorio.dev27966.app202103.Audio19340.PlaylistManager.action.LOAD.
     */
    private String prefix()
    {
        return "com.mivorio.dev27966.app202103." + screen + ".PlaylistManager.";
    }

    private String owner()
    {
        // The id a playlist owned by this screen carries; a FRESH load reports it as PLAYLIST_ID.
        return "com.mivorio.dev27966.app202103." + screen;
    }

    private Playlist tracks(String... files)
    {
        // Each file name doubles as its own title and description, and every entry is typed as an
        // asset.
        String[] types = new String[files.length];
        Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander(owner(), "Tracks").addTracks(files, files, files, types).build();
    }

    private Intent load(String filename)
    {
        // The 60000 ms limit separates fresh.json, written during the test, from stale.json with
        // its timestamp of 1000.
        return new Intent(prefix() + "action.LOAD", null, service, type).putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);
    }

    private Intent save(String filename)
    {
        return new Intent(prefix() + "action.SAVE", null, service, type).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand()
    {
        // Every manager is expanded from the Audio19342 arrays, so expansion results do not depend
        // on the screen under test.
        return new Intent(prefix() + "action.EXPAND", null, service, type)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio19342_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio19342_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio19342_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio19342_track_types);
    }

    /**
     * Earlier broadcasts from the same job are allowed; only the last one and the stored status
     * are checked, and that last intent is returned.
     */
    private Intent run(Intent job, String broadcast, PlaylistStatus expected) throws Exception
    {
        handle(job);
        List<String> actions = actions();
        assertEquals(prefix() + "broadcast." + broadcast, actions.get(actions.size() - 1));
        assertEquals(expected, status());
        return last;
    }

    private void handle(Intent intent) throws Exception
    {
        // onHandleIntent is protected, so it is looked up on the concrete class and invoked
        // directly, keeping the job on the test thread instead of a worker thread.
        Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        try
        {
            onHandleIntent.invoke(service, intent);
        }
        catch (InvocationTargetException e)
        {
            // Unwrapping lets assertThrows see the job's own exception, e.g.
            // Resources.NotFoundException, rather than the reflection wrapper.
            throw (Exception) e.getCause();
        }
    }

    private List<String> actions()
    {
        // Local broadcasts are posted to the main looper, so idling it delivers them to receiver
        // before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction());
        // Taken before the clear so run() can return the final broadcast; it is null when nothing
        // was sent.
        last = broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
        broadcasts.clear();
        return actions;
    }

    private PlaylistStatus status() throws Exception
    {
        // The status helper is given the application context, not the service under test.
        return (PlaylistStatus) call("readStatus|getStatus", (ContextWrapper) RuntimeEnvironment.getApplication());
    }

    private boolean flag(String names) throws Exception
    {
        return (Boolean) call(names, (ContextWrapper) RuntimeEnvironment.getApplication());
    }

    private Playlist current() throws Exception
    {
        // With no arguments, call matches only a zero-parameter getter of either name.
        return (Playlist) call("getLoadedPlaylist|getCurrentPlaylist");
    }

    /**
     * The managers name their static helpers differently; the first of the names the class has is called.
     */
    private Object call(String names, Object... args) throws Exception
    {
        // A method matches when it is static, has one of the names and has as many parameters as
        // arguments given; parameter types are not compared.
        for (Method method : type.getDeclaredMethods())
        {
            if (Modifier.isStatic(method.getModifiers()) && Arrays.asList(names.split("\\|")).contains(method.getName())
                    && method.getParameterCount() == args.length)
            {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        // The message lists every name tried, so a helper missing under all of them is easy to
        // spot.
        throw new NoSuchMethodException(type.getSimpleName() + "." + names);
    }
}
