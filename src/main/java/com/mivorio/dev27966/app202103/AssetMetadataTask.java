/*
 * Reads the tags of a track stored in the app's assets, feeding the asset's bytes to a
 * MediaMetadataRetriever for the metadata task it extends.
 */
package com.mivorio.dev27966.app202103;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

public class AssetMetadataTask extends MetadataLoadTask<AssetFileDescriptor>
{
    public AssetMetadataTask(TrackInfoCallback callback)
    {
        super(callback);
    }

    @Override
    protected ResolvedTrack load(AssetFileDescriptor asset) throws Exception
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length limit reading to this asset's slice of the packed file that
            // the descriptor points into.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return readTags(retriever);
        } finally
        {
            // The retriever and the descriptor are both released even when reading throws, so this
            // task closes the asset it was handed.
            retriever.release();
            asset.close();
        }
    }
}
