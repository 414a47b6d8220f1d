/*
 * Copies an HTTP response body into a file in 8 KB reads. Before any file is opened, it rejects
 * non-2xx replies and content types listed as unacceptable. The listener is told the expected
 * length first, then the running byte count about every getUpdateStep() bytes and once more at the
 * end. A true return from onProgress stops the copy and deletes the file.
 */
package com.mivorio.dev27966.app202103;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file, reporting progress to a {@link Listener}.
 */
final class HttpDownloader
{
    interface Listener
    {
        int getUpdateStep();

        /**
         * @return true when the download is cancelled and must stop
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader()
    {
    }

    /**
     * Stops and deletes the partial file when the listener reports a cancel.
     */
    static void download(String fromUri, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, Listener listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try
        {
            if(acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // This check runs before FileOutputStream is created, so a failed request leaves any
            // existing file at toFile unchanged.
            if(code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            String contentType = connection.getContentType();
            if(contentType != null && unacceptableMimeTypes != null)
            {
                // Parameters after ";" are dropped and case is ignored, so "Text/HTML;
                // charset=utf-8" matches "text/html".
                String mimeType = contentType.split(";")[0].trim();
                for(String unacceptable : unacceptableMimeTypes)
                    if(mimeType.equalsIgnoreCase(unacceptable))
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            // When the server sends no length, getContentLengthLong() returns -1, which is
            // reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            int step = listener.getUpdateStep();
            long progress = 0;
            long nextUpdate = step;
            boolean cancelled = false;
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile))
            {
                byte[] buffer = new byte[8192];
                int n;
                while(!cancelled && (n = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, n);
                    progress += n;
                    if(progress >= nextUpdate)
                    {
                        // The next report falls due one step after the current count, not at a
                        // multiple of the step: with step 100000 and full 8192-byte reads, reports
                        // come at 106496, then 212992. A step of 0 or less reports after every
                        // read.
                        nextUpdate = progress + step;
                        cancelled = listener.onProgress(progress);
                    }
                }
            }
            if(!cancelled)
                cancelled = listener.onProgress(progress);
            if(cancelled)
                toFile.delete();
        } finally
        {
            connection.disconnect();
        }
    }
}
