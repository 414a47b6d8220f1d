/*
 * Drives AudioService under Robolectric by handing it start-command intents directly and moving
 * the main looper's clock forward, then checks its state, its playlist position and the local
 * broadcasts it sends. setUp registers fake media for four web URLs and subscribes one receiver to
 * the service's five broadcast actions, so every broadcast lands in received. It then creates the
 * service and takes the instance out of its binder. Each test sets a playlist, sends actions
 * through send or playAndPrepare, and reads broadcasts back through extras. Preparation and
 * playback run on the shadow player's scheduled timers, so an assertion only holds once idle has
 * moved the clock far enough.
 */
package com.mivorio.dev27966.app202103;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Common prefix for the service's action, extra and broadcast names; every name in these tests
     * is built by appending to it.
     */
    private static final String P = "com.mivorio.dev27966.app202103.";
    /**
     * Base URL for web items; setUp registers fake media under this prefix, and list() puts it in
     * front of every non-.wav name.
     */
    private static final String WEB = "http://127.0.0.1:8000/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast caught by receiver, in arrival order; extras() filters it by action, and
     * tests compare its size before and after a step.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp()
    {
        // Each of these web tracks gets a 3000 ms duration and a 100 ms preparation delay, which
        // is why tests idle 100 ms after a play action before they expect Playing.
        for (String name : new String[] {"a", "b", "c", "d"})
        {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WEB + name), new ShadowMediaPlayer.MediaInfo(3000, 100));
        }
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
        {
            filter.addAction(P + "broadcast." + name);
        }
        // An intent's categories must all appear in the filter for it to be delivered, so the
        // default category is added to let broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder exposes the service through serviceRef, so tests call the instance directly
        // instead of going through a bound connection.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
    }

    @After
    public void tearDown()
    {
        // The service is destroyed before the receiver is unregistered, so broadcasts it sends
        // while stopping are still recorded.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Builds a playlist in which names ending in .wav become asset items used as given and every
     * other name becomes a web item under WEB. Titles are "Title " plus the name, so list("x",
     * "b") yields one web item WEB+"b" titled "Title b". The third array passed to addTracks holds
     * only nulls.
     */
    private static Playlist list(String id, String... names)
    {
        int n = names.length;
        String[] files = new String[n];
        String[] titles = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++)
        {
            files[i] = names[i].endsWith(".wav") ? names[i] : WEB + names[i];
            titles[i] = "Title " + names[i];
            types[i] = names[i].endsWith(".wav") ? "asset" : "web";
        }
        return new Playlist.PlaylistExpander(id, "List " + id).addTracks(files, titles, new String[n], types).build();
    }

    private static void idle(long millis)
    {
        // Moves the main looper's clock forward by millis and runs whatever falls due; this is how
        // preparation, track completion and position all advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Delivers an action straight to onStartCommand and adds TRACK_INDEX only for a non-negative
     * index, so -1 means no index. It then runs tasks that are already due without moving time.
     */
    private void send(String action, int index)
    {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index >= 0)
        {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    /**
     * Plays the given track and waits out the 100 ms preparation delay so the service reaches
     * Playing.
     */
    private void playAndPrepare(int index)
    {
        send(service.getPlayAction(), index);
        idle(100);
    }

    /**
     * Collects, in order, one extra from every received broadcast of the given action as a string;
     * a missing extra or bundle shows up as "null". A result such as [Preparing, Playing]
     * therefore reflects the exact sequence of broadcasts.
     */
    private List<String> extras(String action, String extra)
    {
        List<String> values = new ArrayList<>();
        for (Intent intent : received)
        {
            if ((P + "broadcast." + action).equals(intent.getAction()))
            {
                values.add(String.valueOf(intent.getExtras() != null ? intent.getExtras().get(P + "extra." + extra) : null));
            }
        }
        return values;
    }

    private String title()
    {
        return service.getCurrentItem().title;
    }

    @Test
    public void playsTheRequestedTrackAndReportsItsProgress()
    {
        Playlist playlist = list("screen", "a", "b", "c");
        service.setPlaylist(playlist);
        // Straight after the play action only preparation has begun: one Preparing state, the
        // title of track 1 and one track change have been broadcast.
        send(service.getPlayAction(), 1);

        assertEquals("[Preparing]", extras("STATE_CHANGED", "STATE").toString());
        assertEquals("[Title b]", extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
        assertEquals(1, extras("TRACK_CHANGED", "STATE").size());
        assertEquals(AudioService.PlaybackState.Preparing, playlist.playbackState);
        // Once the 100 ms preparation delay passes, playback starts; position then follows the
        // clock, so idling 1000 ms reads back 1000.
        idle(100);
        assertEquals("[Preparing, Playing]", extras("STATE_CHANGED", "STATE").toString());
        assertEquals("Title b", service.getTrackTitle());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(3000, service.getDuration());
        assertTrue(service.isPlaying() && service.isActive() && service.hasTrack() && service.isStreaming());
        idle(1000);
        assertEquals(1000, service.getPosition());

        // From here every data source that is asked for reports 2000 ms with no preparation delay,
        // so the .wav asset item plays without an error broadcast and is not counted as streaming.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        service.setPlaylist(list(P + "Audio19342", "tone_c4.wav"));
        playAndPrepare(0);
        assertEquals("[]", extras("ERROR", "ERROR_MESSAGE").toString());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(2000, service.getDuration());
    }

    @Test
    public void playsADownloadedWebItemFromItsCachedFile() throws IOException
    {
        // Marks WEB+"b" as downloaded to b.wav, creates that file and registers fake media for its
        // path. A duration of 1500 instead of 3000 shows the service played the cached path rather
        // than the URL.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFileName(WEB + "b", "b.wav");
        cache.setDownloaded(WEB + "b", true);
        new File(cache.getDirectory()).mkdirs();
        new File(cache.getPath(WEB + "b")).createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getPath(WEB + "b")), new ShadowMediaPlayer.MediaInfo(1500, 0));
        // The cache is installed under audio_cache.dat and cleared in finally, so later tests
        // never see it.
        AudioCacheService.putCache("audio_cache.dat", cache);
        try
        {
            service.setPlaylist(list("screen", "a", "b"));
            playAndPrepare(1);
            assertTrue(service.isPlaying());
            assertFalse(service.isStreaming());
            assertEquals(1500, service.getDuration());
            // Item 0 has no cache entry, so it streams.
            playAndPrepare(0);
            assertTrue(service.isStreaming());
        }
        finally
        {
            AudioCacheService.putCache("audio_cache.dat", null);
        }
    }

    @Test
    public void pausesResumesAndStops()
    {
        service.setPlaylist(list("screen", "a", "b"));
        playAndPrepare(0);
        // Pauses after 500 ms of playback; the further 1000 ms idle must not move the position, so
        // it still reads 500.
        idle(500);
        send(service.getPauseAction(), -1);
        idle(1000);
        assertTrue(service.isPaused());
        assertEquals(500, service.getPosition());

        // Play on a paused service resumes without a new Preparing state, which gives the
        // four-state sequence below.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals("[Preparing, Playing, Paused, Playing]", extras("STATE_CHANGED", "STATE").toString());

        // Stop resets the position to 0 and the duration to -1, marks the playlist Stopped and
        // broadcasts a single seek to 0.
        send(service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().playbackState);
        assertEquals(0, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertEquals("[0]", extras("POSITION_CHANGED", "SEEK_POSITION").toString());
        assertFalse(service.isActive() || service.hasTrack());
    }

    @Test
    public void movesThroughTheListHonouringRepeatAndShuffle()
    {
        Playlist playlist = list("screen", "a", "b", "c");
        service.setPlaylist(playlist);
        playAndPrepare(0);

        // Next and prev move by one item; prev at the first item stays at index 0 while repeat is
        // off.
        send(service.getNextAction(), -1);
        assertEquals("Title b", title());
        send(service.getPrevAction(), -1);
        assertEquals("Title a", title());
        send(service.getPrevAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());

        // Waiting for preparation, the 3000 ms track and the next preparation lets track a finish
        // and b start on its own.
        idle(100 + 3000 + 100);
        assertEquals("Title b", title());
        assertTrue(service.isPlaying());

        // With ONE_TRACK set, the finished track b is played again instead of advancing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(3000 + 100);
        assertEquals("Title b", title());
        assertTrue(service.isPlaying());

        // Two full track lengths under ALL_TRACKS carry playback past c and wrap it round to a;
        // prev from a then wraps back to c.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(2 * (3000 + 100));
        assertEquals("Title a", title());
        send(service.getPrevAction(), -1);
        assertEquals("Title c", title());

        // With OFF set, c plays to its end and the service stops, leaving the index on the last
        // item.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(100 + 3000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(2, playlist.getCurrentIndex());

        // shuffle() reorders the playlist itself, so after index 0 and then next, the current item
        // is whatever sits at index 1 of the shuffled list.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        playAndPrepare(0);
        send(service.getNextAction(), -1);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());
    }

    @Test
    public void seekMovesThePositionAndIsBroadcast()
    {
        service.setPlaylist(list("screen", "a"));
        playAndPrepare(0);
        // idle(0) lets the POSITION_CHANGED broadcast from seekTo arrive before it is checked.
        service.seekTo(2000);
        idle(0);
        assertEquals(2000, service.getPosition());
        assertEquals("[2000]", extras("POSITION_CHANGED", "SEEK_POSITION").toString());
    }

    @Test
    public void reportsItemsThatCannotBePlayed()
    {
        // Sets up three kinds of failure: setting b's source throws, missing.wav is an asset with
        // no registered media, and e plays but raises a scheduled error 500 ms in.
        ShadowMediaPlayer.addException(DataSource.toDataSource(WEB + "b"), new IOException("Not found"));
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(3000, 0);
        broken.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WEB + "e"), broken);
        Playlist playlist = list("screen", "a", "b", "missing.wav", "e");
        playlist.folder = "audio";
        service.setPlaylist(playlist);

        // A start that fails broadcasts "Unable to play" plus the title and leaves the service
        // Stopped.
        send(service.getPlayAction(), 1);
        assertEquals("[Unable to play Title b]", extras("ERROR", "ERROR_MESSAGE").toString());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        send(service.getPlayAction(), 2);
        assertEquals("Unable to play Title missing.wav", extras("ERROR", "ERROR_MESSAGE").get(1));

        // e reaches Playing and fails only after 500 ms of playback; after that both the playlist
        // and the last state broadcast are Stopped.
        playAndPrepare(3);
        assertTrue(service.isPlaying());
        idle(500);
        assertEquals("Unable to play Title e", extras("ERROR", "ERROR_MESSAGE").get(2));
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        List<String> states = extras("STATE_CHANGED", "STATE");
        assertEquals("Stopped", states.get(states.size() - 1));
    }

    /**
     * Builds a PLAY intent that names a playlist by id, a wanted title and index, and carries a
     * pending LOAD intent for Audio19630_PlaylistManager. It is passed through a PendingIntent and
     * the saved intent is taken back, so the service receives it in the form a PendingIntent
     * stores.
     */
    private Intent autoplayIntent(int index, String title)
    {
        Intent loadIntent = Audio19630_PlaylistManager.buildLoadIntent(app, "Audio19630_playlist.json");
        Intent playIntent = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index)
                .putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", P + "Audio19630")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio19630_PlaylistManager.getPrefix())
                .putExtra(P + "extra.TITLE", title)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.next(), loadIntent, 0));
        return shadowOf(PendingIntent.getService(app, IdGenerator.next(), playIntent, 0)).getSavedIntent();
    }

    /**
     * Takes the LOAD intent the service started, checks its action, runs the manager's handler on
     * the test thread, and idles so the loaded result reaches the service.
     */
    private void runStartedManager()
    {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(P + "Audio19630.PlaylistManager.action.LOAD", started.getAction());
        Robolectric.buildService(Audio19630_PlaylistManager.class, started).create().get().onHandleIntent(started);
        idle(100);
    }

    @Test
    public void downloadThenPlayLoadsTheScreensListFirst() throws IOException
    {
        service.setPlaylist(list("other", "d"));
        playAndPrepare(0);

        // The held playlist has a different id, so the service asks the manager to load Audio19630
        // and keeps playing d in the meantime; no saved file exists yet, so the load fails and d
        // goes on playing.
        service.onStartCommand(autoplayIntent(1, "Title b"), 0, 2);
        assertEquals("Title d", title());
        runStartedManager();
        assertEquals("[Unable to load the playlist]", extras("ERROR", "ERROR_MESSAGE").toString());
        assertEquals("Title d", title());

        // The saved order is c, a, b, so "Title b" sits at index 2 while the intent asks for index
        // 1; the assertions expect the title to pick the track.
        Playlist saved = list(P + "Audio19630", "c", "a", "b");
        new Playlist.PlaylistLoader(saved).write(app, "Audio19630_playlist.json");
        service.onStartCommand(autoplayIntent(1, "Title b"), 0, 3);
        // A loaded list with an unrelated id that arrives first must not take the place of the
        // requested one.
        AudioService.onPlaylistLoaded(list("unrelated", "a"));
        runStartedManager();
        assertEquals(P + "Audio19630", service.getPlaylist().id);
        assertEquals("Title b", title());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aNewCopyOfTheHeldListKeepsPlaybackGoing()
    {
        Playlist base = list("screen", "a", "b");
        service.setPlaylist(base);
        playAndPrepare(1);
        // Number of broadcasts so far; the same-id replacements below must add none.
        int preparing = received.size();

        Playlist expanded = list("screen", "c", "d", "a", "b");
        // A list with the same id but more items replaces the held one, and the current item b is
        // found at its new index 3 without a restart.
        AudioService.onPlaylistExpanded(expanded);
        idle(0);
        assertSame(expanded, service.getPlaylist());
        service.setPlaylist(expanded);
        idle(0);
        assertSame(expanded, service.getPlaylist());
        assertEquals(3, expanded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, expanded.playbackState);
        assertTrue(service.isPlaying());
        assertEquals(preparing, received.size());

        // A list with a different id stops playback.
        service.setPlaylist(list("other", "a", "b"));
        idle(0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // With startIndex and start-playing set beforehand, a new list begins at index 1 (d) once
        // its preparation delay passes.
        service.startIndex = 1;
        service.setStartPlaying(true);
        service.setPlaylist(list("third", "c", "d"));
        idle(100);
        assertTrue(service.isPlaying());
        assertEquals("Title d", service.getTrackTitle());
    }
}
