package com.mivorio.dev27966.app202103;

final class Audio19630$17 implements TrackInfoListener
{
    final Audio19630 audio;
    final AudioItem item;

    Audio19630$17(Audio19630 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is swapped for dialog 2 only after the fields are filled. Null info shows blank
        // artist, album and year, while title and description always come from the item.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.clearTrackInfoState();
        audio.showDialog(2);
    }
}
