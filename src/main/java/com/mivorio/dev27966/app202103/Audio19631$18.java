package com.mivorio.dev27966.app202103;

final class Audio19631$18 implements Runnable {
    final Audio19631 outer;
    final AudioItem item;

    Audio19631$18(Audio19631 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This shows dialog 2 with only the item's title and description. The other fields are
        // blanked so an earlier track's values are not shown.
        this.outer.removeDialog(3);

        Audio19631.access$5300(outer);
        Audio19631.access$5500(outer);

        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        Audio19631.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
