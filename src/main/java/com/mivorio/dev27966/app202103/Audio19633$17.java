package com.mivorio.dev27966.app202103;

final class Audio19633$17 
       implements TrackInfoListener 
{
	Audio19633$17 ( Audio19633 parent, AudioItem playItem )
	{
		audio = parent;
		item = playItem;
	}

	@Override
	public final void onTrackInfoLoaded ( TrackInfo trackInfo )
	{
		audio.removeDialog ( 3 );
		audio.resetTrackInfo ( );
		// Title and description always come from the item. Only artist, album and genre come from
		// trackInfo.
		audio.infoTitle = item.title;
		
		if ( trackInfo != null )
		{
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		}
		else
		{
			// With no trackInfo these are cleared, so values from an earlier track are not shown.
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.updateTrackInfo ( );
		audio.showingTrackInfo = true;
		audio.refreshViews ( );
		// Dialog 3 is removed first, and dialog 2 is shown only after the fields are filled.
		audio.showDialog ( 2 );
	}
	
	final Audio19633   audio;
	final AudioItem    item;
}
