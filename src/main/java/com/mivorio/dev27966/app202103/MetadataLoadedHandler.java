package com.mivorio.dev27966.app202103;

/**
 * A TrackInfoCallback that takes a file's tags as four strings.
 */
public interface MetadataLoadedHandler extends TrackInfoCallback
{
    void onLoaded(String title, String album, String artist, String year);

    @Override
    default void handleTrackInfoResults(ResolvedTrack track)
    {
        onLoaded(track.resolvedTrackTitle, track.resolvedAlbum, track.resolvedArtist, track.resolvedYear);
    }
}
