/*
 * An ordered list of AudioItems plus string metadata and a current index, which the navigation
 * methods move according to the repeat mode. Two nested helpers produce playlists:
 * PlaylistExpander builds one from parallel resource string arrays, and PlaylistLoader saves and
 * restores one as a JSON file, through toJson and fromJson, together with a timestamp. Both
 * helpers track their work in a volatile LoaderState that other threads can set to CANCELLED, and
 * finishing never replaces CANCELLED with FINISHED.
 */
package com.mivorio.dev27966.app202103;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current index, modes and metadata. The id is the class name
 * of the screen that owns the list.
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum TrackAdvance { MANUAL }

    private static final String TYPE_WEB = "web";
    private static final String TYPE_LIVE = "live";
    private static final String TYPE_LIST = "list";

    public String id;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String copyright;
    public String album;
    public String artist;
    public String link;
    public String sourceDir;
    public String outputDir;
    public String sourceUrl;
    public String sortOrder;
    public String folder;
    public String key;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; every method that moves the index leaves it at either -1 or a
     * valid position.
     */
    private int currentIndex = -1;

    public AudioItem getItem(int index)
    {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size()
    {
        return items.size();
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public AudioItem getCurrent()
    {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index)
    {
        // An out-of-range index clears the selection instead of clamping it: setCurrentIndex(5) on
        // a three-item list leaves -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).matches(item))
                return i;
        }
        return -1;
    }

    public int indexOfUrl(String url)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // TextUtils.equals treats two nulls as equal, so indexOfUrl(null) finds the first item
            // that has no URL.
            if (TextUtils.equals(items.get(i).url, url))
                return i;
        }
        return -1;
    }

    public String urlAt(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public boolean isPlayable(int index)
    {
        // Only the current track is playable; any other valid index gives false.
        return isValidIndex(index) && index == currentIndex;
    }

    public boolean matches(Playlist other)
    {
        // Playlists match by id alone, so two lists owned by the same screen match even when their
        // tracks differ; two null ids also match.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSameAs(Object other)
    {
        // Compares identity only, so a copy with identical content is not the same.
        return this == other;
    }

    public boolean isEquivalent(Playlist other)
    {
        // Items are compared position by position, so the same tracks in a different order are not
        // equivalent.
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).matches(other.items.get(i)))
                return false;
        }
        return true;
    }

    public void shuffle()
    {
        AudioItem current = getCurrent();
        Collections.shuffle(items);
        // The current item is looked up again after the shuffle, so the selection follows the
        // track rather than the position: if the current item at 0 moves to 2, currentIndex
        // becomes 2.
        currentIndex = current != null ? items.indexOf(current) : -1;
    }

    public boolean previous()
    {
        // Going back from index 0 wraps only under ALL_TRACKS: on a three-item list it moves to 2.
        // Otherwise the method returns false and the index stays where it was.
        if (currentIndex > 0)
        {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
        {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * MANUAL always moves on; any other advance (a track that ended) repeats it under ONE_TRACK.
     */
    public boolean advance(TrackAdvance advance)
    {
        if (repeatMode == RepeatMode.ONE_TRACK && advance != TrackAdvance.MANUAL && isValidIndex(currentIndex))
            return true;
        // From -1 this selects index 0, so the first advance on an unstarted list starts at the
        // first track.
        if (currentIndex + 1 < items.size())
        {
            currentIndex++;
            return true;
        }
        // Past the last track, only ALL_TRACKS wraps to 0; with OFF or ONE_TRACK the index stays
        // on the last track and false is returned.
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
        {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    public static void prepare()
    {
        // Nothing to prepare: playlists share no static state.
    }

    public static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Walks the two arrays in step up to the shorter length and returns true at the first
        // "list" entry whose file string is not empty.
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (TYPE_LIST.equals(types[i]) && files[i].length() > 0)
                return true;
        }
        return false;
    }

    /**
     * JSONObject.put with a null value removes the key, so null fields are simply absent from the
     * file. The modes, playback state and current index are not written, so a reloaded playlist
     * starts as SEQUENTIAL, OFF and Stopped, with index -1.
     */
    private JSONObject toJson() throws JSONException
    {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items)
        {
            tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                    .put("artist", item.artist).put("album", item.album).put("year", item.year)
                    .put("url", item.url).put("source", item.source != null ? item.source.name() : null));
        }
        return new JSONObject().put("id", id).put("title", title).put("description", description)
                .put("author", author).put("artwork", artwork).put("copyright", copyright)
                .put("album", album).put("artist", artist).put("link", link)
                .put("sourceDir", sourceDir).put("outputDir", outputDir).put("sourceUrl", sourceUrl)
                .put("sortOrder", sortOrder).put("folder", folder).put("key", key)
                .put("items", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException
    {
        Playlist playlist = new Playlist();
        // A null fallback makes a missing key read back as null, which mirrors toJson leaving null
        // fields out.
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.description = json.optString("description", null);
        playlist.author = json.optString("author", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.copyright = json.optString("copyright", null);
        playlist.album = json.optString("album", null);
        playlist.artist = json.optString("artist", null);
        playlist.link = json.optString("link", null);
        playlist.sourceDir = json.optString("sourceDir", null);
        playlist.outputDir = json.optString("outputDir", null);
        playlist.sourceUrl = json.optString("sourceUrl", null);
        playlist.sortOrder = json.optString("sortOrder", null);
        playlist.folder = json.optString("folder", null);
        playlist.key = json.optString("key", null);
        // A missing "items" array throws JSONException, which read() rethrows as an IOException.
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++)
        {
            JSONObject track = tracks.getJSONObject(i);
            String source = track.optString("source", null);
            // An unknown source name makes valueOf throw IllegalArgumentException; read() catches
            // that too and rethrows it as an IOException.
            AudioItem item = new AudioItem(source != null ? AudioItem.Source.valueOf(source) : null,
                    track.optString("url", null), track.optString("title", null), track.optString("description", null));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            playlist.items.add(item);
        }
        return playlist;
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files, with the time it was saved.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * Public and volatile so another thread can set CANCELLED while read() runs; read() checks
         * it between buffer reads.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public void read(Context context, String filename) throws IOException
        {
            // A loader cancelled before it starts leaves its state and playlist unchanged.
            if (isCancelled())
                return;
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The loop stops early once a cancel is seen, and the check after it drops the
                // partial bytes without parsing them.
                for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer))
                    bytes.write(buffer, 0, n);
                if (isCancelled())
                    return;
                JSONObject file = new JSONObject(bytes.toString("UTF-8"));
                // The file is an object holding "timestamp" and "playlist"; if either is missing,
                // a JSONException is thrown.
                timestamp = file.getLong("timestamp");
                playlist = fromJson(file.getJSONObject("playlist"));
                // A cancel that arrives after parsing still wins here, even though the playlist
                // field has already been replaced.
                finish();
            }
            catch (JSONException | IllegalArgumentException e)
            {
                state = LoaderState.FAILED;
                // Parse errors become IOException so callers handle one exception type; the state
                // is FAILED in both catch paths.
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            catch (IOException e)
            {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * A write that has begun is not stopped by a cancel, so a saved file is always whole.
         */
        public void write(Context context, String filename) throws IOException
        {
            // Unlike read(), this does not check for an earlier cancel; it sets RUNNING, replacing
            // a CANCELLED state.
            state = LoaderState.RUNNING;
            try
            {
                long now = System.currentTimeMillis();
                // The whole JSON is built in memory before openFileOutput truncates the file, so a
                // JSONException leaves the previous file untouched.
                byte[] data = new JSONObject().put("timestamp", now).put("playlist", playlist.toJson())
                        .toString().getBytes("UTF-8");
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
                {
                    out.write(data);
                }
                // The timestamp changes only after the bytes are written, so after a failure it
                // still holds the last saved or read time.
                timestamp = now;
                finish();
            }
            catch (JSONException e)
            {
                state = LoaderState.FAILED;
                throw new IOException("Playlist cannot be written to " + filename, e);
            }
            catch (IOException e)
            {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public Playlist getPlaylist(Context context)
        {
            // Null until a read has parsed a file, unless the constructor was given a playlist.
            return playlist;
        }

        private void finish()
        {
            // Cancellation is sticky: neither a finished read nor a finished write turns CANCELLED
            // into FINISHED.
            if (!isCancelled())
                state = LoaderState.FINISHED;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }
    }

    /**
     * Builds a playlist from track arrays. Track types: "asset" (a file in the screen's asset
     * folder), "web" (a file URL), "live" (a stream URL) and "list", whose file, title and
     * description entries hold several tracks separated by "|"; a part starting with http:// or
     * https:// is a web track, any other part an asset.
     */
    public static class PlaylistExpander
    {
        public String id;
        public String title;
        public String description;
        public String author;
        public String artwork;
        public String copyright;
        public String album;
        public String artist;
        public String link;
        public String sourceDir;
        public String outputDir;
        public String sourceUrl;
        public String sortOrder;
        public String key;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Uses the loader's state enum; a cancel() from another thread stops addTracks before its
         * next entry.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context)
        {
            // The id is the class name of the given context and the title is the application's
            // label, so passing a screen makes that screen the playlist's owner.
            this(context.getClass().getName(), String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
        }

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // A cancelled expander adds nothing and stays CANCELLED.
            if (isCancelled())
                return this;
            state = PlaylistLoader.LoaderState.RUNNING;
            // The files array drives the loop; missing titles, descriptions or types read as ""
            // through entry(). With three files and one type, for example, entries two and three
            // become assets.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                String type = entry(types, i);
                if (TYPE_LIST.equals(type))
                {
                    String[] parts = files[i].split("\\|");
                    String[] partTitles = entry(titles, i).split("\\|");
                    String[] partDescriptions = entry(descriptions, i).split("\\|");
                    for (int j = 0; j < parts.length; j++)
                    {
                        // Only the prefix decides, so a part of a list is either a web track or an
                        // asset, never a live stream.
                        boolean web = parts[j].startsWith("http://") || parts[j].startsWith("https://");
                        items.add(new AudioItem(web ? AudioItem.Source.WEB : AudioItem.Source.ASSET, parts[j],
                                entry(partTitles, j), entry(partDescriptions, j)));
                    }
                }
                else
                {
                    // Any type other than "web" or "live", including "asset", an unknown word or
                    // "", gives an asset.
                    AudioItem.Source source = TYPE_WEB.equals(type) ? AudioItem.Source.WEB
                            : TYPE_LIVE.equals(type) ? AudioItem.Source.LIVE_STREAM : AudioItem.Source.ASSET;
                    items.add(new AudioItem(source, files[i], entry(titles, i), entry(descriptions, i)));
                }
            }
            return this;
        }

        public PlaylistExpander expand(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
        {
            // Reads the four parallel arrays from resources; getStringArray throws
            // Resources.NotFoundException if any id is missing.
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * The folder is the id after its last dot, or the whole id when it has no dot. Shuffle and
         * repeat modes replace the Playlist defaults only when set.
         */
        public Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.copyright = copyright;
            playlist.album = album;
            playlist.artist = artist;
            playlist.link = link;
            playlist.sourceDir = sourceDir;
            playlist.outputDir = outputDir;
            playlist.sourceUrl = sourceUrl;
            playlist.sortOrder = sortOrder;
            playlist.key = key;
            // Assets sit in a folder named after the owning screen, e.g. assets/Audio19342/.
            playlist.folder = id != null ? id.substring(id.lastIndexOf('.') + 1) : null;
            if (shuffleMode != null)
                playlist.shuffleMode = shuffleMode;
            if (repeatMode != null)
                playlist.repeatMode = repeatMode;
            // The expander keeps its own list, so build() can run again; each result holds the
            // same AudioItem objects.
            playlist.items.addAll(items);
            // A cancelled expander still returns the tracks gathered so far, but its state stays
            // CANCELLED.
            if (!isCancelled())
                state = PlaylistLoader.LoaderState.FINISHED;
            return playlist;
        }

        private static String entry(String[] values, int index)
        {
            // An out-of-range index gives "" instead of throwing, so the parallel arrays may
            // differ in length.
            return index < values.length ? values[index] : "";
        }

        public void cancel()
        {
            // Works from any state, even after build(); a running addTracks stops before its next
            // entry.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending()
        {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
