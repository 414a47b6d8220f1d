package com.mivorio.dev27966.app202103;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a web file (http or https URL) or of a local file (path).
 */
public class MetadataTask extends MetadataLoadTask<String>
{
    public MetadataTask(TrackInfoCallback callback)
    {
        super(callback);
    }

    @Override
    protected ResolvedTrack load(String url) throws Exception
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } finally
        {
            retriever.release();
        }
    }
}
