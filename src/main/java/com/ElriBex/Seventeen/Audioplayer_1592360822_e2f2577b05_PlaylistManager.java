/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, choosing the
 * task from each intent's action. Every step records a PlaylistStatus in a field and in shared
 * preferences, so the static helpers such as readStatus and isExpanding let other components poll
 * progress. Results go out as local broadcasts for loaded, not loaded, expanded, saved or error.
 * The playlist from a successful load or expand is kept in a static field that EXPAND and SAVE
 * read, so they only have work once a playlist has been set. CANCEL is acted on in onStartCommand
 * on the main thread, and the volatile fields carry it to the worker.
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

/**
 * an {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audioplayer_1592360822_e2f2577b05_PlaylistManager extends IntentService
	{
	public Audioplayer_1592360822_e2f2577b05_PlaylistManager()
		{
		super("Audioplayer_1592360822_e2f2577b05_PlaylistManager");
		}
	
	
	/**
	 * Created in onCreate; every broadcast this service sends goes through it, so results stay
	 * inside the app's process.
	 */
	private LocalBroadcastManager broadcastManager;	

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these
	 * cancelled while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never cleared in this class, so later intents handled by the same
	 * instance also see it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Last value given to setStatus; broadcastError and the not-loaded broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
	 * age limit is above 0; without this extra, onHandleIntent would fall back to
	 * MAX_PLAYLIST_AGE.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
		{
		Intent serviceIntent = new Intent(LOCAL_ACTION_LOAD);
		serviceIntent.setClass(context, Audioplayer_1592360822_e2f2577b05_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
		}

	static public String getActionPrefix()
		{
		return ACTION_PREFIX;
		}

	/**
	 * Sends the current status name so receivers can tell which failure happened; the filename and
	 * playlist id are attached only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
		{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);		
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			{
			broadcast.putExtra(EXTRA_FILENAME, filename);
			}
		if (playlistId != null)
			{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
		broadcastManager.sendBroadcast(broadcast);
		}

	private void broadcastPlaylistSaved(String filename)
		{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);	
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
		}

	/**
	 * The do-while(false) block lets each break jump to the return. The result is null when
	 * loading is cancelled, fails, is stale, the file is missing or an IOException occurs. Each of
	 * these except cancellation sets its own status, and the caller then sets CANCELLED_LOADING.
	 * Example: with maxAgeMillis 86400000 and a header written 2 days earlier, age is 172800000,
	 * which is over the limit, so the status becomes STALE and the method returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
		{
		loader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		
		if (loader != null)
			{
			try
				{
				// Taken before the header is read, so age is measured from the start of the load;
				// a header timestamp in the future gives a negative age, which also counts as
				// STALE.
				long now = System.currentTimeMillis();
				loader.readHeader(this, filename);
				do
					{
					if (loader.isCancelled() || loader.isFailed())
						{
						if (loader.isFailed())
							{
							setStatus(PlaylistStatus.ERROR_LOADING);
							}
						break;
						}
					
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0)
						{
						if (age < 0 || age > maxAgeMillis)
							{
							setStatus(PlaylistStatus.STALE);
							break;
							}
						}
					playlist = loader.readPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told before onHandleIntent stores the playlist as current
					// and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
					} while(false);
				}
			catch (FileNotFoundException exc)
				{
				setStatus(PlaylistStatus.NOT_FOUND);
				}
			catch (IOException exc)
				{
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

		return playlist;
		}

	/**
	 * Updates the in-memory copy and the persisted copy together, so static readers in other
	 * components see the same value as this instance.
	 */
	private void setStatus(PlaylistStatus status)
		{
		this.status = status;
		writeStatus(STATUS_KEY, status);
		}

	/**
	 * Write a PlaylistManager status report.
	 *
	 * @see IntentService
	 * @see PlaylistStatus
	 */
	private void writeStatus(String key, PlaylistStatus status)
		{
		// The preferences file is named after ACTION_PREFIX without its trailing dot; readStatus
		// must build the same name. commit() writes synchronously, so the status is stored before
		// the next step runs.
		SharedPreferences sharedPreferences = getSharedPreferences(
				getActionPrefix().substring(0, (getActionPrefix().length() - 1)), Context.MODE_PRIVATE);
	
		if (sharedPreferences != null)
			{
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			
			if (sharedPreferencesEditor != null)
				{
				sharedPreferencesEditor.putString(key, status.name());
				sharedPreferencesEditor.commit();
				}
			}
		}

	/**
	 * Read the PlaylistManager status report.
	 *
	 * @param context
	 *           the caller's Context
	 *
	 * @return a {@link PlaylistStatus} enum
	 *
	 * @see IntentService
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
		{
		// Returns UNKNOWN when no status has been written yet; a stored string is read back with
		// valueOf, and writeStatus only ever stores enum names.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
		SharedPreferences sharedPreferences = context.getSharedPreferences(getActionPrefix().substring(0, (getActionPrefix().length()
				- 1)), Context.MODE_PRIVATE);
	
		if (sharedPreferences != null)
			{
			if (sharedPreferences.contains(STATUS_KEY))
					{
					status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
					}
			}
		return (status);
		}
	
	/**
	 * Static, so it outlives a single service instance; it is replaced after a successful load or
	 * expand.
	 */
	static private Playlist currentPlaylist;
	
	// Setter
	static void setCurrentPlaylist(Playlist playlist)
		{
		currentPlaylist = playlist;
		}

	// Getter
	static Playlist getCurrentPlaylist()
		{
		return currentPlaylist;
		}

	static boolean isExpanding(final ContextWrapper context)
		{
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.EXPANDING);
		}

	/**
	 * These checks read the persisted status rather than the field, so they work from any
	 * component without a reference to the running service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
		{
		PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
		}

	static boolean isSavingOrExpanding(final ContextWrapper context)
		{
		PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
		}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast, without calling the writer. A successful write leaves the status at SAVED before
	 * the saved broadcast goes out.
	 */
	private void savePlaylist(Playlist playlist, String filename)
		{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
			{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			}
		else
			{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistFile(playlist);
			
			if (loader != null)
				{
				try
					{
					loader.writePlaylist(this, filename);
					setStatus(PlaylistStatus.SAVED);
										
					broadcastPlaylistSaved(filename);					
					}
				catch (IOException exc)
					{
					exc.printStackTrace();					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
					}
				
				}
			}
		}
	
	@Override
	public void onCreate()
		{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		// IntentService queues intents and handles them one at a time, so a CANCEL sent to
		// onHandleIntent would wait behind the running load or expand. Here it takes effect at
		// once by marking the loader and expander cancelled and stopping the service. The intent
		// is still passed to super, and onHandleIntent then ignores it.
		if (intent != null)
			{
			String action = intent.getAction();
			if (LOCAL_ACTION_CANCEL.equals(action))
				{
				cancelled = true;
				if (loader != null)
					{
					loader.readState = Playlist.PlaylistFile.ReadState.CANCELLED;
					}

				if (expander != null)
					{
					expander.cancel();
					}
				stopSelf();
				}
			}
		return super.onStartCommand(intent, flags, startId);
		}

	@Override
	public void onDestroy()
		{
		// An in-progress save is left to finish; otherwise a loader that is still reading or
		// writing is marked cancelled, as is an expander that is running or pending.
		if (status != PlaylistStatus.SAVING)
			{
			if (loader != null)
				{
				if (loader.isReading() || loader.isWriting())
					{
					loader.readState = Playlist.PlaylistFile.ReadState.CANCELLED;
					}
				}
			}
		
		if (expander != null)
			{
			if (expander.isRunning() || expander.isPending())
				{
				expander.cancel();
				}
			}

		super.onDestroy();
		}
	
	@Override
	protected void onHandleIntent(Intent i)
		{
		if (i != null)
			{
			final String action = i.getAction();
		
			if (LOCAL_ACTION_LOAD.equals(action))
				{
				setStatus(PlaylistStatus.LOADING);

				final String filename = i.getStringExtra(EXTRA_FILENAME);
				// Falls back to MAX_PLAYLIST_AGE (24 hours) when the intent carries no max-age
				// extra.
				final long maxAgeMillis = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audioplayer_1592360822_e2f2577b05_PlaylistManager.MAX_PLAYLIST_AGE);

				if ((filename == null) || ("".equals(filename)))
					{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					}
				else
					{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
						
					// Any of the three cancel flags turns the result into CANCELLED_LOADING, even
					// when a playlist was read. If nothing was cancelled and the playlist is null,
					// the not-loaded broadcast carries the status loadPlaylist left, such as STALE
					// or NOT_FOUND.
					if (!cancelled && !(loader != null && loader.isCancelled()) &&
							!(expander != null && expander.isCancelled()))
						{
						if (playlist != null)
							{
							if (playlist != null)
								{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored as current before the broadcast is sent, so receivers
								// that call getCurrentPlaylist get the new list.
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
								}
							}
						else
							{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
							}
						}
					else
						{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						}
					}
				}
			else if (LOCAL_ACTION_EXPAND.equals(action))
				{
				setStatus(PlaylistStatus.EXPANDING);				
				Playlist playlist = getCurrentPlaylist();
				Playlist expandedList = null;
				
				if (playlist != null)
					{
					// Kept so that error broadcasts can name the playlist the expand started from.
					final String oldPlaylistId = playlist.id;
					final int files = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypes = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = i.getStringExtra(EXTRA_FILENAME);
					// A null filename gets past the empty-string check. If the flag is set,
					// savePlaylist then rejects it and reports ERROR_SAVING after the expand has
					// succeeded.
					final boolean save = !"".equals(filename) && i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					if (cancelled)
						{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						}
					else if (playlist != null)
						{
						Resources resources = getResources();
				
						if (resources != null)
							{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (expander != null)
								{
		
								final String[] newFiles = resources.getStringArray(files);
								final String[] newTitles = resources.getStringArray(titles);
								final String[] newDescriptions = resources.getStringArray(descriptions);
								final String[] newTrackTypes = resources.getStringArray(trackTypes);
		
								// The expander starts from the current playlist's tracks and
								// metadata, and the four resource string arrays are passed to
								// addTracks before build produces the new list.
								expander.files = playlist.files;
								expander.descriptions = playlist.descriptions;
								expander.titles = playlist.titles;
								expander.trackTypes = playlist.trackTypes;
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.coverImage = playlist.coverImage;
								
								expandedList = expander.addTracks(newFiles, newTitles, newDescriptions, newTrackTypes).build();
								}
							}
						}
				// Cancellation is checked before the result. If resources were null, no expander
				// is created, expandedList stays null, and the else branch reports
				// ERROR_EXPANDING.
				if (expander != null && expander.isCancelled())
						{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);						
						}
				else if (expandedList != null)	
						{
						setStatus(PlaylistStatus.EXPANDED);
						// The order is: AudioService is told, the current playlist is replaced,
						// the expanded broadcast is sent, then an optional save moves the status
						// from EXPANDED on to SAVING and SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(expandedList);

						if (expandedList != null)
							{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedList);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
							broadcastManager.sendBroadcast(broadcast);
							}
						
						if (save)
							{
							savePlaylist(expandedList, filename);
							}
						}
					else
						{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);						
						}
					}
				else
					{					
					// Nothing to expand without a current playlist, so the error carries neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					}
				}
			else if (LOCAL_ACTION_SAVE.equals(action))
				{
				// savePlaylist sets SAVING again itself; setting it here first makes the status
				// show SAVING from the start of the request.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = getCurrentPlaylist();
				final String filename = i.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				}
			else if (LOCAL_ACTION_CANCEL.equals(action))
				{
				// cancelling is handled in onStartCommand
				}
			}
		}

	/**
	 * 24 × 60 × 60 × 1000 ms, one day.
	 */
	private static final long MAX_PLAYLIST_AGE = 86400000L;

	private static final String EXTRA_NAMESPACE = "com.ElriBex.Seventeen.PlaylistManager";

	public static final String EXTRA_FILENAME = EXTRA_NAMESPACE + ".extra.FILENAME";

	static final String EXTRA_FILES_RES_ID = EXTRA_NAMESPACE + ".extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = EXTRA_NAMESPACE + ".extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAMESPACE + ".extra.DESCRIPTIONS_RES_ID";
	
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAMESPACE + ".extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_NAMESPACE + ".extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS = EXTRA_NAMESPACE + ".extra.STATUS";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NAMESPACE + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAMESPACE + ".extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The trailing dot separates this prefix from the suffixes added below; writeStatus and
	 * readStatus remove it to name the preferences file.
	 */
	private static final String ACTION_PREFIX = "com.ElriBex.Seventeen.Audioplayer_1592360822_e2f2577b05.PlaylistManager.";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	private static final String STATUS_KEY = "STATUS";
	
	private static final String LOCAL_ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String LOCAL_ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String LOCAL_ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String LOCAL_ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	}
