/*
 * Exercises the track-info dialog (context group 6) and the set-as-sound entries (groups 1 to 3)
 * on each screen, reaching the activity through ScreenSession and its private fields by
 * reflection. A loopback HttpServer answers every path with TrackInfoTasksTest.STATUS_PAGE under
 * the status held in code. Each request counts in hits and waits on gate first, so a test can fail
 * the lookup, count requests or hold a response mid-flight. Track-info tests select a context
 * item, pump until an AlertDialog shows and read its visible texts. Sound tests set the
 * WRITE_SETTINGS app op and storage permission first, then compare RingtoneManager's default
 * against the asset bytes.
 */
package com.mivorio.dev27966.app202103;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info (context group 6) and "set as sound" (groups 1 to 3) on the screens. The screens'
 * dialogs are managed by the platform as on a device (see ManagedDialogs), in a sandbox of their own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTrackInfoTest.ManagedDialogs.class, instrumentedPackages = "com.mivorio.dev27966.app202103.none")
public class ScreenTrackInfoTest
{
    /**
     * Screen names passed to ScreenSession.start; tests that loop over this array repeat every
     * step on each screen in turn.
     */
    private static final String[] SCREENS = {"Audio19342", "Audio19630", "Audio19631"};

    /**
     * The running session; start() finishes the previous one before replacing it and tearDown
     * finishes the last, so at most one screen is open.
     */
    private ScreenSession session;
    /**
     * Reassigned after a recreate, because the controller then holds a new activity instance.
     */
    private MivorioActivity activity;
    private HttpServer server;
    /**
     * Incremented before the handler waits on gate, so a test can see that a request arrived while
     * its response is still held.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Status code the handler sends; volatile because server pool threads read it after the test
     * thread writes it, for example 500 in the failing-page test.
     */
    private volatile int code = 200;
    /**
     * A count of zero lets every response go out at once; a test that installs a count of one
     * holds responses until it counts down or ten seconds pass.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system choose a free port; url() reads the real port back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            hits.incrementAndGet();
            try
            {
                // The await result is ignored, so after ten seconds a held response is sent
                // anyway; an interrupt also falls through to sending.
                gate.await(10, TimeUnit.SECONDS);
            } catch(InterruptedException ignored)
            {
            }
            byte[] body = TrackInfoTasksTest.STATUS_PAGE.getBytes(StandardCharsets.UTF_8);
            // The body length is sent as a fixed content length, and the same page body goes out
            // even when code is 500.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached pool gives each exchange its own thread, so a handler blocked on gate does not
        // stop later requests from being served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void tearDown()
    {
        // Releases any held handler before the server stops, so a cancelled lookup's request does
        // not sit on a pool thread.
        gate.countDown();
        if(session != null)
            session.finish();
        server.stop(0);
        // Clears Robolectric's DataSource registrations so metadata tagged in one test is not seen
        // by the next.
        DataSource.reset();
    }

    private void start(String screen) throws Exception
    {
        if(session != null)
            session.finish();
        session = new ScreenSession();
        activity = session.start(screen);
    }

    /**
     * getDeclaredField looks only at the activity's runtime class, not its superclasses, and
     * reading the field each call returns the current list.
     */
    private Playlist playlist() throws Exception
    {
        Field field = activity.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(activity);
    }

    /**
     * Returns the first position whose source is the given enum constant, re-reading the playlist
     * on each step, and fails the test when no row matches.
     */
    private int row(AudioItem.Source source) throws Exception
    {
        for(int i = 0; i < playlist().size(); i++)
            if(playlist().getItem(i).source == source)
                return i;
        throw new AssertionError("No " + source + " row");
    }

