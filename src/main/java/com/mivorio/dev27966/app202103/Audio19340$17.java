package com.mivorio.dev27966.app202103;

final class Audio19340$17 implements TrackInfoListener {
    final Audio19340 audio;
    final AudioItem item;

Audio19340$17(Audio19340 audio1, AudioItem audiodetail)
{
    audio = audio1;
    item = audiodetail;
}

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        Audio19340.access$5300(audio);
        audio.trackInfoDescription = item.desc;
        // With no track info, artist, album and track are cleared so values from an earlier track
        // are not shown.
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artistName;
            audio.trackInfoAlbum = trackinfo.albumName;
            audio.trackInfoTrack = trackinfo.trackName;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoTrack = "";
        }
        audio.trackInfoDetails = "";
        audio.trackInfoFilename = item.filename;
        Audio19340.access$5100(audio);
        // The flag is set before dialog 2 is shown.
        audio.trackInfoDialogShown = true;
        Audio19340.access$5500(audio);
        audio.showDialog(2);
    }
}
