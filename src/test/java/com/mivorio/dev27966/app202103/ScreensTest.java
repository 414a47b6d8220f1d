/*
 * Runs each screen through ScreenSession, launched as from its launcher entry, and checks toolbar
 * options, playback controls and row context menus against the session's AudioService
 * (session.audio) and cache (session.cache). Row helpers idle the main looper, scroll the
 * RecyclerView to the position and take the bound holder's view; icon checks compare drawable
 * resource ids. Option and context selections go straight to the activity's handlers, then the
 * session or looper is pumped. Download tests start a loopback HttpServer with 4096-byte WAV
 * bodies, where paths under /slow signal arrived and wait on slow so a download can be cancelled
 * mid-flight; tearDown releases slow, finishes the session and stops the server.
 */
package com.mivorio.dev27966.app202103;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each job runs on the three screens, started through their launcher entries with the real
 * services, managers and track arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    /**
     * Screen names passed to ScreenSession; looping tests repeat every check on each screen.
     */
    private static final String[] SCREENS = {"Audio19342", "Audio19630", "Audio19631"};

    private ScreenSession session;
    private MivorioActivity activity;
    private HttpServer server;
    /**
     * Counted down when a /slow request reaches the handler, so a test knows the download is in
     * progress.
     */
    private volatile CountDownLatch arrived;
    /**
     * Holds /slow responses until counted down or ten seconds pass; tearDown releases it so no
     * handler thread stays blocked.
     */
    private volatile CountDownLatch slow;

    @After
    public void tearDown()
    {
        // Each guard is needed because only some tests create the latches or the server.
        if (slow != null)
        {
            slow.countDown();
        }
        if (session != null)
        {
            session.finish();
        }
        if (server != null)
        {
            server.stop(0);
        }
    }

    /**
     * Finishes any previous session first, so exactly one screen is live.
     */
    private MivorioActivity start(String screen) throws Exception
    {
        if (session != null)
        {
            session.finish();
        }
        session = new ScreenSession();
        activity = session.start(screen);
        return activity;
    }

    @Test
    public void startsWithTitleListFromArraysAndControlsAtNoTrack() throws Exception
    {
        for (String screen : SCREENS)
        {
            if (session != null)
            {
                session.finish();
            }
            session = new ScreenSession();
            // This test uses open rather than start and then checks the list's loading steps
            // itself.
            activity = session.open(screen);
            String title = activity.getString(activity.getResources().getIdentifier(screen + "_activity_title", "string", activity.getPackageName()));
            assertEquals(title, activity.getSupportActionBar().getTitle());
            List<String> expected = new ArrayList<>();
            // Each array entry may hold several titles separated by a bar; an entry "A|B" yields
            // two rows, A then B.
            for (String entry : activity.getResources().getStringArray(activity.getResources().getIdentifier(screen + "_track_titles", "array", activity.getPackageName())))
            {
                expected.addAll(java.util.Arrays.asList(entry.split("\\|")));
            }
            // While the refresh action view is expanded the list must still be empty or missing;
            // after pumping it collapses and the rows must match the arrays.
            session.pumpUntil(() -> menuItem(R.id.refresh) != null && menuItem(R.id.refresh).isActionViewExpanded());
            assertTrue(adapter() == null || adapter().getItemCount() == 0);
            session.pump();
            assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
            assertEquals(screen, expected, titles());
            assertEquals("No track.", text(R.id.track_title));
            assertEquals("0:00", text(R.id.time_current));
            assertEquals("0:00", text(R.id.time_total));
            assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        }
    }

    /**
     * Row 0 runs three seconds: its total shows 0:03, and after 1500 ms of looper time the current
     * time shows 0:01.
     */
    @Test
    public void tappingARowPlaysItAndTheControlsDriveThePlayer() throws Exception
    {
        for (String screen : SCREENS)
        {
            start(screen);
            row(0).performClick();
            session.pump();
            assertEquals(adapter().getItem(0).title, text(R.id.track_title));
            assertEquals("0:03", text(R.id.time_total));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
            assertEquals(R.drawable.ic_row_playing, icon(0, R.id.row_state));
            idle(1500);
            assertEquals("0:01", text(R.id.time_current));

            click(R.id.pause);
            assertEquals(AudioService.PlaybackState.Paused, session.audio.getState());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            assertEquals(R.drawable.ic_row_paused, icon(0, R.id.row_state));
            click(R.id.play);
            assertEquals(AudioService.PlaybackState.Playing, session.audio.getState());

            click(R.id.next);
            assertEquals(adapter().getItem(1).title, text(R.id.track_title));
            click(R.id.prev);
            assertEquals(adapter().getItem(0).title, text(R.id.track_title));

            SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
            // The listener is called directly with fromUser true; seeking to 2000 ms must move the
            // player to at least that position and show 0:02.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(session.audio.getPosition() >= 2000);
            assertEquals("0:02", text(R.id.time_current));

            select(R.id.stop);
            assertEquals(AudioService.PlaybackState.Stopped, session.audio.getState());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            assertEquals("0:00", text(R.id.time_current));
        }
    }

    /**
     * Repeat cycles off, one track, all tracks, then off, as the toasts show, so three clicks
     * return to off.
     */
    @Test
    public void shuffleAndRepeatCycleShowAToastAndSurviveARestart() throws Exception
    {
        for (String screen : SCREENS)
        {
            start(screen);
            click(R.id.indicator_shuffle);
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            click(R.id.indicator_shuffle);
            assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
            click(R.id.indicator_repeat);
            assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
            click(R.id.indicator_repeat);
            assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
            click(R.id.indicator_repeat);
            assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
            select(R.id.shuffle_mode_on);
            select(R.id.repeat_mode_single);

            // Starting the screen anew checks that the shuffle and repeat modes chosen from the
            // menu were kept.
            start(screen);
            Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            // onPrepareOptionsMenu is called so the checked states reflect the restored modes
            // before they are read.
            activity.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
            assertEquals(Playlist.RepeatMode.ONE_TRACK, session.audio.getRepeatMode());
            // Turning both modes off keeps the next screen in the loop, and later tests, from
            // starting shuffled or repeating.
            select(R.id.shuffle_mode_off);
            select(R.id.repeat_mode_off);
        }
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenRow() throws Exception
    {
        for (String screen : SCREENS)
        {
            start(screen);
            select(R.id.share);
            // With nothing played, share sends the generic text; after row 0 plays, it sends that
            // title; context group 4 adds the web row's url after its title.
            assertShared("Listening to Mivorio Audio");
            row(0).performClick();
            session.pump();
            select(R.id.share);
            assertShared("Listening to " + adapter().getItem(0).title);
            int web = webRow();
            contextSelect(web, 4);
            assertShared("Listening to " + adapter().getItem(web).title + " " + adapter().getItem(web).url);
        }
    }

    @Test
    public void aWebRowDownloadsPlaysCancelsDeletesAndResetsThroughItsMenu() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            // A /slow request signals arrival and then waits on slow, leaving the download open
            // until the test lets it finish.
            if (exchange.getRequestURI().getPath().startsWith("/slow"))
            {
                arrived.countDown();
                try
                {
                    slow.await(10, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag, then sends the body anyway.
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = new byte[4096];
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        for (String screen : SCREENS)
        {
            start(screen);
            int web = webRow();
            AudioItem item = adapter().getItem(web);
            // A file name per screen keeps cache entries from one screen from matching the next
            // screen's url.
            item.url = base + screen + ".wav";

            contextSelect(web, 12);
            // Group 12 downloads: the url must be cached and the row's cache icon must turn to
            // downloaded.
            session.pumpUntil(() -> session.cache.isInCache(item.url));
            session.pumpUntil(() -> icon(web, R.id.row_cache) == R.drawable.ic_cache_downloaded);
            // contextItem returns null for a missing group, so this asserts the download entry is
            // no longer offered once the file is cached.
            assertNull(contextItem(web, 12));

            // Group 19 removes the file: the cache forgets the url and the cache icon is hidden,
            // read as 0.
            contextSelect(web, 19);
            session.pumpUntil(() -> !session.cache.isInCache(item.url));
            session.pumpUntil(() -> icon(web, R.id.row_cache) == 0);

            // Group 11 plays the row and leaves its file cached.
            contextSelect(web, 11);
            session.pumpUntil(() -> session.audio.getState() == AudioService.PlaybackState.Playing);
            assertEquals(item, session.audio.getCurrentItem());
            assertTrue(session.cache.isInCache(item.url));

            // A nonzero progress of 1200 gives group 18 something to reset; it must drop to 0.
            session.cache.setProgress(item.url, 1200);
            contextSelect(web, 18);
            assertEquals(0, session.cache.getCacheItem(item.url).progress);

            item.url = base + "slow/" + screen + ".wav";
            arrived = new CountDownLatch(1);
            slow = new CountDownLatch(1);
            contextSelect(web, 12);
            // Waiting for arrival puts the row in the downloading state before group 13 cancels
            // it.
            session.pumpUntil(() -> arrived.getCount() == 0);
            assertEquals(R.drawable.ic_cache_downloading, icon(web, R.id.row_cache));
            contextSelect(web, 13);
            session.pump();
            // Released only after the cancel, so the body arrives after cancellation and the entry
            // must end CANCELLED and not cached.
            slow.countDown();
            session.pumpUntil(() -> session.cache.getCacheItem(item.url).status == CacheItem.CacheItemStatus.CANCELLED);
            assertFalse(session.cache.isInCache(item.url));
        }
    }

    @Test
    public void aWebRowCachedBeforeTheScreenOpensShowsItsIcon() throws Exception
    {
        String url = "http://localhost:8000/Audio19630/tone_b4.wav";
        java.io.File dir = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "audio_cache");
        // mkdirs must report creating the folder, so the cache starts empty; the file and a saved
        // AudioCacheMap entry marked downloaded are written before the screen opens.
        assertTrue(dir.mkdirs());
        java.nio.file.Files.write(new java.io.File(dir, "tone_b4.wav").toPath(), new byte[4096]);
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(url, "tone_b4.wav");
        map.setDownloaded(url, true);
        map.save(RuntimeEnvironment.getApplication().getFileStreamPath("audio_cache.dat"));

        start("Audio19630");
        int web = webRow();
        // The row must keep this url from its arrays for the saved cache entry to match and show
        // the downloaded icon.
        assertEquals(url, adapter().getItem(web).url);
        assertTrue(session.cache.isInCache(url));
        assertEquals(R.drawable.ic_cache_downloaded, icon(web, R.id.row_cache));
    }

    @Test
    public void afterAShuffleATappedRowPlaysTheTrackItShows() throws Exception
    {
        for (String screen : SCREENS)
        {
            start(screen);
            String first = adapter().getItem(0).title;
            // Shuffling repeats until the first row changes, because one shuffle may leave the
            // same track first.
            while (adapter().getItem(0).title.equals(first))
            {
                select(R.id.shuffle_mode_on);
            }
            String shown = ((TextView) row(0).findViewById(R.id.row_title)).getText().toString();
            row(0).performClick();
            session.pump();
            // The tapped row's shown title must be the item that plays, so taps follow the
            // shuffled order.
            assertEquals(shown, session.audio.getCurrentItem().title);
            assertEquals(shown, text(R.id.track_title));
            select(R.id.shuffle_mode_off);
        }
    }

    @Test
    public void downloadAndPlayOnAnotherScreenPlaysFromTheCacheWhileAnotherListPlays() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 4096);
            exchange.getResponseBody().write(new byte[4096]);
            exchange.close();
        });
        server.start();
        for (String screen : new String[] {"Audio19630", "Audio19631"})
        {
            // Playing a track from Audio19342 first means a different list is playing when the
            // other screen downloads and plays.
            start("Audio19342");
            row(0).performClick();
            session.pump();
            assertEquals(AudioService.PlaybackState.Playing, session.audio.getState());
            // Pausing and stopping moves that activity out of the foreground before the next
            // screen starts in the same session.
            session.controller.pause().stop();

            // The screen keeps the test server's address in its saved list, as a user's list would.
            activity = session.start(screen);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + screen + ".wav";
            adapter().getItem(webRow()).url = url;
            session.controller.pause().stop();
            // Starting again loads the list back, and the assertion below confirms the changed url
            // was kept.
            activity = session.start(screen);
            int web = webRow();
            assertEquals(url, adapter().getItem(web).url);

            contextSelect(web, 11);
            // The wait needs both the playing state and this url, since the earlier track may
            // still report Playing.
            session.pumpUntil(() -> session.audio.getState() == AudioService.PlaybackState.Playing
                    && url.equals(session.audio.getCurrentItem().url));
            assertTrue(session.cache.isInCache(url));
            // Not streaming shows the track plays from the cached file.
            assertFalse(session.audio.isStreaming());
            assertEquals(adapter().getItem(web).title, text(R.id.track_title));
        }
    }

    @Test
    public void refreshExpandsAndSavesAndGoToCurrentTrackAnswers() throws Exception
    {
        for (String screen : SCREENS)
        {
            start(screen);
            // With nothing played, going to the current track only answers with a toast.
            select(R.id.goto_current_track);
            assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
            java.io.File saved = activity.getFileStreamPath(screen + "_playlist.json");
            // delete must succeed, proving the screen saved its list at start; refreshing must
            // write it again.
            assertTrue(saved.delete());
            activity.onOptionsItemSelected(menuItem(R.id.refresh));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
            session.pump();
            assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
            assertTrue(saved.exists());
            // After refresh the list holds six rows on every screen.
            assertEquals(6, adapter().getItemCount());
        }
    }

    @Test
    public void rotationKeepsTheTitlePlaybackAndList() throws Exception
    {
        for (String screen : SCREENS)
        {
            start(screen);
            row(1).performClick();
            session.pump();
            String title = adapter().getItem(1).title;
            // Sets a different orientation qualifier per screen, then recreates the activity.
            RuntimeEnvironment.setQualifiers(screen.equals("Audio19630") ? "port" : "land");
            session.controller.recreate();
            activity = (MivorioActivity) session.controller.get();
            session.pump();
            // After recreation the title, the pause button and the row's playing icon must all
            // survive.
            assertEquals(title, text(R.id.track_title));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
            assertEquals(R.drawable.ic_row_playing, icon(1, R.id.row_state));
        }
    }

    private PlaylistAdapter adapter()
    {
        // The adapter may be null before the list is set up, which the first test allows.
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    private List<String> titles()
    {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter().getItemCount(); i++)
        {
            // Titles are read from the bound row views, so they show what is drawn, not only the
            // data.
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private int webRow()
    {
        for (int i = 0; i < adapter().getItemCount(); i++)
        {
            // The first downloadable row that is not a live stream; the test fails when there is
            // none.
            if (adapter().getItem(i).isDownloadable() && !adapter().getItem(i).source.isLiveStream())
            {
                return i;
            }
        }
        throw new AssertionError("No web row");
    }

    private View row(int position)
    {
        // Idling before and after scrolling lets the RecyclerView lay out and bind the holder;
        // findViewHolderForAdapterPosition returns null for an unbound position.
        idle(20);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        idle(20);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private int icon(int position, int id)
    {
        ImageView view = (ImageView) row(position).findViewById(id);
        // A hidden icon reads as 0, so tests can wait for an icon to disappear.
        return view.getVisibility() == View.VISIBLE ? shadowOf(view.getDrawable()).getCreatedFromResId() : 0;
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception
    {
        activity.findViewById(id).performClick();
        // Pumps the session so the player and UI settle after the click.
        session.pump();
    }

    private MenuItem menuItem(int id)
    {
        // Returns null when the toolbar menu lacks the id; callers in wait conditions check for
        // that.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void select(int id) throws Exception
    {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        MenuItem item = menu.findItem(id);
        // Fails the test when the option is missing rather than passing null to the handler.
        assertNotNull(item);
        activity.onOptionsItemSelected(item);
        session.pump();
    }

    private MenuItem contextItem(int position, int group)
    {
        ContextMenu menu = new ContextMenuBuilder(activity);
        // The menu is built from the row view itself, through the adapter's context handling,
        // unlike the listener call in ScreenTrackInfoTest.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getGroupId() == group)
            {
                // Each item's id must equal its row position, which is how the activity knows
                // which row was chosen.
                assertEquals(position, menu.getItem(i).getItemId());
                return menu.getItem(i);
            }
        }
        // null means the group is not offered for this row.
        return null;
    }

    private void contextSelect(int position, int group) throws Exception
    {
        MenuItem item = contextItem(position, group);
        assertNotNull("menu group " + group, item);
        assertTrue(activity.onContextItemSelected(item));
        // Only the main looper is idled, so callers that need background work to finish follow
        // with pumpUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertShared(String text)
    {
        // Takes the next started activity, so each assertShared consumes one share intent in
        // order.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static void idle(long millis)
    {
        // Advances the main looper's clock by millis and runs what falls due, which the timed
        // position checks depend on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