    /**
     * Fills a fresh ContextMenuBuilder through the activity's ItemContextListener for the
     * position, not through a row view, and returns the first item in the group.
     */
    private MenuItem contextItem(int position, int group)
    {
        ContextMenu menu = new ContextMenuBuilder(activity);
        ((PlaylistAdapter.ItemContextListener) activity).onItemContextMenu(menu, position);
        for(int i = 0; i < menu.size(); i++)
            if(menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        throw new AssertionError("No menu group " + group);
    }

    private void select(MenuItem item) throws Exception
    {
        // The true result shows the activity handled the item; pumping then lets the session run
        // background work and posted UI updates.
        assertTrue(activity.onContextItemSelected(item));
        session.pump();
    }

    private List<String> trackInfo(int position) throws Exception
    {
        select(contextItem(position, 6));
        // Waiting for an AlertDialog specifically skips any ProgressDialog shown while the lookup
        // runs.
        session.pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return shownTexts();
    }

    private static List<String> shownTexts()
    {
        return ScreenSession.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The year is shown only on Audio19342; for example, on Audio19630 the texts must hold the
     * song, artist and album but not 2001.
     */
    @Test
    public void assetAndWebItemsShowTheirTags() throws Exception
    {
        for(String screen : new String[] {"Audio19342", "Audio19630"})
        {
            start(screen);
            AudioItem asset = playlist().getItem(row(AudioItem.Source.ASSET));
            // The asset is tagged under the screen folder plus the row's url, the same path form
            // that assertDefaultSound opens.
            TrackInfoTasksTest.tagAsset(screen + "/" + asset.url, "Asset Song", "Asset Artist", "Asset Album", "2001");
            List<String> texts = trackInfo(row(AudioItem.Source.ASSET));
            assertTrue(texts.toString(), texts.containsAll(List.of("Asset Song", "Asset Artist", "Asset Album")));
            assertEquals(screen.equals("Audio19342"), texts.contains("2001"));
            // Dismissing matters because the next wait would otherwise be met at once by this
            // still-showing dialog.
            ShadowDialog.getLatestDialog().dismiss();

            AudioItem web = playlist().getItem(row(AudioItem.Source.WEB));
            // Points the web row at the local server; the tags are then registered under that
            // exact URL string.
            web.url = url("/" + screen + "/web.wav");
            TrackInfoTasksTest.tag(DataSource.toDataSource(web.url), "Web Song", "Web Artist", "Web Album", "2002");
            texts = trackInfo(row(AudioItem.Source.WEB));
            assertTrue(texts.toString(), texts.containsAll(List.of("Web Song", "Web Artist", "Web Album")));
            assertEquals(screen.equals("Audio19342"), texts.contains("2002"));
        }
    }

    @Test
    public void liveStreamShowsTheStatusPageFigures() throws Exception
    {
        for(String screen : SCREENS)
        {
            start(screen);
            int live = row(AudioItem.Source.LIVE_STREAM);
            AudioItem item = playlist().getItem(live);
            item.url = url("/live");
            // Both expectations use the platform line separator; with a newline separator, the
            // title entry is the title, two newlines, then Night & Day.
            String eol = System.getProperty("line.separator");
            // The figures are formatted from the app's own resources with the values expected from
            // the status page, so the check does not depend on locale wording.
            String figures = String.join(eol, activity.getString(R.string.metadata_status_online),
                    activity.getString(R.string.metadata_current_listeners, 7, 5),
                    activity.getString(R.string.metadata_peak_listeners, 12),
                    activity.getString(R.string.metadata_max_listeners, 100),
                    activity.getString(R.string.metadata_bitrate, 128));
            List<String> texts = trackInfo(live);
            assertTrue(screen + texts, texts.contains(item.title + eol + eol + "Night & Day"));
            assertTrue(screen + texts, texts.contains(figures));
        }
    }

    @Test
    public void failingStatusPageShowsTheBasicInfoAndIsNotAskedAgain() throws Exception
    {
        // Set before the loop, so every request on every screen fails with 500.
        code = 500;
        for(String screen : SCREENS)
        {
            start(screen);
            // Reset per screen so the final assertion counts only this screen's requests.
            hits.set(0);
            int live = row(AudioItem.Source.LIVE_STREAM);
            AudioItem item = playlist().getItem(live);
            item.url = url("/live");
            // Opening the dialog twice and then expecting one hit shows that the failed page is
            // not requested again on the second opening.
            for(int i = 0; i < 2; i++)
            {
                List<String> texts = trackInfo(live);
                assertTrue(screen + texts, texts.containsAll(List.of(item.title, item.description)));
                // The shoutcast heading must be absent when the page failed, leaving only the
                // row's title and description.
                assertFalse(screen + texts, texts.contains(activity.getString(R.string.track_info_shoutcast)));
                ShadowDialog.getLatestDialog().dismiss();
            }
            assertEquals(screen, 1, hits.get());
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception
    {
        start("Audio19342");
        // Holds the response so the lookup is still running when the progress dialog is cancelled.
        gate = new CountDownLatch(1);
        playlist().getItem(row(AudioItem.Source.LIVE_STREAM)).url = url("/live");
        select(contextItem(row(AudioItem.Source.LIVE_STREAM), 6));
        // Waiting for the hit ensures the request is in flight before cancelling, rather than
        // cancelling a task that has not yet connected.
        session.pumpUntil(() -> hits.get() == 1);
        // The task is taken before cancelling because the final check expects this field to be
        // cleared to null.
        Field field = activity.getClass().getDeclaredField("metadataTask");
        field.setAccessible(true);
        MetadataLoadTask<?> task = (MetadataLoadTask<?>) field.get(activity);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.cancel();
        gate.countDown();
        session.pumpUntil(task::isCancelled);
        // After the gate opens, the sleep gives the background request time to finish, so the
        // following pump would run any late result; the last check shows that no AlertDialog
        // replaced the progress dialog.
        Thread.sleep(300);
        session.pump();
        assertFalse(progress.isShowing());
        assertNull(field.get(activity));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    /**
     * Robolectric's ShadowActivity keeps showDialog's dialogs to itself and prepares a dialog only
     * when it creates it; this one lets the platform manage them: prepared on every show, saved and
     * restored with the activity.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity
    {
        /**
         * Forwarding to Activity's own showDialog makes the platform create, prepare, save and
         * restore managed dialogs, as the class comment describes.
         */
        @Implementation
        protected boolean showDialog(int id, Bundle args)
        {
            return reflector(Platform.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id)
        {
            reflector(Platform.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id)
        {
            reflector(Platform.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Platform
    {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    @Test
    public void theOpenDialogSurvivesARotation() throws Exception
    {
        start("Audio19630");
        AudioItem item = playlist().getItem(row(AudioItem.Source.ASSET));
        TrackInfoTasksTest.tagAsset("Audio19630/" + item.url, "Turned", "Around", "Twice", "2003");
        List<String> texts = trackInfo(row(AudioItem.Source.ASSET));
        Dialog before = ShadowDialog.getLatestDialog();
        // The qualifier change followed by recreate replays a rotation; the new dialog must show
        // the same texts as the one opened before it.
        RuntimeEnvironment.setQualifiers("land");
        session.controller.recreate();
        activity = (MivorioActivity) session.controller.get();
        session.pump();
        assertFalse(before.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(texts, shownTexts());
    }

    /**
     * settings switches the WRITE_SETTINGS app op between allowed and errored for this uid and
     * package, storage grants or denies the storage permission, and external storage is always
     * left mounted.
     */
    private void allowSound(boolean settings, boolean storage)
    {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), settings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if(storage)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        else
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void assertDefaultSound(int type, String asset) throws Exception
    {
        // The default is read back through RingtoneManager and opened via the content resolver,
        // then compared byte for byte with the asset it should copy.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        assertNotNull("no default of type " + type, uri);
        try(InputStream set = activity.getContentResolver().openInputStream(uri);
            InputStream original = activity.getAssets().open(asset))
        {
            assertArrayEquals(original.readAllBytes(), set.readAllBytes());
        }
    }

    private void clickPositive(String message)
    {
        // Checks that the latest dialog shows the expected message before clicking, then idles
        // only the main looper, not the whole session.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ScreenSession.visibleTexts(dialog.getWindow().getDecorView()).contains(message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachEntrySetsTheDefaultSoundOfItsType() throws Exception
    {
        start("Audio19630");
        allowSound(true, true);
        int asset = row(AudioItem.Source.ASSET);
        // Indexed by group minus one: group 1 sets the ringtone, group 2 the notification sound
        // and group 3 the alarm.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for(int group = 1; group <= 3; group++)
        {
            select(contextItem(asset, group));
            assertDefaultSound(types[group - 1], "Audio19630/" + playlist().getItem(asset).url);
        }
    }

    @Test
    public void withoutWriteSettingsTheDialogLeadsToTheSettingsScreenAndResumes() throws Exception
    {
        start("Audio19342");
        allowSound(false, true);
        select(contextItem(0, 2));
        clickPositive(activity.getString(R.string.write_settings_permission_request));
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, sent.intent.getAction());
        // The activity must start the write-settings screen for a result with request code 50.
        assertEquals(50, sent.requestCode);
        allowSound(true, true);
        // Permission is granted before a RESULT_CANCELED comes back, and the notification sound is
        // still expected to be set, so resuming follows the app op rather than the result code.
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        session.pump();
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, "Audio19342/" + playlist().getItem(0).url);
    }

    @Test
    public void withoutStorageTheRationaleAndTheResultDropOrResumeTheRequest() throws Exception
    {
        start("Audio19631");
        allowSound(true, false);
        // With a rationale requested, each attempt shows the explanation dialog before the
        // permission request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // First pass denies and expects no alarm default; second pass grants and expects the alarm
        // set from row 1's asset.
        for(int grant : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED})
        {
            select(contextItem(1, 3));
            clickPositive(activity.getString(R.string.file_save_permission_request));
            ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
            // The platform's permission request travels as an activity intent whose names extra
            // must list only the storage permission.
            assertArrayEquals(storage, asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
            if(grant == PackageManager.PERMISSION_GRANTED)
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", storage)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant}));
            session.pump();
            assertEquals(grant == PackageManager.PERMISSION_DENIED,
                    RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM) == null);
        }
        assertDefaultSound(RingtoneManager.TYPE_ALARM, "Audio19631/" + playlist().getItem(1).url);
    }

    @Test
    public void liveStreamNoStorageAndNoTelephonyEachGiveTheirToast() throws Exception
    {
        for(String screen : SCREENS)
        {
            start(screen);
            allowSound(true, true);
            select(contextItem(row(AudioItem.Source.LIVE_STREAM), 2));
            assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                    ShadowToast.getTextOfLatestToast());
            // Built while the phone type is still the default; the type is set to none only before
            // selecting it, so the toast comes from the selection.
            MenuItem ringtone = contextItem(0, 1);
            shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            select(ringtone);
            assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
            // Removing storage after allowSound mounted it makes group 3 on row 0 answer with the
            // no-storage toast.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            select(contextItem(0, 3));
            assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
            shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            // The phone type is restored, and an empty ringtone default confirms that none of the
            // refused entries set a sound.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        }
    }
}
