/*
 * Plays a Playlist through one MediaPlayer, driven by start intents and by bound callers, and
 * reports state, track, position, now-playing text and errors as local broadcasts. A play request
 * naming a playlist it does not hold is parked as pending while the playlist's load PendingIntent
 * fires. A manager later reports the list through the static onPlaylistLoaded, which hops to the
 * main thread and the live instance. Tracks come from assets, from a downloaded file recorded in
 * the "audio_cache.dat" cache map, or stream from their URL. prepareAsync and the player callbacks
 * move the state from Preparing to Playing, and completion leads to a repeat, the next track or a
 * stop. Each state change is mirrored into the held playlist.
 */
package com.mivorio.dev27966.app202103;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * States travel as name() strings in EXTRA_STATE, so renaming a constant changes what
     * receivers see.
     */
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    static final String ACTION_PLAY = "com.mivorio.dev27966.app202103.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev27966.app202103.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev27966.app202103.audio.action.STOP";
    static final String ACTION_PREV = "com.mivorio.dev27966.app202103.audio.action.PREV";
    static final String ACTION_NEXT = "com.mivorio.dev27966.app202103.audio.action.NEXT";

    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev27966.app202103.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev27966.app202103.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev27966.app202103.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev27966.app202103.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev27966.app202103.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev27966.app202103.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev27966.app202103.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app202103.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev27966.app202103.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev27966.app202103.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = "com.mivorio.dev27966.app202103.extra.TITLE";
    static final String EXTRA_STATE = "com.mivorio.dev27966.app202103.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev27966.app202103.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev27966.app202103.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev27966.app202103.extra.ERROR_MESSAGE";

    /**
     * Set in onCreate and cleared in onDestroy only while it still points here, so an old
     * instance's teardown cannot wipe a newer one.
     */
    private static volatile AudioService instance;

    public int startIndex;
    /**
     * When true, every setPlaylist call also plays startIndex, even when the list is unchanged.
     */
    private boolean startPlaying;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private boolean streaming;
    /**
     * Non-null while a playlist load is awaited; pendingIndex and pendingTitle mean something only
     * then.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    private LocalBroadcastManager broadcastManager;
    /**
     * Registered only when the request names a manager prefix. It is also called directly with a
     * null intent when the load PendingIntent was cancelled.
     */
    private final BroadcastReceiver notLoadedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            clearPending();
            broadcastError(getString(R.string.audio_unable_to_load_playlist));
        }
    };

    // Managers call this and onPlaylistExpanded on their worker thread.
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        // The post moves the call onto the main thread, where the service state lives. The service
        // may be gone by the time it runs, hence the null check.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = instance;
                if (service != null && loaded != null)
                {
                    service.playPending(loaded);
                }
            }
        });
    }

    public static void onPlaylistExpanded(final Playlist expanded)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = instance;
                if (service != null && expanded != null)
                {
                    // keepCurrent ignores lists that do not match the held one.
                    service.keepCurrent(expanded);
                }
            }
        });
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        if (instance == this)
        {
            instance = null;
        }
        clearPending();
        if (player != null)
        {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action does nothing. START_NOT_STICKY means the system will
        // not recreate the service after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            handlePlay(intent);
        }
        else if (ACTION_PAUSE.equals(action))
        {
            // Pause works only from Playing. A pause during Preparing is ignored, and the track
            // still starts once prepared.
            if (state == PlaybackState.Playing)
            {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action))
        {
            // Drops any awaited load, resets the player and stops the service; onDestroy then
            // releases the player.
            clearPending();
            halt();
            stopSelf();
        }
        else if (ACTION_PREV.equals(action))
        {
            previous();
        }
        else if (ACTION_NEXT.equals(action))
        {
            next();
        }
        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent)
    {
        // With no index extra, the held list's current index is used, or 0 with no list.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Only an id naming a different list triggers a load. The same id, no id, or no load
        // intent plays from the held list.
        if (id != null && (playlist == null || !id.equals(playlist.id)))
        {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null)
            {
                // A newer request replaces an older one, so only the latest id waits and the
                // receiver is registered afresh.
                clearPending();
                pendingPlaylistId = id;
                pendingIndex = index;
                pendingTitle = title;
                String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
                if (prefix != null)
                {
                    // For example, prefix "a.b." listens for "a.b.broadcast.PLAYLIST_NOT_LOADED".
                    IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastManager.registerReceiver(notLoadedReceiver, filter);
                }
                try
                {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    // A cancelled PendingIntent counts as a failed load: pending is cleared and an
                    // error is broadcast.
                    notLoadedReceiver.onReceive(this, null);
                }
                return;
            }
        }
        clearPending();
        // With no list held, play returns without doing anything.
        play(indexOfTrack(playlist, index, title));
    }

    private void clearPending()
    {
        pendingPlaylistId = null;
        broadcastManager.unregisterReceiver(notLoadedReceiver);
    }

    private void playPending(Playlist loaded)
    {
        // A list with another id is ignored, such as an older request's list arriving after a
        // newer request.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id))
        {
            int index = indexOfTrack(loaded, pendingIndex, pendingTitle);
            clearPending();
            setPlaylist(loaded);
            play(index);
        }
    }

    // The list may have been reordered since the request was made, so the title decides.
    private static int indexOfTrack(Playlist list, int index, String title)
    {
        // A null or empty title trusts the index. For example, title "B" at index 0 in [A, B, C]
        // gives 1. The first title match wins, and no match keeps the index.
        if (list == null || title == null || title.isEmpty())
        {
            return index;
        }
        AudioItem item = list.getItem(index);
        if (item != null && title.equals(item.title))
        {
            return index;
        }
        for (int i = 0; i < list.size(); i++)
        {
            if (title.equals(list.getItem(i).title))
            {
                return i;
            }
        }
        return index;
    }

    private int indexOfCurrent(Playlist list)
    {
        // Gives -1 unless the list matches the held one and an item is current. A lookup by URL
        // backs up the item lookup.
        if (list == null || playlist == null || currentItem == null || !playlist.matches(list))
        {
            return -1;
        }
        int index = list.indexOf(currentItem);
        if (index == -1)
        {
            index = list.indexOfUrl(currentItem.url);
        }
        return index;
    }

    // The expanded copy of the held list takes its place, keeping the playing item and the modes.
    private void keepCurrent(Playlist expanded)
    {
        if (playlist != null && playlist.matches(expanded))
        {
            int index = indexOfCurrent(expanded);
            if (index != -1)
            {
                expanded.setCurrentIndex(index);
            }
            // Repeat mode comes from the service and shuffle mode from the old list, so the user's
            // settings survive the swap.
            expanded.repeatMode = repeatMode;
            expanded.shuffleMode = playlist.shuffleMode;
            expanded.playbackState = state;
            playlist = expanded;
        }
    }

    private void play(int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }
        // Same index and same item: a paused track resumes, a preparing or playing one is left
        // alone, and only a stopped one restarts.
        if (index == playlist.getCurrentIndex() && AudioItem.areSame(playlist.getItem(index), currentItem))
        {
            if (state == PlaybackState.Paused)
            {
                player.start();
                setState(PlaybackState.Playing);
                return;
            }
            if (state != PlaybackState.Stopped)
            {
                return;
            }
        }
        start(index);
    }

    private void next()
    {
        if (playlist == null || playlist.size() == 0)
        {
            return;
        }
        if (playlist.getCurrentIndex() < playlist.size() - 1)
        {
            // When not on the last track, the list advances one step and the new current index
            // starts. For example, size 3 at index 2 with ALL_TRACKS wraps to 0.
            playlist.advance(Playlist.TrackAdvance.MANUAL);
            start(playlist.getCurrentIndex());
        }
        else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS)
        {
            start(0);
        }
        else
        {
            // At the end with no repeat-all, playback stops.
            halt();
        }
    }

    private void previous()
    {
        if (playlist == null || playlist.size() == 0)
        {
            return;
        }
        if (playlist.getCurrentIndex() > 0)
        {
            playlist.previous();
            start(playlist.getCurrentIndex());
        }
        else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS)
        {
            start(playlist.size() - 1);
        }
        else
        {
            // At the first track without repeat-all, that first track restarts.
            start(0);
        }
    }

    private void start(int index)
    {
        AudioItem item = playlist.getItem(index);
        // May be null when no cache map is loaded; web tracks then stream.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // The index is set before the broadcasts, so receivers reading the playlist see the new
        // track.
        playlist.setCurrentIndex(index);
        // TRACK_CHANGED fires only for a different item; the now-playing text goes out on every
        // start.
        boolean changed = !AudioItem.areSame(item, currentItem);
        currentItem = item;
        if (changed)
        {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        }
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle()));
        if (player == null)
        {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        // reset returns a reused player to idle, which setDataSource requires.
        player.reset();
        try
        {
            if (item.isAsset())
            {
                // The asset path is the folder plus the URL, for example "music" and "a.mp3" give
                // "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
                try
                {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally
                {
                    // MediaPlayer keeps its own handle, so the descriptor can be closed once
                    // setDataSource returns.
                    fd.close();
                }
                streaming = false;
            }
            else if (item.isDownloadable() && cache != null && cache.isDownloaded(item.url) && new File(cache.getPath(item.url)).exists())
            {
                // A local file is used only when the track is marked downloaded and the file
                // exists at the resolved path. An empty path gives File("") with no file, so the
                // URL streams.
                player.setDataSource(cache.getPath(item.url));
                streaming = false;
            }
            else
            {
                player.setDataSource(item.url);
                streaming = true;
            }
            // Preparing is set before prepareAsync, so onPrepared finds it.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // Any IOException or RuntimeException, such as a missing asset, reports an error
            // naming the track.
            fail();
        }
    }

    private void halt()
    {
        // The player exists whenever the state is not Stopped, because start creates it before
        // leaving Stopped.
        if (state != PlaybackState.Stopped)
        {
            player.reset();
            setState(PlaybackState.Stopped);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, 0));
        }
    }

    private void fail()
    {
        // Falls back to the URL when the title is null or empty. This needs a current item and a
        // player, both of which start and onError ensure.
        String name = currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.url;
        player.reset();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.audio_unable_to_play, name));
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
        {
            playlist.playbackState = newState;
        }
        // The player type sent here is always 0.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void broadcastError(String message)
    {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // A callback arriving after the state left Preparing does not start playback.
        if (state == PlaybackState.Preparing)
        {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // A completion arriving when not Playing is ignored.
        if (state != PlaybackState.Playing)
        {
            return;
        }
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK)
        {
            // ONE_TRACK restarts the same index; the other modes go through next, which stops at
            // the end unless the mode is ALL_TRACKS.
            start(playlist.getCurrentIndex());
        }
        else
        {
            next();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (currentItem != null)
        {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    // A matching list that holds the playing item takes over without a break; any other list stops playback.
    public void setPlaylist(Playlist newPlaylist)
    {
        // For the same list object, only the startPlaying check runs.
        if (newPlaylist != playlist)
        {
            int index = indexOfCurrent(newPlaylist);
            if (index == -1)
            {
                // A null list, or one lacking the playing item, stops playback and forgets the
                // item.
                halt();
                currentItem = null;
            }
            else if (state != PlaybackState.Stopped)
            {
                // While a track is paused or playing, the new list's index moves to it; when
                // stopped, the list keeps its own index.
                newPlaylist.setCurrentIndex(index);
            }
            playlist = newPlaylist;
            if (playlist != null)
            {
                playlist.playbackState = state;
                // The service takes the new list's repeat mode and pushes its state into the list.
                repeatMode = playlist.repeatMode;
            }
        }
        if (startPlaying)
        {
            // play leaves a track already playing at that index alone, so repeated calls do not
            // restart it.
            play(startIndex);
        }
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public String getTrackTitle()
    {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public boolean hasTrack()
    {
        // Position, duration and seek touch the player only when this is true, since a preparing
        // or stopped player can throw IllegalStateException; otherwise position is 0 and duration
        // is -1.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isActive()
    {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStreaming()
    {
        // True only for a URL source and only while not stopped.
        return streaming && state != PlaybackState.Stopped;
    }

    public int getPosition()
    {
        return hasTrack() ? player.getCurrentPosition() : 0;
    }

    public int getDuration()
    {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        if (hasTrack())
        {
            player.seekTo(position);
            // The requested position is broadcast at once, without waiting for the seek to finish.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        // With no list held, the mode is SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // Kept both here and in the list; setPlaylist later takes the new list's value.
        repeatMode = mode;
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public void setStartPlaying(boolean startPlaying)
    {
        // Read by setPlaylist, which then plays startIndex each time it is called.
        this.startPlaying = startPlaying;
    }
}
