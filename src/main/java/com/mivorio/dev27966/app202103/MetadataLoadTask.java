/*
 * Base class for background track lookups: a subclass supplies load(), which doInBackground runs
 * and turns any exception into a null result with its text saved. onPostExecute then sends a track
 * to handleTrackInfoResults and a null to onFailure. readTags is a shared helper that copies
 * title, artist, album and year out of a MediaMetadataRetriever.
 */
package com.mivorio.dev27966.app202103;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up one track in the background and reports to its callback on the main thread; a
 * cancelled lookup reports nothing.
 */
public abstract class MetadataLoadTask<P> extends AsyncTask<P, Void, ResolvedTrack>
{
    private final TrackInfoCallback callback;
    /**
     * Volatile because it is written on the worker thread and read in onPostExecute on the main
     * thread.
     */
    private volatile String failure;

    protected MetadataLoadTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    protected abstract ResolvedTrack load(P source) throws Exception;

    @SafeVarargs
    @Override
    protected final ResolvedTrack doInBackground(P... sources)
    {
        try
        {
            // Only the first parameter is used; a call with no parameters throws
            // ArrayIndexOutOfBoundsException here, which the catch turns into a failure.
            return load(sources[0]);
        } catch(Exception e)
        {
            failure = String.valueOf(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(ResolvedTrack track)
    {
        // If load() returns null without throwing, onFailure is called with a null message.
        if(track != null)
            callback.handleTrackInfoResults(track);
        else
            callback.onFailure(failure);
    }

    static ResolvedTrack readTags(MediaMetadataRetriever retriever)
    {
        ResolvedTrack track = new ResolvedTrack();
        track.resolvedTrackTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        track.resolvedArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        track.resolvedAlbum = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        track.resolvedYear = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return track;
    }
}
