package com.mivorio.dev27966.app202103;

/**
 * Only failure codes -1 and -3 keep the returned text in lastBadHtml; every other code leaves it
 * unchanged.
 */
final class Audio19341$16 implements Downloader.DownloadListener {
    final Audio19341 outer;
    final AudioItem item;

    Audio19341$16(Audio19341 paramAudio19341, AudioItem paramAudioItem) {
        this.outer = paramAudio19341;
        this.item = paramAudioItem;
    }

    @Override
    public final void onDownloaded(DownloadResult paramDownloadResult) {
        Audio19341.access$3300(this.outer, this.item, paramDownloadResult);
    }

    @Override
    public final void onFailure(String paramString, int paramInt) {
        switch (paramInt) {
            default:
                return;
            case -1:
            case -3:
                this.outer.lastBadHtml = paramString;
        }
    }
}
