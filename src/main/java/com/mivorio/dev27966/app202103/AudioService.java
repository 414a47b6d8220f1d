package com.mivorio.dev27966.app202103;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: API only, bodies to be written.
public class AudioService extends Service
{
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public int startIndex;

    public static void onPlaylistLoaded(Playlist playlist) { }
    public static void onPlaylistExpanded(Playlist playlist) { }

    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public AudioItem getCurrentItem() { return null; }
    public PlaybackState getState() { return PlaybackState.Stopped; }
    public String getTrackTitle() { return ""; }
    public boolean hasTrack() { return false; }
    public boolean isActive() { return false; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStreaming() { return false; }
    public int getPosition() { return -1; }
    public int getDuration() { return -1; }
    public void seekTo(int position) { }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public void setRepeatMode(Playlist.RepeatMode mode) { }
    public String getPlayAction() { return "com.mivorio.dev27966.app202103.audio.action.PLAY"; }
    public String getPauseAction() { return null; }
    public String getStopAction() { return null; }
    public String getPrevAction() { return null; }
    public String getNextAction() { return null; }
    public void setStartPlaying(boolean startPlaying) { }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }
}
