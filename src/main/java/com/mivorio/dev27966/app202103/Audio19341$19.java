package com.mivorio.dev27966.app202103;

import android.widget.Toast;

final class Audio19341$19 implements Runnable {
    final Audio19341 outer;

    Audio19341$19(Audio19341 paramAudio19341) {
        this.outer = paramAudio19341;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed before the message shows.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
