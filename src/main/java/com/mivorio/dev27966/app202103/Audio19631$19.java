package com.mivorio.dev27966.app202103;

import android.widget.Toast;

final class Audio19631$19 implements Runnable {
    final Audio19631 outer;

    Audio19631$19(Audio19631 audio19631) {
        this.outer = audio19631;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the toast. A duration of 1 is Toast.LENGTH_LONG.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
