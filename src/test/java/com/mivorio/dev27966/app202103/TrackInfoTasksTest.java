/*
 * Tests for the track-info tasks: HtmlTrackInfoTask, which reads a stream status page over HTTP,
 * and MetadataTask, which reads tags through MediaMetadataRetriever. The file also provides static
 * helpers (serve, url, finish, tag, tagAsset) that other tests call, and SetRingtoneServiceTest
 * uses serve and url. The shared callback stores success into result and failure into failure.
 * finish waits for a task and then idles the main looper so these fields are set before
 * assertions. tearDown clears the shadow metadata registered through DataSource and stops any
 * server.
 */
package com.mivorio.dev27966.app202103;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest
{
    /**
     * Sample page in the two-cell label/value row layout, with an escaped ampersand in the current
     * song.
     */
    static final String STATUS_PAGE = "<html><body><table>"
            + "<tr><td>Stream Status:</td><td><b>Stream is up at 128 kbps</b></td></tr>"
            + "<tr><td>Current Listeners:</td><td>7</td></tr>"
            + "<tr><td>Unique Listeners:</td><td>5</td></tr>"
            + "<tr><td>Peak Listeners:</td><td>12</td></tr>"
            + "<tr><td>Max Listeners:</td><td>100</td></tr>"
            + "<tr><td>Bitrate:</td><td>128 kbps</td></tr>"
            + "<tr><td>Current Song:</td><td>Night &amp; Day</td></tr>"
            + "</table></body></html>";

    private HttpServer server;
    /**
     * Both fields stay null until the callback reports, so null means that path was never taken.
     */
    private ResolvedTrack result;
    private String failure;

    @After
    public void tearDown()
    {
        DataSource.reset();
        if(server != null)
            server.stop(0);
    }

    static HttpServer serve(int code, String body) throws Exception
    {
        // Port 0 lets the system pick a free port, and backlog 0 asks for the default queue
        // length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" matches every path, so any URL on this server gets the same status and
        // body.
        server.createContext("/", exchange ->
        {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, so non-ASCII bodies are
            // framed correctly.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private final TrackInfoCallback callback = new TrackInfoCallback()
    {
        @Override
        public void handleTrackInfoResults(ResolvedTrack track)
        {
            result = track;
        }

        @Override
        public void onFailure(String reason)
        {
            failure = reason;
        }
    };

    static void finish(MetadataLoadTask<?> task) throws Exception
    {
        // get blocks until the background work ends, or throws TimeoutException after 10 s. Idling
        // then runs the callback posted to the main thread.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void failingOrForeignStatusPageReportsFailureAndDefaultsToEmpty() throws Exception
    {
        server = serve(500, "down");
        HtmlTrackInfoTask task = new HtmlTrackInfoTask(callback);
        task.execute(url(server, "/live"));
        finish(task);
        assertNull(result);
        // The failure text is the exception's toString. The URL it names is the server root, not
        // "/live", so the task requests a derived address rather than the one it was given.
        assertEquals("java.io.IOException: HTTP 500 from " + url(server, "/"), failure);

        // A one-element array lets the lambda store its result.
        final ResolvedTrack[] seen = new ResolvedTrack[1];
        server.stop(0);
        server = serve(200, "<html><body>Directory listing</body></html>");
        // A lambda works here only because handleTrackInfoResults is the callback's single
        // abstract method.
        task = new HtmlTrackInfoTask(track -> seen[0] = track);
        task.execute(url(server, "/live"));
        finish(task);
        // A page with no status rows yields the shared empty instance, which assertSame checks by
        // identity.
        assertSame(ResolvedTrack.empty(), seen[0]);
    }

    @Test
    public void offlineStreamReadsAsStatusZero() throws Exception
    {
        // Upper-case tags and a label without a colon still parse, and "Offline" maps to status 0.
        ResolvedTrack track = HtmlTrackInfoTask.parse("<TR><TD>Stream Status</TD><TD>Offline</TD></TR>");
        assertEquals(0, track.status);
        assertEquals("", track.getNowPlaying());
    }

    static void tag(DataSource source, String title, String artist, String album, String year)
    {
        // Each call registers one key's value for this source, and a retriever whose data source
        // is set to the same source returns it.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    static void tagAsset(String path, String title, String artist, String album, String year) throws Exception
    {
        // The transform turns a file descriptor plus offset into a key such as "asset@0", so the
        // source built here equals the one produced when the code opens the same asset descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try(AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(path))
        {
            tag(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                    title, artist, album, year);
        }
    }

    @Test
    public void unreadableFileReportsFailure() throws Exception
    {
        // Setting this path as the retriever's data source will throw the given exception instead
        // of loading tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"), new IllegalArgumentException("bad"));
        MetadataTask task = new MetadataTask(callback);
        task.execute("/sdcard/bad.mp3");
        finish(task);
        // The reported reason is the exception's toString, class name included.
        assertEquals("java.lang.IllegalArgumentException: bad", failure);
    }
}
