/*
 * Receives a resolved track; a failure by default delivers the shared empty ResolvedTrack.
 */
package com.mivorio.dev27966.app202103;

public interface TrackInfoCallback
{
    void handleTrackInfoResults(ResolvedTrack track);

    default void onFailure(String reason)
    {
        handleTrackInfoResults(ResolvedTrack.empty());
    }
}
