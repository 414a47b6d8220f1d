package com.mivorio.dev27966.app202103;

/**
 * Bound to one item; the resolved track is passed back to the owner together with that item.
 */
final class Audio19632$16 implements HtmlTrackInfoTask.Listener {
	final Audio19632 owner;
	final AudioItem item;

	Audio19632$16(Audio19632 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResolved(ResolvedTrack resolvedTrack) {
		Audio19632.access$3300(owner, item, resolvedTrack);
	}

	@Override
	public final void onError(String message, int reason) {
		// Only reasons -1 and -3 keep the message
		if (reason != -3 && reason != -1) {
			return;
		}
		// For other reasons the owner's previous trackErrorMessage is kept.
		owner.trackErrorMessage = message;
	}
}
