package com.mivorio.dev27966.app202103;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the track details.
 */
final class Audio19632$19 implements Runnable {
	final Audio19632 owner;

	Audio19632$19(Audio19632 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
