package com.mivorio.dev27966.app202103;

/**
 * Copies the track details into the owner, then swaps dialog 3 for dialog 2.
 */
final class Audio19632$17 implements TrackInfoListener {
	final Audio19632 owner;
	final AudioItem item;

	Audio19632$17(Audio19632 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio19632.access$5300(owner);
		owner.trackTitle = item.title;
		// Without track info, artist, album and genre become empty strings, never null.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackGenre = trackInfo.genre;
		} else {
			owner.trackAlbum = "";
			owner.trackArtist = "";
			owner.trackGenre = "";
		}
		// The comment is always cleared, even when track info is present.
		owner.trackComment = "";
		owner.trackPath = item.path;
		Audio19632.access$5100(owner);
		owner.showTrackInfo = true;
		Audio19632.access$5500(owner);
		owner.showDialog(2);
	}
}
