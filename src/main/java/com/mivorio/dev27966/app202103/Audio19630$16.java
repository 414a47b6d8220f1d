package com.mivorio.dev27966.app202103;

final class Audio19630$16 implements TrackResolver.Listener
{
    final Audio19630 audio;

    Audio19630$16(Audio19630 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedTrack resolvedTrack)
    {
        audio.showTrackInfo(item, resolvedTrack);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Only failure codes -3 and -1 keep the returned text in lastBadHtml. Other codes are
        // ignored.
        if (i == -3 || i == -1)
        {
            audio.lastBadHtml = s;
        }
    }

    final AudioItem item;
}
