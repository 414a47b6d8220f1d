package com.mivorio.dev27966.app202103;

final class Audio19631$16 implements HtmlTrackInfoTask.Listener {
    final Audio19631 outer;
    final AudioItem item;

    Audio19631$16(Audio19631 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack resolvedTrack) {
        Audio19631.access$3300(this.outer, item, resolvedTrack);
    }

    @Override
    public final void onHtmlResult(String html, int podcastTypeCode) {
        // Only codes -3 and -1 store the HTML in lastBadHtml. Any other code leaves the previous
        // value unchanged.
        switch (podcastTypeCode) {
            case -3: 
            case -1: {
                this.outer.lastBadHtml = html;
            }
        }
    }
}
