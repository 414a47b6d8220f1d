/*
 * Downloads a file over HTTP in the background and reports each stage as a local broadcast.
 * onStartCommand runs on the main thread and can cancel the running job by setting the volatile
 * cancelled flags. onHandleIntent runs queued requests one at a time on the IntentService worker
 * thread and calls downloadFile. downloadFile holds a Wi-Fi lock around HttpDownloader.download,
 * whose ProgressListener turns progress callbacks into PROGRESS broadcasts. broadcastManager must
 * be set in onCreate before any broadcast is sent.
 */
package com.mivorio.dev27966.app202103;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel request or by onDestroy from another thread, and read after downloadFile
     * returns to choose between CANCELLED and DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request being handled, which onStartCommand compares against
     * incoming cancel requests.
     */
    private volatile String fromUri;
    /**
     * Kept so that a cancel can reach the listener while the worker thread is still inside
     * HttpDownloader.download.
     */
    volatile ProgressListener progressListener;
    private volatile long timestamp;

    /**
     * Bridges HttpDownloader callbacks for one download to PROGRESS broadcasts, with its own
     * cancelled flag that the service sets.
     */
    private final class ProgressListener
            implements HttpDownloader.Listener
    {
        volatile boolean cancelled;
        private String fromUri;
        private Intent intent;
        private long totalBytes;

        ProgressListener(String fromUri, Intent intent)
        {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getUpdateStep()
        {
            // Five percent of the total, but never under 2 MB: a 100 MB file gives 5 MB, while a
            // 10 MB file gives 0.5 MB, so 2 MB is used; before setTotalBytes is called the total
            // is 0, which also gives 2 MB.
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2); //2MB
        }

        @Override
        public final boolean onProgress(long progressBytes)
        {
            if(!cancelled)
                FileDownloader.broadcastProgress(FileDownloader.this, fromUri, progressBytes, totalBytes, intent);
            // Broadcasts stop once the listener is cancelled, and the flag is returned to the
            // caller.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long t)
        {
            totalBytes = t;
        }
    }

    public FileDownloader()
    {
        super(FileDownloader.class.getSimpleName());
    }

	/**
	 * Returns the target file, or null for a null URI or path or an IOException; the
	 * IllegalArgumentException for an unguessable file name is not caught here.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
    {
        if(fromUri == null || toPath == null)
            return null;
        File toFile = new File(toPath);
        // A directory target gets a file name guessed from the URI by URLUtil.
        if(toFile.isDirectory())
        {
            String s = URLUtil.guessFileName(fromUri, null, null);
            if(s == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, s);
        }
        // Without overwrite, an existing file is returned as it is, with no download and no
        // DOWNLOADING broadcast, so the caller still reports it as downloaded.
        if(overwrite || !toFile.exists())
        {
            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "AppBuilder-FileDownloader");
            try
            {
                // Keep wifi awake while the download runs
                if(wifiLock != null)
                {
                    // Not reference counted, so the single release in finally frees the lock.
                    wifiLock.setReferenceCounted(false);
                    try
                    {
                        wifiLock.acquire();
                    } catch(UnsupportedOperationException e)
                    {
                        e.printStackTrace();
                    }
                }
                broadcastDownloading(fromUri, toFile.getAbsolutePath(), intent);
                // The listener gets a copy of the request intent, so its progress broadcasts carry
                // the request's extras.
                progressListener = new ProgressListener(fromUri, new Intent(intent));
                HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            } catch(IOException e)
            {
                e.printStackTrace();
                // Only an IOException becomes an ERROR broadcast and a null return; onHandleIntent
                // then sends nothing more unless the download was cancelled.
                broadcastError(fromUri, e.getMessage(), intent);
                return null;
            } finally
            {
                if(wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
        }
        return toFile;
    }

    /**
     * Each broadcast builds a fresh intent with its own action and copies the original extras
     * first, so FROM_URI and the other extras put after them replace copied values with the same
     * key.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app202103".concat(".FileDownloader.broadcast.CANCELLED"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra("com.mivorio.dev27966.app202103".concat(".extra.FROM_URI"), fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app202103".concat(".FileDownloader.broadcast.ERROR"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra("com.mivorio.dev27966.app202103".concat(".extra.FROM_URI"), fromUri);
        intent.putExtra("com.mivorio.dev27966.app202103".concat(".extra.ERROR_MESSAGE"), errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Static with an explicit owner so that the inner listener can call it through the owner's
     * broadcastManager.
     */
    private static void broadcastProgress(FileDownloader owner, String fromUri, long progressBytes, long totalBytes, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app202103".concat(".FileDownloader.broadcast.PROGRESS"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev27966.app202103".concat(".extra.FROM_URI"), fromUri);
        intent.putExtra("com.mivorio.dev27966.app202103".concat(".extra.PROGRESS_BYTES"), progressBytes);
        intent.putExtra("com.mivorio.dev27966.app202103".concat(".extra.TOTAL_BYTES"), totalBytes);
        owner.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app202103".concat(".FileDownloader.broadcast.DOWNLOADING"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev27966.app202103".concat(".extra.FROM_URI"), fromUri);
        intent.putExtra("com.mivorio.dev27966.app202103".concat(".extra.TO_PATH"), toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app202103".concat(".FileDownloader.broadcast.DOWNLOADED"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev27966.app202103".concat(".extra.FROM_URI"), fromUri);
        intent.putExtra("com.mivorio.dev27966.app202103".concat(".extra.TO_PATH"), toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Destroying the service marks the current download cancelled, including its listener.
        cancelled = true;
        if(progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Cancel intents are acted on in onStartCommand; the copy that super.onStartCommand queues
        // arrives here and is dropped.
        if("com.mivorio.dev27966.app202103.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra("com.mivorio.dev27966.app202103".concat(".extra.FROM_URI"));
        // A missing timestamp reads as 0, which makes any later cancel for this URI valid.
        timestamp = intent.getLongExtra("com.mivorio.dev27966.app202103".concat(".extra.TIMESTAMP"), 0);
        String toPath = intent.getStringExtra("com.mivorio.dev27966.app202103".concat(".extra.TO_PATH"));
        String acceptHeader = intent.getStringExtra("com.mivorio.dev27966.app202103".concat(".extra.ACCEPT_HEADER"));
        Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev27966.app202103".concat(".extra.UNACCEPTABLE_MIME_TYPES"));
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev27966.app202103".concat(".extra.OVERWRITE"), true);
        if(fromUri == null || toPath == null)
        {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel wins over a completed file; a null file without a cancel means the ERROR
        // broadcast was already sent.
        if(cancelled)
            broadcastCancelled(fromUri, intent);
        else if(downloadedFile != null)
            broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread, so it can cancel while onHandleIntent is still blocked in a
        // download.
        if(intent != null)
        {
            String action = intent.getAction();
            if(action != null && action.equals("com.mivorio.dev27966.app202103".concat(".FileDownloader.action.CANCEL")))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev27966.app202103".concat(".extra.FROM_URI"));
                long timestamp = intent.getLongExtra("com.mivorio.dev27966.app202103".concat(".extra.TIMESTAMP"), 0);
                // A cancel request older than the current download is ignored
                boolean isRequestValid = timestamp == 0 || this.timestamp == 0 ||
                        timestamp >= this.timestamp;
                // A null URI cancels whatever is running; a non-empty URI must match the current
                // one and pass the timestamp check. For example, a cancel stamped 100 against a
                // download stamped 200 is ignored, while a 0 on either side lets it through.
                if(fromUri == null || (fromUri.length() > 0 &&
                        fromUri.equals(this.fromUri) && isRequestValid))
                {
                    cancelled = true;
                    if(progressListener != null)
                        progressListener.cancelled = true;
                    // The CANCELLED broadcast names the running URI, not the one in the request.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, a cancel included, is still passed on, so IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
