package com.mivorio.dev27966.app202103;

import android.content.Context;

import java.io.IOException;

// SKELETON: API only, bodies to be written.
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum TrackAdvance { MANUAL }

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

    public AudioItem getItem(int index) { return null; }
    public int size() { return 0; }
    public int getCurrentIndex() { return -1; }
    public AudioItem getCurrent() { return null; }
    public void setCurrentIndex(int index) { }
    public boolean isValidIndex(int index) { return false; }
    public int indexOf(AudioItem item) { return -1; }
    public int indexOfUrl(String url) { return -1; }
    public String urlAt(int index) { return null; }
    public boolean isPlayable(int index) { return false; }
    public boolean matches(Playlist other) { return false; }
    public boolean isSameAs(Object other) { return this == other; }
    public boolean isEquivalent(Playlist other) { return false; }
    public void shuffle() { }
    public boolean previous() { return false; }
    public boolean advance(TrackAdvance advance) { return false; }
    public static void prepare() { }
    public static boolean isExpandable(Context context, int typesResId, int filesResId) { return false; }

    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;

        public PlaylistLoader() { }
        public PlaylistLoader(Playlist playlist) { }
        public void read(Context context, String filename) throws IOException { }
        public void write(Context context, String filename) throws IOException { }
        public Playlist getPlaylist(Context context) { return null; }
        public boolean isCancelled() { return state == LoaderState.CANCELLED; }
        public boolean hasFailed() { return false; }
        public boolean isPending() { return false; }
        public boolean isRunning() { return false; }
    }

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

        public PlaylistExpander(Context context) { }
        public PlaylistExpander(String id, String title) { }
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }
        public PlaylistExpander expand(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) { return this; }
        public Playlist build() { return null; }
        public void cancel() { }
        public boolean isCancelled() { return false; }
        public boolean isPending() { return false; }
        public boolean isRunning() { return false; }
    }
}
