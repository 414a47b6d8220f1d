package com.mivorio.dev27966.app202103;

/**
 * Listener that hands the resolved track for the stored item back to the activity.
 */
final class Audio19340$16 implements HtmlTrackInfoTask.Listener {
    final Audio19340 audio;
    final AudioItem item;

Audio19340$16(Audio19340 audio1, AudioItem audiodetail)
{
    audio = audio1;
    item = audiodetail;
}

    @Override
    public final void onTrackResolved(ResolvedTrack track) {
        Audio19340.access$3300(audio, item, track);
    }

    @Override
    public final void onError(String errmsg, int status) {
        // Only statuses -1 and -3 record the message; every other status is ignored.
        switch (status) {
        case -1:
        case -3:
            audio.trackInfoError = errmsg;
            return;
        }
    }
}
