/*
 * Keeps per-track cache records, keyed by track URL, in insertion order: file name, status,
 * keep-offline flag and progress. Mutators change an entry under the map's monitor, then notify
 * the status listener after leaving it. merge folds in another map while protecting downloads, and
 * deletes the files of downloads it replaces through FileDeleteTask, reporting each one to the
 * removal listener. save writes a temp file and renames it over the target. load reads the same
 * binary layout back, with status names the enum lacks falling back to NONE.
 */
package com.mivorio.dev27966.app202103;

import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AudioCacheMap
{
    /**
     * Called when a background delete started by merge completes, with the key, the path and the
     * flag the delete task reports.
     */
    public interface FileRemovalListener
    {
        void onFileRemoved(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * Magic value written first; read rejects any file that starts with another value.
     */
    private static final int FORMAT = 0x41434D31;
    /**
     * Static, so saves from every map in the process run one at a time, including two maps that
     * target the same file and so share its ".tmp" name.
     */
    private static final Object FILE_LOCK = new Object();

    /**
     * Insertion order decides the order of entries in the saved file; a put on an existing key
     * keeps that key's place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Both listeners are read once into a local before use, so they can be swapped from any thread
     * without taking the map's lock.
     */
    volatile CacheStatusListener statusListener;
    volatile FileRemovalListener removalListener;

    public AudioCacheMap(FileRemovalListener removalListener)
    {
        this.removalListener = removalListener;
    }

    synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // An unknown key gives CacheItem.empty(); a known one gives the entry's copy().
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized boolean isDownloaded(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.keepOffline;
    }

    CacheItem.CacheItemStatus getStatus(String key)
    {
        // Takes the lock through getItem.
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.CacheItemStatus status)
    {
        synchronized (this)
        {
            // A null key or status is ignored; otherwise entry() creates a record for an unknown
            // key.
            if (key == null || status == null)
            {
                return;
            }
            entry(key).status = status;
        }
        // The listener runs outside the lock, so it can call back into this map or block without
        // holding the monitor.
        changed(key, status);
    }

    void setDownloaded(String key, boolean downloaded)
    {
        CacheItem.CacheItemStatus status;
        synchronized (this)
        {
            if (key == null)
            {
                return;
            }
            CacheItem item = entry(key);
            item.keepOffline = downloaded;
            status = item.status;
        }
        // Listeners hear the entry's existing status, since only the flag changed.
        changed(key, status);
    }

    void setProgress(String key, int progress)
    {
        CacheItem.CacheItemStatus status;
        synchronized (this)
        {
            if (key == null)
            {
                return;
            }
            CacheItem item = entry(key);
            // Progress is stored as given, with no range check.
            item.progress = progress;
            status = item.status;
        }
        changed(key, status);
    }

    synchronized void setFileName(String key, String fileName)
    {
        if (key != null)
        {
            // Null becomes "", because write's writeUTF throws on null and getPath and merge call
            // isEmpty and equals on the name. No listener is told.
            entry(key).fileName = fileName != null ? fileName : "";
        }
    }

    String getDirectory()
    {
        return CachePrefs.getDirectory();
    }

    String createFileName(String key)
    {
        // The key must not be null. The hex hash prefix keeps two URLs ending in the same name,
        // such as ".../a/song.mp3" and ".../b/song.mp3", on different files unless their hashes
        // collide.
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    // Takes a track's URL or a bare file name in the cache directory; "" when there is no file.
    synchronized String getPath(String key)
    {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key != null && key.indexOf('/') < 0 ? key : "";
        String directory = getDirectory();
        if (name.isEmpty() || directory.isEmpty())
        {
            return "";
        }
        return directory + "/" + name;
    }

    // Other's entries win, except over a download; a download they replace loses its file.
    void merge(AudioCacheMap other)
    {
        // Other's entries are copied under other's lock, then applied under this lock. The two
        // monitors are never held together, so two maps merging into each other cannot deadlock.
        if (other == null || other == this)
        {
            return;
        }
        Map<String, CacheItem> newer = new LinkedHashMap<>();
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet())
            {
                newer.put(e.getKey(), e.getValue().copy());
            }
        }
        List<String[]> replaced = new ArrayList<>();
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> e : newer.entrySet())
            {
                CacheItem item = items.get(e.getKey());
                CacheItem newItem = e.getValue();
                // The only case skipped is a download about to be replaced by a non-download: old
                // keepOffline true and new false keeps the old record.
                if (item == null || newItem.keepOffline || !item.keepOffline)
                {
                    // A file is queued for deletion only when the old record was a download with a
                    // name that the new record does not share. For example, old "1a_song.mp3" and
                    // new "" queues the old file.
                    if (item != null && item.keepOffline && !item.fileName.isEmpty() && !item.fileName.equals(newItem.fileName))
                    {
                        replaced.add(new String[] {e.getKey(), getDirectory() + "/" + item.fileName});
                    }
                    items.put(e.getKey(), newItem);
                }
            }
        }
        // Deletes start after the lock is released.
        for (String[] file : replaced)
        {
            removeFile(file[0], file[1]);
        }
    }

    /**
     * Readers see either the old file or the complete new one, never a half-written file. A failed
     * rename removes the temp file and leaves the old file in place.
     */
    void save(File file) throws IOException
    {
        synchronized (FILE_LOCK)
        {
            File temp = new File(file.getPath() + ".tmp");
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp))))
            {
                // write also takes this map's monitor, so the snapshot is consistent; the lock
                // order is FILE_LOCK, then the map.
                write(out);
            }
            if (!temp.renameTo(file))
            {
                temp.delete();
                throw new IOException("Unable to replace " + file);
            }
        }
    }

    /**
     * The loaded map has no listeners; a caller that wants notices must set them.
     */
    static AudioCacheMap load(File file) throws IOException
    {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
        {
            return read(in);
        }
    }

    private synchronized void write(DataOutputStream out) throws IOException
    {
        // Layout: magic int, entry count, then per entry the key, file name and status name as
        // modified UTF-8, the keep-offline boolean and the progress int. writeUTF throws for
        // strings longer than 65535 encoded bytes.
        out.writeInt(FORMAT);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet())
        {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.keepOffline);
            out.writeInt(item.progress);
        }
    }

    private static AudioCacheMap read(DataInputStream in) throws IOException
    {
        if (in.readInt() != FORMAT)
        {
            throw new IOException("Not an audio cache file");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        // A zero or negative count gives an empty map; a file cut short throws EOFException from
        // the reads.
        for (int i = in.readInt(); i > 0; i--)
        {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.fileName = in.readUTF();
            // An unrecognised status name loads as NONE instead of failing the whole file.
            item.status = statusOf(in.readUTF());
            item.keepOffline = in.readBoolean();
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    private static CacheItem.CacheItemStatus statusOf(String name)
    {
        for (CacheItem.CacheItemStatus status : CacheItem.CacheItemStatus.values())
        {
            if (status.name().equals(name))
            {
                return status;
            }
        }
        return CacheItem.CacheItemStatus.NONE;
    }

    /**
     * Creates a record on demand; each caller already holds this map's monitor.
     */
    private CacheItem entry(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem.CacheItemStatus status)
    {
        CacheStatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(key, status);
        }
    }

    private void removeFile(final String key, final String path)
    {
        // A path with no file gives no callback at all.
        if (new File(path).exists())
        {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
            {
                @Override
                public void onComplete(boolean ok)
                {
                    // The listener is read when the delete completes, so the one set at that
                    // moment is told.
                    FileRemovalListener listener = removalListener;
                    if (listener != null)
                    {
                        listener.onFileRemoved(key, path, ok);
                    }
                }
            }).execute(path);
        }
    }
}
