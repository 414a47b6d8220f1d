/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action begins with getActionPrefix().
 * Progress is kept in a volatile status field and mirrored into private shared preferences, so
 * static helpers such as isLoadingOrExpanding can query it from other components. A loaded or
 * expanded playlist is stored in a static field that getCurrentPlaylist returns. EXPAND and SAVE
 * both read that field, so they need an earlier LOAD or setCurrentPlaylist call. CANCEL requests
 * are caught in onStartCommand on the main thread, which sets flags that the worker checks after
 * loading or expanding.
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

public class Audio19341_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; it is replaced only after a successful load or
     * expansion.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster = null;
    /**
     * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile. No shown code resets it to false.
     */
    private volatile boolean cancelled = false;
    /**
     * Held in fields so that onStartCommand and onDestroy can reach the work in progress and
     * cancel it.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Broadcasts carry this in-memory copy, while the static query helpers read the copy persisted
     * by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio19341_PlaylistManager() {
        super("Audio19341_PlaylistManager");
    }

    /**
     * Uses a max age of 0, which loadPlaylist treats as never stale. A LOAD intent without this
     * extra gets one day as its max age instead.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev27966.app202103.Audio19341.PlaylistManager.action.LOAD", null, context, Audio19341_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only on a fresh, successful read, and also passes it to AudioService
     * first. It returns null when the loader is cancelled or has failed, without changing the
     * status. It also returns null when the file is stale, missing or unreadable, after setting
     * STALE, NOT_FOUND or ERROR_LOADING. onHandleIntent copies that status into its not-loaded
     * broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The start time is taken before the read, so the time spent reading does not
                // count toward the age.
                long startTime = System.currentTimeMillis();
                this.loader.read(this, filename);
                if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
                    return playlist;
                }
                // a max age of zero or less means the saved playlist never goes stale
                long age = startTime - this.loader.timestamp;
                // Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms before
                // startTime, age exceeds the limit and the result is STALE. A timestamp later than
                // startTime gives a negative age, which is also STALE.
                if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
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
     * Reads the status that setStatus persisted. It returns UNKNOWN if nothing has been stored
     * yet. Enum valueOf throws IllegalArgumentException if the stored name matches no
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev27966.app202103.Audio19341.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS")))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev27966.app202103.Audio19341.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast. On
     * success it sets SAVED and then broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy now sees this save loader. Because the
            // status is SAVING, onDestroy leaves it running.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so the persisted status is up to date before any broadcast
     * that follows, and readStatus in another component sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev27966.app202103.Audio19341.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Copies the current status into the broadcast, so callers must call setStatus before this
     * method. Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this queries the persisted status and works without a running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a save in progress is left to finish; any other loader work is cancelled
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if ((this.loader.isPending()) || (this.loader.isRunning()))
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null) {
            if ((this.expander.isRunning()) || (this.expander.isPending()))
                this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // LOAD sets LOADING first, so isLoadingOrExpanding reports true for the whole read.
            if (("com.mivorio.dev27966.app202103.Audio19341.PlaylistManager.action.LOAD".equals(action))) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null) {
                    if (!"".equals(filename)) {
                        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                        // Cancellation is checked after loading. A cancel that arrives during the
                        // read turns the result into CANCELLED_LOADING even if a playlist was
                        // returned.
                        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // The static field is set before the broadcast, so a receiver that
                                // calls getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME", filename);
                                loadedIntent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcaster.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // The status here is whatever loadPlaylist left behind: STALE,
                            // NOT_FOUND or ERROR_LOADING. It can also still be LOADING if the
                            // loader failed without throwing.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            notLoadedIntent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.STATUS", this.status.name());
                            notLoadedIntent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME", filename);
                            this.broadcaster.sendBroadcast(notLoadedIntent);
                            return;
                        }
                        return;
                    }
                }
                // Reached only when the filename is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if ("com.mivorio.dev27966.app202103.Audio19341.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist from an earlier load. Without one it fails at
                // once with ERROR_EXPANDING.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String originalPlaylistId = originalPlaylist.id;
                    // The four resource ids name string arrays that are read together and passed
                    // to addTracks; each one defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding;
                    // Saving needs both the flag and a filename that is not empty. A null filename
                    // with the flag set still enables saving, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (("".equals(filename)) || (!intent.getBooleanExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
                        saveAfterExpanding = false;
                    else
                        saveAfterExpanding = true;
                    Playlist playlist = null;
                    // A CANCEL received before this point skips expansion entirely, leaving
                    // playlist null.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else {
                        if (originalPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The new playlist keeps the original id and title, and the four
                                // metadata fields below are copied over before the tracks are
                                // added.
                                this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                                if (this.expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    this.expander.author = originalPlaylist.author;
                                    this.expander.artwork = originalPlaylist.artwork;
                                    this.expander.description = originalPlaylist.description;
                                    this.expander.copyright = originalPlaylist.copyright;
                                    playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A missing expander, for example after an early cancel, counts as not
                    // cancelled here. The cancelled flag is checked again further down.
                    if ((this.expander == null) || (!this.expander.isCancelled())) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Called with the expanded playlist, which becomes currentPlaylist
                            // below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = playlist;
                                expandedIntent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcaster.sendBroadcast(expandedIntent);
                            }
                            // The save happens after the PLAYLIST_EXPANDED broadcast and moves the
                            // status from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else if (!this.cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
            } else if ("com.mivorio.dev27966.app202103.Audio19341.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE always writes the static current playlist, not a playlist carried in the
                // intent.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME"));
            } else {
                // CANCEL needs no work here, because onStartCommand acted on it before the intent
                // was queued. Any other action is ignored.
                if (!"com.mivorio.dev27966.app202103.Audio19341.PlaylistManager.action.CANCEL".equals(action))
                    return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel requests are handled here, before they would wait in the work queue
        if ((intent != null) && (("com.mivorio.dev27966.app202103.Audio19341.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())))) {
            // Runs on the main thread while onHandleIntent may be busy on the worker, so this only
            // sets flags that the worker checks. The intent still goes to super and gets queued,
            // but onHandleIntent does nothing with it.
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
