package com.mivorio.dev27966.app202103;

final class Audio19342$18 implements Runnable {
    final Audio19342 outer;
    final AudioItem item;

    Audio19342$18(Audio19342 paramAudio19342, AudioItem paramAudioItem) {
        this.outer = paramAudio19342;
        this.item = paramAudioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio19342.access$5300(this.outer);
        Audio19342.access$5500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio19342.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
