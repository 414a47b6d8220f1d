/*
 * Runs FileDownloader against an in-process HTTP server on a free local port and records every
 * local broadcast it sends, to check the download steps, the Accept header, the bytes written,
 * error cases and cancelling. The server answers every path with 3000 bytes, labelled text/html
 * for .html paths and audio/wav otherwise. Paths starting with /slow send 100 bytes, signal
 * slowRequested and wait on slowRelease before the rest, so a test can act while a download is
 * halfway through. Tests either call onHandleIntent on their own thread or go through
 * onStartCommand, and actions() idles the main looper first so queued broadcasts get delivered.
 */
package com.mivorio.dev27966.app202103;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
    private static final String P = "com.mivorio.dev27966.app202103.";
    /**
     * Response body for every request; setUp sets byte i to (byte) i, so a written file can be
     * compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Accept header of each request, in order; it is synchronized because the server's handler
     * thread adds to it while the test thread reads it.
     */
    private final List<String> accepted = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Opens once a /slow response has been partly sent; slowRelease then holds that response until
     * the test lets it finish, and tearDown releases it so the handler doesn't wait out its 10
     * second limit.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };
    private HttpServer server;
    private FileDownloader downloader;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 takes any free port; url() reads the real one back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepted.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                if (path.startsWith("/slow"))
                {
                    out.write(AUDIO, 0, 100);
                    out.flush();
                    slowRequested.countDown();
                    // If the wait runs out after 10 seconds, the rest is sent anyway.
                    slowRelease.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO, 100, AUDIO.length - 100);
                }
                else
                {
                    out.write(AUDIO);
                }
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // Filled before any request is made, so every response carries the same pattern.
        for (int i = 0; i < AUDIO.length; i++)
        {
            AUDIO[i] = (byte) i;
        }
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
        {
            filter.addAction(P + "FileDownloader.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is created but not started; tests feed it intents themselves.
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown()
    {
        slowRelease.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private String url(String name)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent request(String name, File to)
    {
        ArrayList<String> unacceptable = new ArrayList<>(Collections.singletonList("text/html"));
        return new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url(name))
                .putExtra(P + "extra.TO_PATH", to.getAbsolutePath())
                .putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
                .putExtra(P + "extra.TIMESTAMP", 1000L)
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
    }

    /**
     * Runs pending main-looper work so queued local broadcasts arrive, then returns each action
     * with the broadcast prefix removed.
     */
    private List<String> actions()
    {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received)
        {
            actions.add(intent.getAction().substring((P + "FileDownloader.broadcast.").length()));
        }
        return actions;
    }

    /**
     * Latest broadcast whose action ends in the given name, or null if there is none.
     */
    private Intent last(String action)
    {
        Intent found = null;
        for (Intent intent : received)
        {
            if (intent.getAction().endsWith("." + action))
            {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void downloadsAFileAndReportsEachStep() throws Exception
    {
        File to = new File(app.getFilesDir(), "track.wav");
        downloader.onHandleIntent(request("track.wav", to));

        // This 3000-byte body gives exactly one PROGRESS, with both progress and total at 3000.
        assertEquals("[DOWNLOADING, PROGRESS, DOWNLOADED]", actions().toString());
        assertEquals("[audio/*]", accepted.toString());
        assertArrayEquals(AUDIO, Files.readAllBytes(to.toPath()));
        Intent progress = last("PROGRESS");
        assertEquals(3000L, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(3000L, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(to.getAbsolutePath(), last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals("audio/*", last("DOWNLOADED").getStringExtra(P + "extra.ACCEPT_HEADER"));

        // An existing file is kept when overwrite is off, with no new request.
        downloader.onHandleIntent(request("track.wav", to).putExtra(P + "extra.OVERWRITE", false));
        assertEquals(1, accepted.size());
        assertEquals("DOWNLOADED", actions().get(3));
    }

    @Test
    public void missingExtrasAndUnacceptableTypesAreErrors()
    {
        // A request with only a source URL fails at once, without a DOWNLOADING step.
        downloader.onHandleIntent(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url("track.wav")));
        assertEquals("[ERROR]", actions().toString());
        assertEquals("Invalid parameters", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        File to = new File(app.getFilesDir(), "page.wav");
        // An .html path is served as text/html, which the request lists as unacceptable, so the
        // download starts and then fails with that type named in the message.
        downloader.onHandleIntent(request("page.html", to));
        assertEquals("[ERROR, DOWNLOADING, ERROR]", actions().toString());
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(url("page.html"), last("ERROR").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception
    {
        File to = new File(app.getFilesDir(), "slow.wav");
        // The download runs on its own thread because the slow response blocks it; the test goes
        // on once the first 100 bytes are out.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request("slow.wav", to)));
        worker.start();
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));

        // A request older than the running download is ignored.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", url("slow.wav"));
        // new Intent(cancel) copies it, so the 900 timestamp stays off cancel; the second send
        // sets 1000, equal to the request's timestamp, and that one cancels.
        downloader.onStartCommand(new Intent(cancel).putExtra(P + "extra.TIMESTAMP", 900L), 0, 1);
        assertFalse(actions().contains("CANCELLED"));
        downloader.onStartCommand(cancel.putExtra(P + "extra.TIMESTAMP", 1000L), 0, 2);
        // Releasing the server lets the worker finish; the cancelled download must leave no file
        // and send no DOWNLOADED.
        slowRelease.countDown();
        worker.join(10000);

        List<String> actions = actions();
        assertTrue(actions.toString(), actions.contains("CANCELLED"));
        assertFalse(actions.contains("DOWNLOADED"));
        assertFalse(to.exists());
        assertNotNull(last("CANCELLED").getStringExtra(P + "extra.FROM_URI"));

        // A cancel with no extras at all means whatever runs.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 3);
        // The count of CANCELLED broadcasts must grow by exactly one compared with the list taken
        // before this command.
        assertEquals(Collections.frequency(actions, "CANCELLED") + 1, Collections.frequency(actions(), "CANCELLED"));
    }

    @Test
    public void aCancelForADownloadThatIsNotRunningLeavesItToFinish() throws Exception
    {
        File queued = new File(app.getFilesDir(), "queued.wav");
        // Sent through onStartCommand, the slow download is run by the service itself; the test
        // waits for its first bytes before queueing queued.wav and a cancel that names it.
        downloader.onStartCommand(request("slow.wav", new File(app.getFilesDir(), "slow.wav")), 0, 1);
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        downloader.onStartCommand(request("queued.wav", queued), 0, 2);
        // This cancel names a download that isn't running yet, and the assertions expect it to be
        // ignored.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", url("queued.wav")), 0, 3);
        slowRelease.countDown();
        // Polls for up to 10 seconds for stopSelf with start id 3, the last command, as the sign
        // that all work is done.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(downloader).getStopSelfId() != 3 && System.currentTimeMillis() < end)
        {
            Thread.sleep(5);
        }

        List<String> actions = actions();
        assertFalse(actions.toString(), actions.contains("ERROR") || actions.contains("CANCELLED"));
        assertEquals(url("queued.wav"), last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertArrayEquals(AUDIO, Files.readAllBytes(queued.toPath()));
        assertEquals(3, shadowOf(downloader).getStopSelfId());
    }
}
