package com.mivorio.dev27966.app202103;

import android.widget.Toast;

final class Audio19342$19 implements Runnable {
    final Audio19342 outer;

    Audio19342$19(Audio19342 paramAudio19342) {
        this.outer = paramAudio19342;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed before the message shows.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
