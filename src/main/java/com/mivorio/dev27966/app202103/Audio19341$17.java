package com.mivorio.dev27966.app202103;

final class Audio19341$17 implements DialogCallback {
    final Audio19341 outer;
    final AudioItem item;

    Audio19341$17(Audio19341 paramAudio19341, AudioItem paramAudioItem) {
        this.outer = paramAudio19341;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        // Dialog 3 is removed first; dialog 2 is shown only after every trackInfo field is set.
        this.outer.removeDialog(3);
        Audio19341.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        if (paramTrackInfo != null) {
            this.outer.trackInfoArtist = paramTrackInfo.artist;
            this.outer.trackInfoAlbum = paramTrackInfo.album;
            this.outer.trackInfoYear = paramTrackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio19341.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio19341.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
