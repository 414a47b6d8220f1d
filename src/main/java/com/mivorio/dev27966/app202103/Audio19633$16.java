package com.mivorio.dev27966.app202103;

final class Audio19633$16
       implements HtmlTrackInfoTask.Listener 
{
	Audio19633$16 ( Audio19633 parent, AudioItem playItem )
	{
		audio = parent;
		item = playItem;
	}

    @Override
    public final void onTrackResolved ( ResolvedTrack resolvedTrack )
    {
		// Passes the item captured at construction together with the resolved track.
		audio.handleResolvedTrack ( item, resolvedTrack );       
    }

    @Override
    public final void onResolveFailed ( String resolverUrl, int errorCode )
    {
		// Only these two codes record the resolver URL. Any other failure code is ignored.
		if ( errorCode == -3 || errorCode == -1 )
		{
			audio.failedResolverUrl = resolverUrl;
		}
    }
    
    final Audio19633   audio;
    final AudioItem    item;
}
