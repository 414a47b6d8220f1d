/*
 * Takes a stream URL, fetches the root page of its server and turns the page's two-cell table rows
 * into a ResolvedTrack holding status, listener counts, bitrate and current song. load() makes the
 * request with 15-second timeouts, reads the body and hands it to parse(). Any exception,
 * including a non-200 reply or a page without a status row, goes up to MetadataLoadTask, which
 * reports it through onFailure. Rows with unknown labels are skipped, and when a label repeats,
 * the later row wins.
 */
package com.mivorio.dev27966.app202103;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's figures from its server's status page.
 */
public class HtmlTrackInfoTask extends MetadataLoadTask<String>
{
    // The status page is the server's root page, a table of <tr><td>Label:</td><td>Value</td></tr> rows.
    private static final Pattern ROW = Pattern.compile("<tr[^>]*>\\s*<td[^>]*>(.*?)</td>\\s*<td[^>]*>(.*?)</td>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    public HtmlTrackInfoTask(TrackInfoCallback callback)
    {
        super(callback);
    }

    @Override
    protected ResolvedTrack load(String url) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/").openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try
        {
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + connection.getURL());
            // read() closes the stream, and the finally block disconnects even when the status
            // check throws.
            return parse(read(connection.getInputStream()));
        } finally
        {
            connection.disconnect();
        }
    }

    static ResolvedTrack parse(String page) throws IOException
    {
        ResolvedTrack track = new ResolvedTrack();
        boolean found = false;
        Matcher row = ROW.matcher(page);
        while(row.find())
        {
            // Markup, colons, surrounding spaces and case are removed before matching, so
            // "<b>Current Listeners:</b>" becomes "current listeners".
            String label = text(row.group(1)).replace(":", "").trim().toLowerCase(Locale.US);
            String value = text(row.group(2));
            switch(label)
            {
                case "stream status":
                    found = true;
                    // The value needs up or online as a whole word, in any case: "Server is UP"
                    // gives 1, while "upgrading" or "offline" gives 0.
                    track.status = value.matches("(?is).*\\b(up|online)\\b.*") ? 1 : 0;
                    break;
                case "current listeners":
                    track.currentListeners = number(value);
                    break;
                case "unique listeners":
                    track.totalListeners = number(value);
                    break;
                case "peak listeners":
                    track.peakListeners = number(value);
                    break;
                case "max listeners":
                    track.maxListeners = number(value);
                    break;
                case "bitrate":
                    track.bitrate = number(value);
                    break;
                case "current song":
                case "now playing":
                    track.nowPlaying = value;
                    break;
            }
        }
        // Rows that matched other labels do not count here: without a stream status row, the page
        // is rejected as a status page.
        if(!found)
            throw new IOException("No stream status on the page");
        return track;
    }

    private static String text(String html)
    {
        // Html.fromHtml removes tags and decodes entities, so "<b>Up</b>" becomes "Up".
        return Html.fromHtml(html).toString().trim();
    }

    private static int number(String value)
    {
        Matcher m = NUMBER.matcher(value);
        // Only the first run of digits is used, so "128 kbps" gives 128 and a value with no digits
        // gives 0.
        return m.find() ? Integer.parseInt(m.group()) : 0;
    }

    private static String read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for(int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally
        {
            in.close();
        }
    }
}
