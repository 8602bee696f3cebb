/*
 * An IntentService that loads a cached playlist file, expands the in-memory playlist with tracks
 * taken from string-array resources, and writes a playlist back to a file, reporting each outcome
 * through local broadcasts. Work intents run one at a time in onHandleIntent on the service's
 * worker thread, while cancel intents are caught in onStartCommand so they can flag a file read or
 * expansion that is already running. Every status change goes through setStatus, which also writes
 * it to shared preferences so the static queries can read it from any context. The expand and save
 * actions both use the static current playlist, so a load or a setCurrentPlaylist call must come
 * first.
 */
package com.ElriBex.Seventeen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592322421_285f7803df_PlaylistManager extends IntentService
{
	private static final String ACTIONPREFIX = "com.ElriBex.Seventeen.Audioplayer_1592322421_285f7803df.PlaylistManager.";
	
	static final String ACTION_LOAD = ACTIONPREFIX + "action.LOAD";
	static final String ACTION_CANCEL = ACTIONPREFIX + "action.CANCEL";
	static final String ACTION_EXPAND = ACTIONPREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTIONPREFIX + "action.SAVE";
	
	private static final String BROADCAST_PREFIX = ACTIONPREFIX + "broadcast.PLAYLIST_";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "EXPANDED";
	static final String BROADCAST_ERROR = ACTIONPREFIX + "broadcast.ERROR";
	
	/**
	 * Extras use a shorter prefix than actions and broadcasts, so senders and receivers must use
	 * these constants rather than building names from ACTIONPREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.ElriBex.Seventeen.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_NAME = "com.ElriBex.Seventeen.Audioplayer_1592322421_285f7803df.PlaylistManager";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86400000; used only when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // One day
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy read or change this state while onHandleIntent
	 * is running on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistFile playlistFile; // To control the reading/writing of the current file
	private volatile Playlist.PlaylistExpander playlistExpander; // To control the expansion of the current playlist
	/**
	 * Set only by a cancel intent in onStartCommand; checked after a load and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled; // For cancelling loading or expansion
	/**
	 * Static so it outlives the service instance, which stops once its queue is empty, and so the
	 * static getters can reach it.
	 */
	private static Playlist currentPlaylist; // Last loaded or expanded playlist

	public Audioplayer_1592322421_285f7803df_PlaylistManager()
	{
		super("Audioplayer_1592322421_285f7803df_PlaylistManager");
	}
	
	/**
	 * Builds an explicit intent for this service, to be passed to startService by the caller.
	 */
	static Intent createLoadIntent(final Context context, final String playlistfile)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592322421_285f7803df_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, playlistfile); // Playlist cache name
		
		// A maximum age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return intent;
	}
	
	/**
	 * Reads the header first, so age can be judged before the body is read. For example, with a
	 * maximum age of 86400000 and a timestamp 25 hours old, the age is 90000000, which is over the
	 * limit, so the status becomes STALE and null is returned. A timestamp in the future gives a
	 * negative age and is also treated as stale. Null is also returned when the header read ends
	 * cancelled or finished, or on a missing file or read error; the saved status tells these
	 * cases apart.
	 */
	private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMillisecs)	
	{
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		if(playlistFile != null)
		{
			try
			{
				// Taken before the header is read, so time spent reading does not count toward the
				// file's age.
				long nowMillisecs = System.currentTimeMillis();
				
				playlistFile.readHeader(this, playlistFileName);
				if (!playlistFile.isCancelled() && !playlistFile.isFinished())
				{
					// Check age of cached file against requested maximum
					long ageMillisecs = nowMillisecs - playlistFile.timestamp;
					if (maxAgeMillisecs > 0l && (ageMillisecs < 0l || ageMillisecs > maxAgeMillisecs))
						setStatus(PlaylistStatus.STALE);
					else
					{	
						playlist = playlistFile.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told about the playlist here, before onHandleIntent
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		
		return playlist;
	}

	/**
	 * Reads from preferences rather than the instance field, so it works when the service is not
	 * running; returns UNKNOWN when no status has been stored. Values are written by saveStatus as
	 * enum names, so valueOf maps them back.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREFS_KEY_STATUS))
		status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}	

	public static String getActionPrefix()
	{
		return ACTIONPREFIX;
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Empty or null input fails with ERROR_SAVING and an error broadcast before any file is
	 * touched. SAVING is set before the write starts, which keeps onDestroy from marking the write
	 * cancelled.
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFileName)
	{	
		if(playlist == null || playlistFileName == null || "".equals(playlistFileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
			return;
		}
		
		// Have now started saving playlist data to file
		setStatus(PlaylistStatus.SAVING);
		
		playlistFile = new Playlist.PlaylistFile(playlist);
		if(playlistFile == null)
			return;

		try
		{
			playlistFile.writePlaylist(this, playlistFileName);
			
			// Playlist saved successfully
			setStatus(PlaylistStatus.SAVED);
			
			broadcastSaved(playlistFileName);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(playlistFileName, null);
		}
	}
	
	// Status changes are saved to the preferences as soon as they're made
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		// The field feeds the status extras of outgoing broadcasts; the preference copy feeds
		// readStatus and the is… queries.
		saveStatus(PREFS_KEY_STATUS, status);
	}
	
	private void broadcastSaved(final String filename)
	{
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(final String key, final PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
			
				// commit writes synchronously, so a readStatus made after setStatus returns
				// already sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Carries the current status so receivers can tell which kind of failure this was;
		// filename and playlist id are added only when known.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null) // The filename being loaded/saved
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		if(playlistId != null)
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Counts EXPANDING as loading too, so it stays true for the whole time a playlist is being
	 * built.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True while a file is being written or a playlist expanded.
	 */
	static boolean isBusy(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Created here, before any intent is handled, because every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	

	@Override
	public void onDestroy()
	{
		// Stop file reads already in progress
		if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isOpening() || playlistFile.isReading()))
			playlistFile.readState = Playlist.PlaylistFile.ReadState.CANCELLED;
		
		// Expansion is cancelled only while pending or running; a finished expander is left alone.
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}	

	/**
	 * Dispatches on the action; LOADING, EXPANDING or SAVING is recorded before any input is
	 * checked, so observers see the service as busy at once.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A load intent without this extra gets the one-day default.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null)
					{
						if(playlist != null)
						{
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Remember the loaded playlist temporarily, to avoid reading it again later
							setCurrentPlaylist(playlist);
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Sent when no playlist was returned; the status extra holds the reason,
						// such as STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the last loaded or expanded playlist; with none, it fails
				// with ERROR_EXPANDING and no filename or id.
				Playlist playlist = currentPlaylist;
				if(playlist != null)
				{
					String playlistId = playlist.id;
					
					// Each id is passed to getStringArray, so callers must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean savePlaylist = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist;
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
					}
					else
					{
						if(playlist != null)
						{
							Resources res = getResources();
							if(res != null)
							{
								// The expander is seeded with the current playlist's metadata and
								// track arrays, then given the four resource arrays through
								// addTracks, and build produces the new playlist.
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if(playlistExpander != null)
								{	
									String[] filesResources = res.getStringArray(filesResId);
									String[] labelsResources = res.getStringArray(titlesResId);
									String[] descriptionsResources = res.getStringArray(descriptionsResId);
									String[] trackTypesResources = res.getStringArray(trackTypesResId);
									playlistExpander.title = playlist.title;
									playlistExpander.author = playlist.author;
									playlistExpander.description = playlist.description;
									playlistExpander.coverImage = playlist.coverImage;
									playlistExpander.files = playlist.files;
									playlistExpander.titles = playlist.titles;
									playlistExpander.descriptions = playlist.descriptions;
									playlistExpander.trackTypes = playlist.trackTypes;
									expandedPlaylist = playlistExpander.addTracks(filesResources, labelsResources, descriptionsResources, trackTypesResources).build();
								}
								else
									expandedPlaylist = null;
							}
							else
								expandedPlaylist = null;
						}
						else
							expandedPlaylist = null;
					}
					
					// Checked after building because a cancel intent can arrive through
					// onStartCommand while addTracks is running.
					if(playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist != null)
					{
						// AudioService is notified before the broadcast, and the expanded playlist
						// replaces the current one so a following save writes it. When saving is
						// requested, the status then moves on from EXPANDED to SAVING and then
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if(expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Remember the newly expanded playlist temporarily, to avoid reading it again later
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if(savePlaylist)				
							savePlaylist(expandedPlaylist, playlistFilename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);					
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}				
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever the current playlist holds at this moment, which may have been
				// set by a load, an expansion or setCurrentPlaylist.
				Playlist playlist = getCurrentPlaylist();
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, playlistFileName);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}	
	
	/**
	 * Runs when the intent is delivered, before it is queued behind work in progress, so a cancel
	 * can reach a running read or expansion. The cancel intent is still passed to the superclass
	 * and later reaches onHandleIntent, where it does nothing. stopSelf then asks the service to
	 * stop, which in turn runs onDestroy.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Cancel is handled here, so that it takes effect while another intent is still being handled
		boolean cancel = (intent != null && ACTION_CANCEL.equals(intent.getAction()));
			
		if(cancel)
		{
			// Cancel playlist file read
			cancelled = true;
			if(playlistFile != null)
				playlistFile.readState = Playlist.PlaylistFile.ReadState.CANCELLED;

			// Cancel expansion
			if(playlistExpander != null)
				playlistExpander.cancel();

			// Stop this service
			stopSelf();
		}
				
		return super.onStartCommand(intent, flags, startId);
	}
}
