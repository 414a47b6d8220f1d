/*
 * Robolectric tests that drive SetRingtoneService synchronously and check what it leaves behind:
 * the default sound URI for each type, the file behind it, the media row's columns, and the local
 * broadcasts it sends. setUp registers a LocalBroadcastManager receiver that records the last
 * segment of each action name, so every test ends by comparing that list. request builds the
 * intent with its three extras, and run creates the service, hands it the intent and then flushes
 * the main looper so queued broadcasts reach the receiver before any assertion.
 */
package com.mivorio.dev27966.app202103;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Action suffixes in arrival order. JUnit makes a new instance per test, so each test starts
     * with an empty list.
     */
    private final List<String> actions = new ArrayList<>();
    private Context context;

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        // Only these two actions are recorded; any other broadcast the service sends is ignored by
        // the assertions.
        IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app202103.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev27966.app202103.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                // The greedy pattern strips everything up to the last dot, so
                // "com.mivorio.dev27966.app202103.SetRingtoneService.RINGTONE_SET" becomes
                // "RINGTONE_SET".
                actions.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
    }

    static Intent request(AudioItem item, String folder, int type)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev27966.app202103.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev27966.app202103.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.mivorio.dev27966.app202103.SetRingtoneService.RINGTONE_TYPE", type);
        return intent;
    }

    private void run(Intent intent)
    {
        // Calling onHandleIntent directly runs the service's work on the test thread, so it has
        // finished when this line returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through a main-thread handler, so the receiver only sees
        // the broadcasts once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetBecomesTheDefaultSoundOfEachType() throws Exception
    {
        // The service reads an ASSET item from the folder it is given, which is the same
        // "Audio19630/tone_g4.wav" path the expected bytes come from below.
        AudioItem item = new AudioItem(AudioItem.Source.ASSET, "tone_g4.wav", "Tone G4", null);
        byte[] expected;
        try(InputStream in = context.getAssets().open("Audio19630/tone_g4.wav"))
        {
            expected = in.readAllBytes();
        }
        // The three arrays are parallel by index. For example, i = 1 pairs TYPE_NOTIFICATION with
        // the is_notification flag and the Notifications directory.
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for(int i = 0; i < 3; i++)
        {
            run(request(item, "Audio19630", types[i]));
            // The URI the service stored as the default is the only handle the test uses, so both
            // the setting and the file content are checked through it.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            try(InputStream in = context.getContentResolver().openInputStream(uri))
            {
                assertArrayEquals(expected, in.readAllBytes());
            }
            try(Cursor row = context.getContentResolver().query(uri, null, null, null, null))
            {
                row.moveToFirst();
                assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flags[i])));
                // The bucket name equal to the Environment directory shows the copy was placed in
                // the standard public folder for that sound type.
                assertEquals(dirs[i], row.getString(row.getColumnIndexOrThrow("bucket_display_name")));
                assertEquals("Tone G4", row.getString(row.getColumnIndexOrThrow("title")));
            }
        }
        // One success broadcast per run and no ERROR, across all three types.
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), actions);
    }

    @Test
    public void webFileIsDownloadedFirst() throws Exception
    {
        // This server answers every path with status 200 and the given body.
        HttpServer server = TrackInfoTasksTest.serve(200, "RIFF-web");
        try
        {
            AudioItem item = new AudioItem(AudioItem.Source.WEB, TrackInfoTasksTest.url(server, "/a/web.wav"), "Web", null);
            run(request(item, "Audio19630", RingtoneManager.TYPE_ALARM));
        } finally
        {
            // Stopping in finally releases the port even if run throws. The download must
            // therefore complete inside run, because the server is gone by the time the URI is
            // read.
            server.stop(0);
        }
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        try(InputStream in = context.getContentResolver().openInputStream(uri))
        {
            // The stored alarm file holds the downloaded response body byte for byte.
            assertEquals("RIFF-web", new String(in.readAllBytes(), "UTF-8"));
        }
        assertEquals(List.of("RINGTONE_SET"), actions);
    }

    @Test
    public void liveStreamMissingAssetOrUnknownTypeGiveError()
    {
        // Types 1 and 2 are RingtoneManager.TYPE_RINGTONE and TYPE_NOTIFICATION. The 3 below
        // matches none of the single types used above (1, 2 and 4). Each of the three requests
        // must fail for a different reason: a live stream, a missing asset, an unknown type.
        run(request(new AudioItem(AudioItem.Source.LIVE_STREAM, "http://127.0.0.1:1/live", "Live", null), "", 1));
        run(request(new AudioItem(AudioItem.Source.ASSET, "missing.wav", "Missing", null), "Audio19630", 2));
        run(request(new AudioItem(AudioItem.Source.ASSET, "tone_g4.wav", "Tone", null), "Audio19630", 3));
        assertEquals(List.of("ERROR", "ERROR", "ERROR"), actions);
        // No default ringtone was written, even though the first failing request asked for
        // TYPE_RINGTONE.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
