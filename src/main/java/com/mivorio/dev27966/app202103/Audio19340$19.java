package com.mivorio.dev27966.app202103;

import android.widget.Toast;

final class Audio19340$19 implements Runnable {
    final Audio19340 audio;

Audio19340$19(Audio19340 audio1)
{
    audio = audio1;
}

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Closes dialog 3 and shows a long toast; 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
