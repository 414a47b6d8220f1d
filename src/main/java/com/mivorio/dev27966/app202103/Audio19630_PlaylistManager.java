/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, one request at a
 * time, and reports each outcome through local broadcasts. Each step is recorded by setStatus in
 * two places: the volatile status field, which goes into broadcast extras, and private shared
 * preferences, which the static helpers read so other components can ask what the service is
 * doing. The playlist last loaded or expanded is kept in the static currentPlaylist, and the
 * expand and save actions take it as their input, so a load or setCurrentPlaylist call must come
 * before them. Cancel requests skip the queue in onStartCommand: they set a flag and cancel the
 * active loader or expander, and onHandleIntent checks these after the work finishes.
 */
package com.mivorio.dev27966.app202103;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio19630_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, and kept in a field so a cancel request or onDestroy can mark
     * it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request in onStartCommand and never cleared within this instance.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    // ---------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    // ---------------------------------------------------------------------------------------------
    public Audio19630_PlaylistManager() {
        // The name labels the worker thread that IntentService creates to run onHandleIntent.
        super("Audio19630_PlaylistManager");
    }


    // ---------------------------------------------------------------------------------------------
    // ENVELOPES
    // ---------------------------------------------------------------------------------------------
    static final String PREFIX = "com.mivorio.dev27966.app202103.Audio19630.PlaylistManager.";

    /**
     * The status is stored under PREFERENCE_STATUS as the enum's name, which readStatus turns back
     * into a PlaylistStatus.
     */
    static final String PREFERENCES_NAME = "com.mivorio.dev27966.app202103.Audio19630.PlaylistManager";
    static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Action strings that onHandleIntent dispatches on; ACTION_CANCEL is acted on earlier, in
     * onStartCommand.
     */
    static final String ACTION_LOAD = "com.mivorio.dev27966.app202103.Audio19630.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev27966.app202103.Audio19630.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev27966.app202103.Audio19630.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev27966.app202103.Audio19630.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev27966.app202103.Audio19630.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev27966.app202103.Audio19630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev27966.app202103.Audio19630.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev27966.app202103.Audio19630.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev27966.app202103.Audio19630.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev27966.app202103.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev27966.app202103.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app202103.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev27966.app202103.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev27966.app202103.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev27966.app202103.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev27966.app202103.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev27966.app202103.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * The max age is set to 0, which turns off the staleness check in loadPlaylist because that
     * check needs a positive value; an intent without the extra gets a one day limit instead.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent result = new Intent(Audio19630_PlaylistManager.ACTION_LOAD, null, context, Audio19630_PlaylistManager.class);
        result.putExtra(Audio19630_PlaylistManager.EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it returns the name last
     * written by setStatus, parsed back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(PREFERENCE_STATUS))) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name
                    ()));
        }

        return result;
    }

    /**
     * Reads the stored value, so it reports the last status written even if the service has since
     * stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    // ---------------------------------------------------------------------------------------------
    // ACCESSORS
    // ---------------------------------------------------------------------------------------------
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // ---------------------------------------------------------------------------------------------
    // LIFECYCLE
    // ---------------------------------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this field, and onCreate runs before any
        // onHandleIntent call, so it is set in time.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is left alone, so a write in progress is not marked
        // cancelled; otherwise a running or pending loader is marked CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader
                    .isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename ends the request at once with ERROR_LOADING;
                // broadcastError leaves out the filename extra when it is null.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                // Any one of the three signs of cancellation turns the outcome into
                // CANCELLED_LOADING, even if a playlist was read.
                if ((!cancelled) && (((loader == null) || (!loader.isCancelled()))) && ((expander == null) || (!expander.isCancelled()))) {
                    if (loadedPlaylist != null) {
                        broadcastLoadedPlaylist(filename, loadedPlaylist);
                    } else {
                        // A null result goes out as NOT_LOADED carrying the status that
                        // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastErrorLoadingPlaylist(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The base is the static current playlist; if it is null the request ends with
                // ERROR_EXPANDING.
                Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (basePlaylist != null) {
                    String basePlaylistId = basePlaylist.id;

                    // Load the passed arrays and the save option.
                    final int itemIdsResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // A missing extra yields resource id 0.
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // False when the filename is empty or the flag is absent; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

                            if (expander != null) {
                                String[] itemIds = resources.getStringArray(itemIdsResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                // The expander copies the base's directories, source URL and sort
                                // order, so the expanded playlist keeps them.
                                expander.sourceDir = basePlaylist.sourceDir;
                                expander.outputDir = basePlaylist.outputDir;
                                expander.sourceUrl = basePlaylist.sourceUrl;
                                expander.sortOrder = basePlaylist.sortOrder;
                                // The four arrays are passed to addTracks side by side, then build
                                // produces the expanded playlist.
                                expandedPlaylist = expander.addTracks(itemIds, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation seen on the expander wins over a playlist that was built
                    // anyway.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist here, not the base one.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast, so a
                                // receiver calling getCurrentPlaylist gets the expanded one.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the
                            // EXPANDED status set above is overwritten.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, basePlaylistId);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the current playlist holds at this moment; a null playlist or
                // empty filename ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // onStartCommand handles the cancellation processing.
            }
        }
    }

    /**
     * Cancel requests are handled here right away instead of being queued behind the
     * work that onHandleIntent is currently doing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy, so the volatile cancel flag and
        // the cancel calls reach work already in progress.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Asks the service to stop; onDestroy then runs and cancels the loader and expander
            // again if they are still running or pending.
            stopSelf();
        }
        // The cancel intent is still queued by the superclass, but the ACTION_CANCEL branch in
        // onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }


    // ---------------------------------------------------------------------------------------------
    // IMPLEMENTATION
    // ---------------------------------------------------------------------------------------------

    private void savePlaylist(Playlist playlist, String filename) {
        // The normal path ends at the return after the saved broadcast; a null playlist, an empty
        // filename or an IOException falls through to ERROR_SAVING and an error broadcast with the
        // filename.
        if (playlist != null) {
            if ((filename != null) && (!"".equals(filename))) {
                setStatus(PlaylistStatus.SAVING);
                // The field now holds this save loader in place of any earlier load loader, so
                // onDestroy sees it together with the SAVING status.
                loader = new Playlist.PlaylistLoader(playlist);
                try {
                    if (loader == null) {
                        return;
                    }
                    loader.write(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the playlist only when the read succeeds and is fresh enough; every other outcome
     * returns null and leaves the status it set, or LOADING if it set none.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        try {
            if (loader == null) {
                return result;
            }
            // The time is taken before the read, so the age is measured from when the request
            // started.
            long time = System.currentTimeMillis();
            loader.read(this, filename);

            if (loader.isCancelled()) {
                return result;
            }

            // A failed loader returns no playlist here, and the status stays LOADING.
            if (loader.hasFailed()) {
                return result;
            }

            // With maxAgeMilliSecs 86,400,000 (one day) and a timestamp 90,000,000 ms before time,
            // age 90,000,000 exceeds the limit and the result is STALE; a timestamp later than
            // time gives a negative age and is also stale.
            long age = time - loader.timestamp;
            if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist only on a fresh load, before onHandleIntent
            // sends the loaded broadcast.
            AudioService.onPlaylistLoaded(result);

        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    private void broadcastLoadedPlaylist(String filename, Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // A successful load replaces the current playlist before the broadcast goes out.
            currentPlaylist = loadedPlaylist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastErrorLoadingPlaylist(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is sent, so it carries the reason that
        // loadPlaylist recorded.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Null arguments are left out of the extras, so receivers must handle a missing filename or
     * playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * commit writes to shared preferences synchronously, so once this method returns, readStatus
     * on any thread sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

}
