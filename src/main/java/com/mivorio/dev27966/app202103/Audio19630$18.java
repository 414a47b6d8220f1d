package com.mivorio.dev27966.app202103;

final class Audio19630$18
    implements Runnable
{
    final Audio19630 audio;
    final AudioItem item;

    Audio19630$18(Audio19630 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // This is the fallback with no track info: only the item's title and description are
        // shown, every other field is blank, and there is the same dialog swap from 3 to 2.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.clearTrackInfoState();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
