package com.mivorio.dev27966.app202103;

import android.widget.Toast;

final class Audio19633$19 
	    implements Runnable 
{
	Audio19633$19 ( Audio19633 parent )
	{
		audio = parent;
	}

	@Override
	public final void run ( ) 
	{
		// The failure path closes dialog 3 and shows a toast instead of dialog 2.
		audio.removeDialog ( 3 );
		android.widget.Toast.makeText ( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show ( );
	}

	final Audio19633   audio;
}
