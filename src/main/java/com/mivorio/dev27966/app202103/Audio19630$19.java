package com.mivorio.dev27966.app202103;

import android.widget.Toast;

final class Audio19630$19
    implements Runnable
{
    final Audio19630 audio;

    Audio19630$19(Audio19630 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Toast duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay on
        // screen behind the toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
