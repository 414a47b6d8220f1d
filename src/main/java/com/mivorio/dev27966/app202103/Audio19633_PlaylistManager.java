/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent picks a branch by action. LOAD reads a file
 * through a PlaylistLoader and checks its age. EXPAND builds a new playlist from four string-array
 * resources plus the loaded playlist's metadata. SAVE writes the loaded playlist to a file. The
 * static loadedPlaylist is the shared state between these: the LOADED and EXPANDED broadcasts set
 * it, and EXPAND and SAVE read it, so a successful load must come first. Each status change is
 * also persisted to private SharedPreferences, which the static getStatus helpers read back;
 * ACTION_CANCEL is handled apart from these, in onStartCommand.
 */
package com.mivorio.dev27966.app202103;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio19633_PlaylistManager extends IntentService {

    /**
     * ACTION_CANCEL is also passed on to the queue by onStartCommand, but onHandleIntent has no
     * branch for it, so it does nothing there.
     */
    public static final String ACTION_LOAD =
            "com.mivorio.dev27966.app202103.Audio19633.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.mivorio.dev27966.app202103.Audio19633.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.mivorio.dev27966.app202103.Audio19633.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.mivorio.dev27966.app202103.Audio19633.PlaylistManager.action.CANCEL";
    /**
     * Sent only through LocalBroadcastManager, so only receivers registered with it in this
     * process get them; each carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev27966.app202103.Audio19633.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev27966.app202103.Audio19633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev27966.app202103.Audio19633.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev27966.app202103.Audio19633.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev27966.app202103.Audio19633.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does
     * not match them.
     */
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev27966.app202103.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev27966.app202103.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev27966.app202103.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev27966.app202103.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev27966.app202103.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev27966.app202103.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev27966.app202103.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev27966.app202103.PlaylistManager.extra.STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. Only setStatus writes it, and broadcastError and
     * broadcastPlaylistNotLoaded copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL on the main thread; nothing in this class clears it again.
     */
    private volatile boolean cancelled;
    /**
     * Holds the reader during a load and is replaced by a writer during a save, so onDestroy and
     * cancel act on whichever ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives each service instance. No synchronization: it is written on the
     * worker thread and may be read from any thread.
     */
    private static Playlist loadedPlaylist;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }


    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev27966.app202103.Audio19633.PlaylistManager.";
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * The preferences name and the "STATUS" key must match those in setStatus. A missing key gives
     * UNKNOWN; a stored string that is no enum name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.mivorio.dev27966.app202103.Audio19633.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public Audio19633_PlaylistManager() {
        super("Audio19633_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is the writer built in savePlaylist, so only a reading loader
        // is marked cancelled here; its state field is set directly.
        if (this.status != PlaylistStatus.SAVING && this.loader != null &&
                (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it can flag the loader or expander while onHandleIntent is
        // still busy with them; the worker checks these flags after loadPlaylist or expandPlaylist
        // returns.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit, while createLoadIntent passes 0, which
                // turns the age check off.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name never reaches the loader; broadcastError then drops a null
                // name but keeps an empty one.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation wins over any result, even a playlist that was fully read.
                    if (cancelled || (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                    else {
                        // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING from
                        // loadPlaylist, or still LOADING when the loader reported hasFailed, since
                        // that path sets no status.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field of the same name.
                Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The source playlist's id, used for error broadcasts because no expanded
                    // playlist exists then.
                    String base = loadedPlaylist.id;
                    // Missing resource-id extras default to 0, which getStringArray in
                    // expandPlaylist cannot resolve, so callers must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    Playlist expandedPlaylist = expandPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId, loadedPlaylist);
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist. The broadcast on the next line
                        // then replaces the shared loaded playlist with it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);

                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // getStringExtra can return null, and !"".equals(null) is true; with the
                        // save flag set, savePlaylist then gets a null name and ends in
                        // ERROR_SAVING with an error broadcast.
                        boolean saveAfterExpanding = !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, base);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // With no loaded playlist or no filename, savePlaylist sets ERROR_SAVING and
                // broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                Playlist loadedPlaylist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before the read, so time spent reading does not count toward the file's
                // age.
                long currentTime = System.currentTimeMillis();
                this.loader.read(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return result;
                }
                // A non-positive max age accepts a file of any age
                long fileAge = currentTime - this.loader.timestamp;
                // A negative age means a timestamp in the future, which also counts as stale.
                // Example: a limit of 86,400,000 ms and a file written 25 hours ago give an age of
                // 90,000,000, so the status is STALE and null is returned.
                if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    result = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent sends the LOADED
                    // broadcast that sets loadedPlaylist.
                    AudioService.onPlaylistLoaded(result);
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private Playlist expandPlaylist(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, Playlist loadedPlaylist) {
        Playlist result = null;
        // Checked before any expander exists. This path broadcasts its own error, which is why the
        // caller skips its own when cancelled is set.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
        }
        else if (loadedPlaylist != null) {
            Resources resources = this.getResources();
            if (resources != null) {
                // Only id and title go to the constructor; the other metadata is copied onto the
                // expander below.
                this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                if (this.expander != null) {
                    final String[] filesArr = resources.getStringArray(filesResId);
                    final String[] titlesArr = resources.getStringArray(titlesResId);
                    final String[] descriptionsArr = resources.getStringArray(descriptionsResId);
                    final String[] trackTypesArr = resources.getStringArray(trackTypesResId);

                    this.expander.author = loadedPlaylist.author;
                    this.expander.artwork = loadedPlaylist.artwork;
                    this.expander.description = loadedPlaylist.description;
                    this.expander.copyright = loadedPlaylist.copyright;

                    // The four arrays are passed in the same order as the resource-id extras they
                    // came from.
                    result = this.expander.addTracks(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
                }
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again because the EXPAND path reaches here without going through ACTION_SAVE;
            // while this status holds, onDestroy leaves the writer alone.
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field drops the reference to any reading loader from an earlier load.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first so that broadcasts sent next carry the new name. commit() writes
     * at once, which keeps getStatus in step, and blocking is acceptable on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = this.getSharedPreferences(
                "com.mivorio.dev27966.app202103.Audio19633.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefEditor = preferences.edit();
            if (prefEditor != null) {
                prefEditor.putString("STATUS", status.name());
                prefEditor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so that receivers reading getLoadedPlaylist on this broadcast see
            // the new playlist.
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the source playlist with the expanded one, so a later SAVE writes the
            // expanded tracks.
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A null filename or id is left out rather than stored, so receivers must treat a missing
     * extra as unknown.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Max age 0 turns the age check off in loadPlaylist, so any readable file loads whatever its
     * timestamp; the intent names this class explicitly.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio19633_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

}
