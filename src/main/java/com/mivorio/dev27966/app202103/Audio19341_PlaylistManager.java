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
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. Each
 * status is also committed to shared preferences, so readStatus and the is* helpers can report it
 * from other components without a running instance.
 */
public class Audio19341_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives this service instance; it is replaced only after a
     * successful load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * reads these fields on the worker thread.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio19341_PlaylistManager() {
        super("Audio19341_PlaylistManager");
    }

    static Intent buildLoadIntent(Context paramContext, String paramString) {
        Intent localIntent = new Intent("com.mivorio.dev27966.app202103.Audio19341.PlaylistManager.action.LOAD", null, paramContext, Audio19341_PlaylistManager.class);
        localIntent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME", paramString);
        // Zero disables the staleness check in loadPlaylist, so a saved playlist of any age is
        // accepted.
        localIntent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return localIntent;
    }

    /**
     * Returns null when the read is cancelled or fails, when the saved copy is stale, or on a file
     * or I/O error. A cancelled or failed read leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String paramString, long paramLong) {
        Playlist localPlaylist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Time is taken before reading, so the read's own duration does not count toward
                // the age.
                long l = System.currentTimeMillis();
                this.loader.read(this, paramString);
                if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
                    return localPlaylist;
                }
                // a max age of zero or less means the saved playlist never goes stale
                long age = l - this.loader.timestamp;
                // A timestamp in the future (negative age) also counts as stale. Example: max age
                // 86400000 and a copy saved 25 hours ago gives age 90000000, so STALE.
                if ((paramLong > 0L) && ((age < 0L) || (age > paramLong))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                localPlaylist = this.loader.getPlaylist(this);
                // Status is FRESH before AudioService is told, so any readStatus during that call
                // already sees it.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(localPlaylist);
            } catch (FileNotFoundException localFileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return localPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev27966.app202103.Audio19341.PlaylistManager", 0);
        if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
            localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return localPlaylistStatus;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev27966.app202103.Audio19341.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist paramPlaylist) {
        currentPlaylist = paramPlaylist;
    }

    private void savePlaylist(Playlist paramPlaylist, String paramString) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING without writing
        // anything.
        if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(paramString, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(paramPlaylist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.write(this, paramString);
                setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                localIntent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME", paramString);
                this.broadcaster.sendBroadcast(localIntent);
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(paramString, null);
            }
        }
    }

    private void setStatus(PlaylistStatus paramPlaylistStatus) {
        this.status = paramPlaylistStatus;
        SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev27966.app202103.Audio19341.PlaylistManager", 0);
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("STATUS", paramPlaylistStatus.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // value as soon as this returns.
                localEditor.commit();
            }
        }
    }

    /**
     * The status extra is the current field value, so callers set the failing status before
     * calling this. Filename and id extras are added only when non-null.
     */
    private void broadcastError(String paramString1, String paramString2) {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.STATUS", this.status.name());
        if (paramString1 != null)
            localIntent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME", paramString1);
        if (paramString2 != null)
            localIntent.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.PLAYLIST_ID", paramString2);
        this.broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the committed preference, not this instance's field, so they work without a
     * running service.
     */
    static boolean isExpanding(ContextWrapper paramContextWrapper) {
        boolean bool = false;
        if (readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING)
            bool = true;
        return bool;
    }

    static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper) {
        boolean bool = false;
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        if ((localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING))
            bool = true;
        return bool;
    }

    static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
        boolean bool = false;
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        if ((localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING))
            bool = true;
        return bool;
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
    protected void onHandleIntent(Intent paramIntent) {
        if (paramIntent != null) {
            String str1 = paramIntent.getAction();
            if (("com.mivorio.dev27966.app202103.Audio19341.PlaylistManager.action.LOAD".equals(str1))) {
                setStatus(PlaylistStatus.LOADING);
                String str2 = paramIntent.getStringExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME");
                // Without the extra the max age is 86400000 ms, which is 24 hours.
                long l = paramIntent.getLongExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                // A missing or empty filename falls through to ERROR_LOADING below.
                if (str2 != null) {
                    if (!"".equals(str2)) {
                        Playlist localPlaylist1 = loadPlaylist(str2, l);
                        // Cancellation wins over a result: a playlist read before CANCEL arrived
                        // is discarded.
                        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(str2, null);
                        } else if (localPlaylist1 != null) {
                            if (localPlaylist1 != null) {
                                Intent localIntent1 = new Intent();
                                localIntent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                localIntent1.addCategory("android.intent.category.DEFAULT");
                                // Stored before broadcasting so receivers can fetch it with
                                // getCurrentPlaylist.
                                currentPlaylist = localPlaylist1;
                                localIntent1.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME", str2);
                                localIntent1.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
                                this.broadcaster.sendBroadcast(localIntent1);
                            }
                        } else {
                            Intent localIntent2 = new Intent();
                            localIntent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            localIntent2.addCategory("android.intent.category.DEFAULT");
                            // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                            // when the reader failed.
                            localIntent2.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.STATUS", this.status.name());
                            localIntent2.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME", str2);
                            this.broadcaster.sendBroadcast(localIntent2);
                            return;
                        }
                        return;
                    }
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(str2, null);
            } else if ("com.mivorio.dev27966.app202103.Audio19341.PlaylistManager.action.EXPAND".equals(str1)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist the last load or expansion stored; none
                // stored is an error.
                Playlist localPlaylist2 = currentPlaylist;
                if (localPlaylist2 == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String str3 = localPlaylist2.id;
                    // All four resource-id extras must be given: 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int i = paramIntent.getIntExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILES_RES_ID", 0);
                    int j = paramIntent.getIntExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int k = paramIntent.getIntExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int m = paramIntent.getIntExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String str4 = paramIntent.getStringExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME");
                    boolean bool1;
                    // Saving after expansion needs the flag set; an empty filename turns it off,
                    // but a null filename still reaches savePlaylist, which reports ERROR_SAVING.
                    if (("".equals(str4)) || (!paramIntent.getBooleanExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
                        bool1 = false;
                    else
                        bool1 = true;
                    Playlist localPlaylist3 = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localPlaylist2.id);
                    } else {
                        if (localPlaylist2 != null) {
                            Resources localResources = getResources();
                            if (localResources != null) {
                                this.expander = new Playlist.PlaylistExpander(localPlaylist2.id, localPlaylist2.title);
                                if (this.expander != null) {
                                    String[] arrayOfString1 = localResources.getStringArray(i);
                                    String[] arrayOfString2 = localResources.getStringArray(j);
                                    String[] arrayOfString3 = localResources.getStringArray(k);
                                    String[] arrayOfString4 = localResources.getStringArray(m);
                                    Playlist.PlaylistExpander localPlaylistExpander = this.expander;
                                    localPlaylistExpander.author = localPlaylist2.author;
                                    localPlaylistExpander.artwork = localPlaylist2.artwork;
                                    localPlaylistExpander.description = localPlaylist2.description;
                                    localPlaylistExpander.copyright = localPlaylist2.copyright;
                                    localPlaylist3 = localPlaylistExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
                                }
                            }
                        }
                    }
                    // A cancel that arrives while expanding wins even if build returned a
                    // playlist.
                    if ((this.expander == null) || (!this.expander.isCancelled())) {
                        if (localPlaylist3 != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Called with the expanded playlist, which becomes currentPlaylist
                            // below.
                            AudioService.onPlaylistExpanded(localPlaylist3);
                            if (localPlaylist3 != null) {
                                Intent localIntent4 = new Intent();
                                localIntent4.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                localIntent4.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = localPlaylist3;
                                localIntent4.putExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
                                this.broadcaster.sendBroadcast(localIntent4);
                            }
                            // Saving happens after the EXPANDED broadcast, so receivers see the
                            // expansion before any save result.
                            if (bool1) {
                                savePlaylist(localPlaylist3, str4);
                            }
                        } else if (!this.cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, str3);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, str3);
                    }
                }
            } else if ("com.mivorio.dev27966.app202103.Audio19341.PlaylistManager.action.SAVE".equals(str1)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared currentPlaylist as it is when this intent is handled, not when
                // it was sent.
                savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME"));
            } else {
                // CANCEL was already handled in onStartCommand; the queued copy does nothing here.
                if (!"com.mivorio.dev27966.app202103.Audio19341.PlaylistManager.action.CANCEL".equals(str1))
                    return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
        // cancel requests are handled here, before they would wait in the work queue
        if ((paramIntent != null) && (("com.mivorio.dev27966.app202103.Audio19341.PlaylistManager.action.CANCEL"
                .equals(paramIntent.getAction())))) {
            // Never reset in this instance, so any LOAD or EXPAND this instance still handles
            // afterwards reports cancelled.
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            // stopSelf() without an id stops the service even with requests still queued.
            stopSelf();
        }
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }
}
