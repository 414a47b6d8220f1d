package com.mivorio.dev27966.app202103;

/**
 * What a track-info lookup found: stream status figures for a live stream, tags for a file.
 */
public class ResolvedTrack
{
    private static final ResolvedTrack EMPTY = new ResolvedTrack();

    public int status;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String nowPlaying = "";
    public String resolvedTrackTitle;
    public String resolvedArtist;
    public String resolvedAlbum;
    public String resolvedYear;

    public static ResolvedTrack empty()
    {
        return EMPTY;
    }

    public String getNowPlaying()
    {
        return nowPlaying;
    }
}
