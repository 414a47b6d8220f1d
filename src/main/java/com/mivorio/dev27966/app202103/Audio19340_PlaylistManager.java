/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are acted on at once in onStartCommand on the main thread. Each step writes a
 * PlaylistStatus both to a field and to private SharedPreferences, so other components can poll it
 * through the static readStatus helpers, and results or errors go out as local broadcasts carrying
 * filename, playlist id or status extras. The static currentPlaylist links the requests: a load
 * sets it, an expand reads it and replaces it with a playlist built from string-array resources,
 * and a save writes it to a file. Cancellation is shared through the cancelled flag and the
 * fileStore and playlistExpander fields, which the worker checks after each step.
 */
package com.mivorio.dev27966.app202103;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio19340_PlaylistManager extends IntentService {

    // Defaults
    private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;
    
    // Actions
    private static final String ACTION_LOAD = "com.mivorio.dev27966.app202103.Audio19340.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev27966.app202103.Audio19340.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev27966.app202103.Audio19340.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev27966.app202103.Audio19340.PlaylistManager.action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_ERROR = "com.mivorio.dev27966.app202103.Audio19340.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev27966.app202103.Audio19340.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev27966.app202103.Audio19340.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev27966.app202103.Audio19340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev27966.app202103.Audio19340.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Broadcast data
    private static final String EXTRA_FILENAME = "com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME";
    /**
     * This is a maximum file age in milliseconds. When the extra is missing, a load uses
     * DEFAULT_MAX_AGE (24 hours), while createLoadIntent always sends 0, which means no limit.
     */
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev27966.app202103.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev27966.app202103.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev27966.app202103.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev27966.app202103.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev27966.app202103.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app202103.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Only honoured when the filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev27966.app202103.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev27966.app202103.PlaylistManager.extra.STATUS";

    // Preferences
    private static final String PREFS_NAME = "com.mivorio.dev27966.app202103.Audio19340.PlaylistManager";
    /**
     * This key holds PlaylistStatus.name(), which readStatus turns back into a constant with
     * valueOf.
     */
    private static final String PREFS_STATUS = "STATUS";

    // Playlist loading and expansion members
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Only having one playlist loading for each instance is fine, the service will only handle one intent at a time.
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * These are fields rather than locals so that onStartCommand and onDestroy, on the main
     * thread, can reach the running loader or expander and mark it cancelled. volatile makes those
     * writes visible to the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * A cancel request sets this, and nothing in this class clears it. It therefore stays true for
     * the rest of this service instance's life, and every later load or expand it handles reports
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any single service instance.
     */
    private static Playlist currentPlaylist;
    // Messages and receivers
    private LocalBroadcastManager broadcaster;

    public Audio19340_PlaylistManager() {
        super("Audio19340_PlaylistManager");
    }
    
    /**
     * Returns the latest status written to our preferences. If there are no preferences
     * available, this method returns PlaylistStatus.UNKNOWN.
     * 
     * @param c The context which needs to read the saved status
     * @return PlaylistStatus representing the current status
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        // The stored string always comes from setStatus via name(), so valueOf maps it back to a
        // constant. A string that is not a constant name would make valueOf throw
        // IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String statusString = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        
        return status;
    }
    
    /** Try to load a playlist from the specified file, and return it. Returns null
     * if this fails and updates the current status accordingly.
     * @param filename Playlist file to be loaded.
     * @param maxAgeMillis Maximum age of the file, or 0 or less for no limit.
     * @return Playlist object
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // The time is read before the file, so age is measured from when the load started.
                // With maxAgeMillis 86,400,000, a file stamped two days earlier has age
                // 172,800,000 and is reported STALE. A timestamp in the future gives a negative
                // age, which is also STALE unless there is no limit.
                long now = System.currentTimeMillis();
                fileStore.read(this, filename);
                // if we didn't stop loading before completing, load the playlist object from the file
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    long age = now - fileStore.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // the file's age can't be determined, or it's older than the max age specified
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Save the specified playlist to the file specified.
     * @param playlist Playlist to save
     * @param filename Target filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader held in fileStore; onDestroy leaves it alone while
            // status is SAVING.
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                // Returning here skips the error path below. That path is reached with a null
                // playlist, a null or empty filename, or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Store the current status in the preferences
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a readStatus call right after this returns sees the new
        // value. The field is set first because broadcastError reads it.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Broadcasts a local notification with the current status as the error.
     * @param filename Playlist file related to the broadcast
     * @param playlistId Playlist related to the broadcast
     */
    private void broadcastError(String filename, String playlistId) {
        // Reads the status field, so callers must set the error status first, as every caller here
        // does.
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
        broadcaster.sendBroadcast(intent);
    }
    
    
    //
    // Static utility methods
    //
    
    static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit intent aimed at this service; a max age of 0 disables the age check
        // in loadPlaylist.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio19340_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio19340_PlaylistManager.currentPlaylist = playlist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }
    
    public static String getPrefsName() {
        // Returns the preferences name with "." appended.
        return PREFS_NAME + ".";
    }
    
    //
    // Service methods
    //
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled, except while saving, so
        // an ongoing write keeps its state.
        if (status != PlaylistStatus.SAVING &&
            fileStore != null &&
            (fileStore.isPending() || fileStore.isRunning())) {
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, while onHandleIntent may
        // still be busy with an earlier intent. Setting the flags here lets that worker see the
        // cancel. The intent is still queued through super, and onHandleIntent does nothing with
        // it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileStore != null) {
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so readers see it for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancel source wins over the load result, even when a playlist was read.
                    if (cancelled ||
                            (fileStore != null && fileStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        } else {
                            // The broadcast carries whatever status loadPlaylist left: STALE,
                            // NOT_FOUND, ERROR_LOADING, or LOADING when the loader stopped without
                            // an exception.
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    final String originalPlaylistId = originalPlaylist.id;
                    // Each resource id defaults to 0, which is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it. Callers must
                    // therefore supply all four ids.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string is rejected here, so a null filename passes, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else if (originalPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist takes the original's id and title, copies its
                            // description, album, artist and artwork, and then gains tracks from
                            // the four parallel arrays.
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResourceId);
                                final String[] titles = res.getStringArray(titlesResourceId);
                                final String[] descriptions = res.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                
                                playlistExpander.description = originalPlaylist.description;
                                playlistExpander.album = originalPlaylist.album;
                                playlistExpander.artist = originalPlaylist.artist;
                                playlistExpander.artwork = originalPlaylist.artwork;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander takes precedence over any playlist it built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, before currentPlaylist
                            // is replaced by it.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(localIntent);
                            }
                            // Saving changes the status again after the EXPANDED broadcast, to
                            // SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                } else { // no original playlist needing to be expanded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. The playlist saved is whatever
                // currentPlaylist holds at this moment; if that is null, the save ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing here - onStartCommand sets the cancelled flag and stops the service
            }
        }
    }
    
}
