package com.mivorio.dev27966.app202103;

/**
 * Used when no track info is available. Title and path come from the item; the other fields are
 * emptied before dialog 2 is shown.
 */
final class Audio19632$18 implements Runnable {
	final Audio19632 owner;
	final AudioItem item;

	Audio19632$18(Audio19632 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio19632.access$5300(owner);
		Audio19632.access$5500(owner);
		owner.trackTitle = item.title;
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackAlbum = "";
		owner.trackArtist = "";
		owner.trackPath = item.path;
		Audio19632.access$5100(owner);
		owner.showTrackInfo = true;
		owner.showDialog(2);
	}
}
