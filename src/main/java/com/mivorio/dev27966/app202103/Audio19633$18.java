package com.mivorio.dev27966.app202103;

final class Audio19633$18 
	    implements Runnable {
	Audio19633$18 ( Audio19633 parent, AudioItem playItem ) {
		audio = parent;
		item = playItem;
	}

	@Override
	public final void run ( ) 
	{
		// Without looked-up info, only the item's title and description are shown. The other
		// fields are cleared.
		audio.removeDialog ( 3 );
		audio.resetTrackInfo ( );
		audio.refreshViews ( );
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.updateTrackInfo ( );
		// Set before showDialog so the shown dialog reflects track-info mode.
		audio.showingTrackInfo = true;
		audio.showDialog ( 2 );
	}

	final Audio19633   audio;
	final AudioItem    item;
}
