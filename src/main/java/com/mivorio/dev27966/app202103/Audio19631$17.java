package com.mivorio.dev27966.app202103;

final class Audio19631$17 implements TrackInfoListener {
    final Audio19631 outer;
    final AudioItem item;

    Audio19631$17(Audio19631 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown. All track fields are set before
        // showDialog(2) so the dialog reads the new values.
        this.outer.removeDialog(3);
        Audio19631.access$5300(this.outer);
        this.outer.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackYear = trackInfo.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        Audio19631.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio19631.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
