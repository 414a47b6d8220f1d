package com.mivorio.dev27966.app202103;

/**
 * Fallback that shows dialog 2 with only the item's description and filename, clearing every track
 * field.
 */
final class Audio19340$18 implements Runnable {
    final Audio19340 audio;
    final AudioItem item;

Audio19340$18(Audio19340 audio1, AudioItem audiodetail)
{
    audio = audio1;
    item = audiodetail;
}

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio19340.access$5300(audio);
        // Unlike the track-info listener, this calls access$5500 before the fields are filled.
        Audio19340.access$5500(audio);
        audio.trackInfoDescription = item.desc;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoTrack = "";
        audio.trackInfoDetails = "";
        audio.trackInfoFilename = item.filename;
        Audio19340.access$5100(audio);
        audio.trackInfoDialogShown = true;
        audio.showDialog(2);
    }
}
