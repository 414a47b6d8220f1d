/*
 * Loads a playlist from a file, expands the loaded playlist with tracks taken from string-array
 * resources, and saves it, reporting each outcome as an app-local broadcast. Requests arrive as
 * intents that IntentService hands one at a time to onHandleIntent on its worker thread. A static
 * field carries the playlist between LOAD, EXPAND and SAVE requests, so EXPAND and SAVE act on
 * whatever an earlier LOAD, EXPAND or setLoadedPlaylist left there. Every status change is written
 * to shared preferences so other components can poll it through readStatus and the is... helpers,
 * while CANCEL is acted on at once in onStartCommand.
 */
package com.mivorio.dev27966.app202103;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio19632_PlaylistManager extends IntentService
{
	
	/**
	 * Request actions dispatched by onHandleIntent; CANCEL does its work in onStartCommand, and
	 * its queued copy later reaches an empty branch.
	 */
	public final static String ACTION_LOAD                    = "com.mivorio.dev27966.app202103.Audio19632.PlaylistManager.action.LOAD";
	public final static String ACTION_EXPAND                  = "com.mivorio.dev27966.app202103.Audio19632.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE                    = "com.mivorio.dev27966.app202103.Audio19632.PlaylistManager.action.SAVE";
    public final static String ACTION_CANCEL                  = "com.mivorio.dev27966.app202103.Audio19632.PlaylistManager.action.CANCEL";
    
    /**
     * Result actions sent through the local broadcast manager; NOT_LOADED and ERROR carry
     * EXTRA_STATUS so receivers can tell which failure happened.
     */
    public final static String BROADCAST_PLAYLIST_LOADED      = "com.mivorio.dev27966.app202103.Audio19632.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED  = "com.mivorio.dev27966.app202103.Audio19632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED    = "com.mivorio.dev27966.app202103.Audio19632.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED       = "com.mivorio.dev27966.app202103.Audio19632.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR                = "com.mivorio.dev27966.app202103.Audio19632.PlaylistManager.broadcast.ERROR";

	public final static String EXTRA_FILENAME                 = "com.mivorio.dev27966.app202103.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_SAVE_AFTER_EXPANDING     = "com.mivorio.dev27966.app202103.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_MAX_AGE_MILLISECS        = "com.mivorio.dev27966.app202103.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID             = "com.mivorio.dev27966.app202103.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID            = "com.mivorio.dev27966.app202103.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID      = "com.mivorio.dev27966.app202103.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID       = "com.mivorio.dev27966.app202103.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_STATUS                   = "com.mivorio.dev27966.app202103.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID              = "com.mivorio.dev27966.app202103.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader     loader     = null;
	private volatile Playlist.PlaylistExpander   expander   = null;
	/**
	 * Kept in step with the preferences copy by setStatus; this field supplies EXTRA_STATUS and
	 * the SAVING check in onDestroy.
	 */
	private volatile PlaylistStatus              status     = PlaylistStatus.UNKNOWN;
	private volatile boolean                     cancelled  = false;

	private LocalBroadcastManager broadcastManager = null;
	
	/**
	 * Static so the playlist outlives a service instance, which IntentService stops once its queue
	 * is empty.
	 */
	private static Playlist loadedPlaylist = null;

	//--------------------------------------------------------------------------
	
	static Intent createLoadIntent ( Context context, String filename )
	{
		// Sets max age to 0, which turns off the staleness check in loadPlaylist; an intent
		// lacking the extra would get the one-day default in onHandleIntent instead.
		Intent intent = new Intent ( ACTION_LOAD, null, context, Audio19632_PlaylistManager.class );
		
	    intent.putExtra ( EXTRA_FILENAME, filename );
	    intent.putExtra ( EXTRA_MAX_AGE_MILLISECS, 0L );
		
		return intent;
	}
	
	public Audio19632_PlaylistManager ( ) 
	{
		super ( "Audio19632_PlaylistManager" );
	}

	//--------------------------------------------------------------------------
	
	// Playlist loading methods
	
	private Playlist loadPlaylist ( String filename, long maxAgeMillisecs )
	{
		/* Create the loader */
		loader = new Playlist.PlaylistLoader ( );
		if ( loader == null )
			return null;
		
		/* Try to load the list from file */
		Playlist loadedList = null;
		try
		{
			// Time is taken before reading, so the age is measured against when the request
			// started.
			long now = System.currentTimeMillis ( );
			
			loader.read ( this, filename );
			
			// On a cancelled or failed read the method returns null without touching status,
			// leaving LOADING for onHandleIntent to resolve.
			if ( !loader.isCancelled ( ) && !loader.hasFailed ( ) )
			{	
				long age = now - loader.timestamp;
				// Example: maxAge 86400000 and a timestamp 90000000 ms before now gives age
				// 90000000, so the list is STALE and null is returned; a timestamp in the future
				// gives a negative age and is also stale, and maxAge 0 accepts any age.
				if ( maxAgeMillisecs > 0 && ( age < 0 || age > maxAgeMillisecs ) )
				{
					this.setStatus ( PlaylistStatus.STALE );
				} 
				else 
				{
					loadedList = loader.getPlaylist ( this );
					this.setStatus ( PlaylistStatus.FRESH );
					// AudioService learns of the list before onHandleIntent sends the LOADED
					// broadcast.
					AudioService.onPlaylistLoaded ( loadedList );
				}
			}
		}
		catch ( FileNotFoundException e )
		{
			// Caught ahead of IOException because FileNotFoundException is its subclass.
			this.setStatus ( PlaylistStatus.NOT_FOUND );
		}
		catch ( IOException e ) 
		{
			e.printStackTrace();
			this.setStatus ( PlaylistStatus.ERROR_LOADING );
		}
		
		return loadedList;
	}
	
	static PlaylistStatus readStatus ( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Same preferences file and "STATUS" key that setStatus writes; valueOf throws
        // IllegalArgumentException if the stored text is not a constant name.
        SharedPreferences prefs = context.getSharedPreferences ( "com.mivorio.dev27966.app202103.Audio19632.PlaylistManager", MODE_PRIVATE );
        if ( prefs != null && prefs.contains ( "STATUS" ) )
        {
        	status = PlaylistStatus.valueOf ( prefs.getString ( "STATUS", PlaylistStatus.UNKNOWN.name ( ) ) );
        }

        return status;
	}
	
	public static String getActionPrefix ( )
	{
		// Cuts ACTION_LOAD just after "PlaylistManager.", giving
		// "com.mivorio.dev27966.app202103.Audio19632.PlaylistManager.". The EXTRA_ keys lack the
		// "Audio19632." segment, so they do not start with this prefix.
		return ACTION_LOAD.substring( 0, ACTION_LOAD.indexOf( "PlaylistManager." ) + "PlaylistManager.".length ( ) );
	}

	//--------------------------------------------------------------------------
	
	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}
	
	static Playlist getLoadedPlaylist ( )
	{
		return loadedPlaylist;
	}
	
	static boolean isExpanding ( ContextWrapper context )
	{
		return readStatus ( context ) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * service instance; the value stays until the next setStatus.
	 */
	static boolean isLoadingOrExpanding ( ContextWrapper context )
	{
		PlaylistStatus status = readStatus ( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding ( ContextWrapper context )
	{
		PlaylistStatus status = readStatus ( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// Playlist saving methods
	
	private void savePlaylist ( Playlist playlist, String filename )
	{
		/* Save the loaded list */
		if ( playlist == null || filename == null || "".equals ( filename ) )
		{
			// Null or empty input fails early with ERROR_SAVING, and the error broadcast carries
			// the filename only when it is non-null.
			this.setStatus ( PlaylistStatus.ERROR_SAVING );
			this.broadcastError ( filename, null );
			return;
		}
		
		this.setStatus ( PlaylistStatus.SAVING );
		
		// Replacing the loader field lets onDestroy and onStartCommand see the writer; onDestroy
		// leaves it alone while status is SAVING.
		loader = new Playlist.PlaylistLoader ( playlist );
		if ( loader == null )
			return;

		try 
		{
			loader.write ( this, filename );
			this.setStatus ( PlaylistStatus.SAVED );

			Intent broadcastIntent = new Intent ( );

			broadcastIntent.setAction ( BROADCAST_PLAYLIST_SAVED );
			broadcastIntent.addCategory ( Intent.CATEGORY_DEFAULT );
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
			// SAVED is committed before this broadcast, so a receiver calling readStatus sees
			// SAVED.
			broadcastManager.sendBroadcast ( broadcastIntent );

		} 
		catch ( IOException e ) 
		{
			e.printStackTrace ( );
			this.setStatus ( PlaylistStatus.ERROR_SAVING );
			this.broadcastError ( filename, null );
		}
	}
	
	/**
	 * commit writes synchronously, so a readStatus made right after this call returns the new
	 * value.
	 */
	private void setStatus ( PlaylistStatus status )
	{
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences ( "com.mivorio.dev27966.app202103.Audio19632.PlaylistManager", MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor prefsEditor = prefs.edit ( );
			if ( prefsEditor != null )
			{
				prefsEditor.putString ( "STATUS", status.name ( ) );
				prefsEditor.commit ( );
			}
		}
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
        // Every broadcast goes through this app-local manager, set once per service instance.
        broadcastManager = LocalBroadcastManager.getInstance ( this );
	}

	@Override
	public void onDestroy() 
	{
		// While saving, the loader is not marked cancelled, so a write in progress is not flagged
		// as cancelled.
		if ( this.status != PlaylistStatus.SAVING )
		{
			if ( loader != null && ( loader.isPending ( ) || loader.isRunning ( ) ) )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ( expander != null && ( expander.isPending ( ) || expander.isRunning ( ) ) )
			expander.cancel ( );

		super.onDestroy();
	}

    private void broadcastError ( String filename, String playlistId )
	{
		Intent broadcastIntent = new Intent ( );

        broadcastIntent.setAction ( BROADCAST_ERROR );
		broadcastIntent.addCategory ( Intent.CATEGORY_DEFAULT );
        // Reports the status field as it stands, normally the error status set just before the
        // call.
        broadcastIntent.putExtra( EXTRA_STATUS, status.name ( ) );
		if ( filename != null )
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		if ( playlistId != null )
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );

		broadcastManager.sendBroadcast ( broadcastIntent );
	}

	@Override
    protected void onHandleIntent ( Intent intent )
	{
        String filename;
		
        if ( intent == null )
            return;
        
        String action = intent.getAction ( );
        
        if ( ACTION_LOAD.equals ( action ) )
        {
            this.setStatus ( PlaylistStatus.LOADING );
            
			filename = intent.getStringExtra ( EXTRA_FILENAME );
			
			// Without the extra the age limit is one day; createLoadIntent passes 0 to accept any
			// age.
			long maxAgeMilliSecs = intent.getLongExtra ( EXTRA_MAX_AGE_MILLISECS, 86400000L );
        
            if ( filename == null || "".equals ( filename ) )
            {
            	this.setStatus ( PlaylistStatus.ERROR_LOADING );
            	this.broadcastError ( filename, null );
            	return;
            }
            
	        // Try to load list from local file
            Playlist loadedList = loadPlaylist ( filename, maxAgeMilliSecs );
            
            // Cancellation is tested first, so a cancel wins even when a list was read; that list
            // is discarded.
            if ( this.cancelled || ( loader != null && loader.isCancelled ( ) ) || ( expander != null && expander.isCancelled ( ) ) )
            {
		        this.setStatus ( PlaylistStatus.CANCELLED_LOADING );
	            this.broadcastError ( filename, null );
            } 
            else if ( loadedList == null )
            {
				// A null list covers STALE, NOT_FOUND, ERROR_LOADING and a failed read that left
				// LOADING; EXTRA_STATUS tells them apart.
				Intent broadcastIntent = new Intent ( );

                broadcastIntent.setAction ( BROADCAST_PLAYLIST_NOT_LOADED );
				broadcastIntent.addCategory ( Intent.CATEGORY_DEFAULT );
                broadcastIntent.putExtra( EXTRA_STATUS, status.name ( ) );
				broadcastIntent.putExtra( EXTRA_FILENAME, filename );
				broadcastManager.sendBroadcast ( broadcastIntent );
            }
            else
            {
				if ( loadedList != null )
				{
					Intent broadcastIntent = new Intent ( );

					broadcastIntent.setAction ( BROADCAST_PLAYLIST_LOADED );
					broadcastIntent.addCategory ( Intent.CATEGORY_DEFAULT );

					// Stored before the broadcast so receivers calling getLoadedPlaylist get this
					// list.
					loadedPlaylist = loadedList;
					broadcastIntent.putExtra ( EXTRA_FILENAME, filename );
					broadcastIntent.putExtra ( EXTRA_PLAYLIST_ID, loadedList.id );
					broadcastManager.sendBroadcast ( broadcastIntent );
				}
            }
        }
        else if ( ACTION_EXPAND.equals ( action ) )
        {
        	this.setStatus ( PlaylistStatus.EXPANDING );
			
            // EXPAND builds on whatever playlist is held statically; without one it fails with
            // ERROR_EXPANDING and a broadcast lacking filename and id.
            Playlist parentPlaylist = loadedPlaylist;
            if ( parentPlaylist == null )
            {
            	this.setStatus ( PlaylistStatus.ERROR_EXPANDING );
            	this.broadcastError ( null, null );
            }
			else
			{
		        String parentPlaylistId   = parentPlaylist.id;
				
		        int filesResId = intent.getIntExtra ( EXTRA_FILES_RES_ID, 0 );
		        int titlesResId = intent.getIntExtra ( EXTRA_TITLES_RES_ID, 0 );
		        int descriptionsResId = intent.getIntExtra ( EXTRA_DESCRIPTIONS_RES_ID, 0 );
		        int trackTypesResId   = intent.getIntExtra ( EXTRA_TRACK_TYPES_RES_ID, 0 );
                filename = intent.getStringExtra ( EXTRA_FILENAME );
		        // Saving needs the flag and a non-empty name; a null filename passes this test and
		        // savePlaylist then rejects it with ERROR_SAVING.
		        boolean save = !"".equals ( filename ) && intent.getBooleanExtra ( EXTRA_SAVE_AFTER_EXPANDING, false );

		        Playlist expandedPlaylist = null;
		        
		        if ( cancelled )
		        {
		            this.setStatus ( PlaylistStatus.CANCELLED_EXPANDING );
		            this.broadcastError ( null, parentPlaylist.id );
		        }
                else if ( parentPlaylist != null )
                {
		            Resources res = getResources ( );
		            if ( res != null )
		            {
		            	// The expander takes the parent's id and title here, and the lines below
		            	// copy the rest of its metadata.
		            	expander = new Playlist.PlaylistExpander ( parentPlaylist.id, parentPlaylist.title );
		            	if ( expander != null )
		            	{
					        String [] files          = res.getStringArray ( filesResId );
					        String [] titles         = res.getStringArray ( titlesResId );
					        String [] descriptions   = res.getStringArray ( descriptionsResId );
					        String [] trackTypes     = res.getStringArray ( trackTypesResId );

					        expander.description  = parentPlaylist.description;
					        expander.link         = parentPlaylist.link;
					        expander.artwork      = parentPlaylist.artwork;
					        expander.author       = parentPlaylist.author;
					        
		            		expandedPlaylist = expander.addTracks ( files, titles, descriptions, trackTypes ).build ( );; 
		            	}
		            }
                }
           
		        // A cancel seen after building wins over a built playlist, which is then dropped.
		        if ( expander != null && expander.isCancelled ( ) )
		        {
		            this.setStatus ( PlaylistStatus.CANCELLED_EXPANDING );
	                this.broadcastError ( null, parentPlaylistId );
		        } 
		        else if ( expandedPlaylist != null )
		        {
		            this.setStatus ( PlaylistStatus.EXPANDED );
			        // AudioService receives the expanded list, not the parent one.
			        AudioService.onPlaylistExpanded ( expandedPlaylist );
		            
					if ( expandedPlaylist != null )
					{
						Intent broadcastIntent = new Intent ( );

						broadcastIntent.setAction ( BROADCAST_PLAYLIST_EXPANDED );
						broadcastIntent.addCategory ( Intent.CATEGORY_DEFAULT );

						// The expanded list replaces the parent, so a later SAVE or EXPAND uses
						// it.
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra ( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
						broadcastManager.sendBroadcast ( broadcastIntent );

					}
		        
					// Saving follows the EXPANDED broadcast, moving status on to SAVING and then
					// SAVED or ERROR_SAVING.
					if ( save )
					    savePlaylist ( expandedPlaylist, filename );
		        } 
		        else if ( !cancelled )
		        {
		        	this.setStatus ( PlaylistStatus.ERROR_EXPANDING );
	                this.broadcastError ( null, parentPlaylistId );
		        }
			}
        }
        else if ( ACTION_SAVE.equals ( action ) )
        {
        	// savePlaylist sets SAVING again after its input check, or ERROR_SAVING if that check
        	// fails.
        	this.setStatus ( PlaylistStatus.SAVING );
			
    		 filename = intent.getStringExtra ( EXTRA_FILENAME );
        	
            savePlaylist ( loadedPlaylist, filename );
        }
        else if ( ACTION_CANCEL.equals ( action ) )
        {
        	
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Runs on the main thread before the intent is queued, so cancel reaches a running loader
		// or expander at once instead of waiting behind it; the intent is still passed to super
		// and queued.
		if ( intent != null && ACTION_CANCEL.equals ( intent.getAction ( ) ) )
		{
			this.cancelled = true;
			if ( loader != null )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if ( expander != null )
				expander.cancel ( );
			// stopSelf leads to onDestroy, which cancels any pending or running expander, and any
			// pending or running loader unless saving.
			this.stopSelf ( );
		}
	    
		return super.onStartCommand ( intent, flags, startId );
	}
}
