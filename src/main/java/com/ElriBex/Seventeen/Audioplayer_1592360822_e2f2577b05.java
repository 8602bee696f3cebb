/*
 * Shows the playlist's tracks in a two-column grid, loads the playlist through the playlist
 * manager and binds to AudioCacheService. Playlist broadcasts drive the grid: NOT_LOADED starts an
 * expand from the app's arrays, and any other action shows the current playlist. A long press
 * opens dialog 3, then asks TrackInfoLoader for the track and after that for its release. The
 * handler classes fill the info fields and show dialog 2. The activity keeps each dialog it
 * builds, so dialog 2 is removed before every show to pick up the new fields.
 */
package com.ElriBex.Seventeen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URI;
import java.util.ArrayList;

/**
 * The player screen: the playlist's tracks in a grid. A tap downloads a track into the audio
 * cache; a long press shows what the track-info service knows of it (dialog 3 while it is asked,
 * then dialog 2). The track-info steps are the handler classes at the end of this one.
 */
public class Audioplayer_1592360822_e2f2577b05 extends Activity implements ServiceConnection
{
	static final String PLAYLIST_FILE = "playlist";
	static final String CACHE_FILE = "audio_cache";

	//  Track info for dialog 2, set by ReleaseInfoHandler and ShowBlankInfo
	String lastError;
	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoYear = "";
	String infoNotes = "";
	String infoSubtitle = "";
	/**
	 * onCreateDialog builds dialog 2 only while this is true.
	 */
	boolean infoLoaded;

	RecyclerView grid;
	private final ArrayList<AudioItem> items = new ArrayList<>();
	private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
	/**
	 * Null until the service connects and again after it disconnects; a tap in either period
	 * downloads nothing.
	 */
	private AudioCacheApi audioCache;
	private TrackInfoLoader trackInfoLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		trackInfoLoader = new TrackInfoLoader(this);
		grid = new RecyclerView(this);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		grid.setAdapter(new TrackAdapter());
		setContentView(grid);

		IntentFilter filter = new IntentFilter(Audioplayer_1592360822_e2f2577b05_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1592360822_e2f2577b05_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(Audioplayer_1592360822_e2f2577b05_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// The receiver is registered before the load is started, so the load's result broadcast
		// cannot arrive before anyone listens.
		startService(Audioplayer_1592360822_e2f2577b05_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));

		Intent cacheIntent = new Intent("com.ElriBex.Seventeen.AudioCache.action.START", null,
			this, AudioCacheService.class);
		// Started as well as bound, so the cache service keeps running after this activity
		// unbinds.
		startService(cacheIntent);
		bindService(cacheIntent, this, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		// Pairs with the register and bind in onCreate.
		unbindService(this);
		super.onDestroy();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioCacheService> cacheBinder = (ServiceBinder<AudioCacheService>)binder;
		audioCache = cacheBinder.getService();
		audioCache.setCurrentCache(CACHE_FILE);
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		audioCache = null;
	}

	//  With no playlist saved yet, one is built from the app's arrays and saved
	private void expandPlaylist()
	{
		// The new current playlist is filled from the resource arrays named below and saved to
		// PLAYLIST_FILE. An EXPANDED broadcast then goes to showPlaylist, just as LOADED does.
		Audioplayer_1592360822_e2f2577b05_PlaylistManager.setCurrentPlaylist(
			new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name)));
		Intent expand = new Intent(Audioplayer_1592360822_e2f2577b05_PlaylistManager.getActionPrefix() + "action.EXPAND",
			null, this, Audioplayer_1592360822_e2f2577b05_PlaylistManager.class);
		expand.putExtra(Audioplayer_1592360822_e2f2577b05_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
		expand.putExtra(Audioplayer_1592360822_e2f2577b05_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
		expand.putExtra(Audioplayer_1592360822_e2f2577b05_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
		expand.putExtra(Audioplayer_1592360822_e2f2577b05_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
		expand.putExtra(Audioplayer_1592360822_e2f2577b05_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		expand.putExtra(Audioplayer_1592360822_e2f2577b05_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(expand);
	}

	//  A track's file may be named relative to the track-info service, which hosts the files
	private void showPlaylist(Playlist playlist)
	{
		items.clear();
		// URI.resolve keeps an absolute file entry as it is and joins a relative one onto the
		// base's path.
		URI base = URI.create(TrackInfoLoader.getBaseUrl(this));
		// Titles and descriptions are read at the same index as files, so each array needs at
		// least as many entries as files. A null playlist or a null file array leaves the grid
		// empty.
		if (playlist != null && playlist.files != null)
			for (int i = 0; i < playlist.files.length; i++)
				items.add(new AudioItem(playlist.titles[i], playlist.descriptions[i],
					base.resolve(playlist.files[i]).toString()));
		grid.getAdapter().notifyDataSetChanged();
	}

	private void requestInfo(AudioItem item)
	{
		// Dialog 3 stays up until ShowNoInfoToast, ShowBlankInfo or ReleaseInfoHandler removes it.
		showDialog(3);
		trackInfoLoader.loadTrackInfo(item.title, new TrackInfoHandler(this, item));
	}

	//  Takes a track lookup's result: no info ends in a toast, a track with no release shows
	//  blank fields, else the release is looked up
	static void handleTrackInfo(Audioplayer_1592360822_e2f2577b05 activity, AudioItem item, TrackInfo trackInfo)
	{
		// The blank and no-info cases are posted to the grid's queue, which runs them on the main
		// thread.
		if (trackInfo == null)
			activity.grid.post(new ShowNoInfoToast(activity));
		else if (trackInfo.releaseId == null || trackInfo.releaseId.length() == 0)
			activity.grid.post(new ShowBlankInfo(activity, item));
		else
			activity.trackInfoLoader.loadReleaseInfo(trackInfo.releaseId,
				new ReleaseInfoHandler(activity, item));
	}

	//  Drops dialog 2, so that showDialog(2) builds it anew from the info fields
	static void dropInfoDialog(Audioplayer_1592360822_e2f2577b05 activity)
	{
		// removeDialog discards the kept instance; without it, onCreateDialog would not be called
		// again for id 2.
		activity.removeDialog(2);
	}

	//  The request has ended: the info it replaces is no longer loaded
	static void clearInfoLoaded(Audioplayer_1592360822_e2f2577b05 activity)
	{
		activity.infoLoaded = false;
	}

	//  The request has a result, so the error kept for it is dropped
	static void clearLastError(Audioplayer_1592360822_e2f2577b05 activity)
	{
		activity.lastError = null;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			progress.setMessage(getString(R.string.loading_track_info));
			return progress;
		}
		// Without loaded info, id 2 falls through to the default, which returns null.
		if (id == 2 && infoLoaded)
			return new AlertDialog.Builder(this)
				.setTitle(infoTitle)
				.setMessage(getString(R.string.track_info, infoArtist, infoAlbum, infoYear, infoSubtitle, infoNotes))
				.setPositiveButton(android.R.string.ok, null)
				.create();
		return super.onCreateDialog(id);
	}

	private final class PlaylistReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any other action, LOADED or EXPANDED, shows whatever playlist the manager holds at
			// that moment.
			if (Audioplayer_1592360822_e2f2577b05_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
				expandPlaylist();
			else
				showPlaylist(Audioplayer_1592360822_e2f2577b05_PlaylistManager.getCurrentPlaylist());
		}
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder>
	{
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			TextView cell = new TextView(parent.getContext());
			cell.setGravity(Gravity.CENTER);
			// The minimum height is 96dp converted to pixels; at density 2.0 a cell is at least
			// 192 px tall.
			cell.setMinHeight((int)(96 * getResources().getDisplayMetrics().density));
			return new TrackHolder(cell);
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position)
		{
			// Only the title is shown in the cell; the subtitle appears in dialog 2.
			holder.title.setText(items.get(position).title);
		}

		@Override
		public int getItemCount()
		{
			return items.size();
		}
	}

	private final class TrackHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener, View.OnLongClickListener
	{
		final TextView title;

		TrackHolder(TextView title)
		{
			super(title);
			this.title = title;
			title.setOnClickListener(this);
			title.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View view)
		{
			if (audioCache != null)
				audioCache.requestDownload(items.get(getAdapterPosition()).uri);
		}

		@Override
		public boolean onLongClick(View view)
		{
			requestInfo(items.get(getAdapterPosition()));
			// Returning true consumes the press, so no click follows it.
			return true;
		}
	}

	/**
	 * Passes track info back to the player together with the item it was requested for.
	 */
	static final class TrackInfoHandler implements TrackInfoLoader.Listener
	{
		final Audioplayer_1592360822_e2f2577b05 outer;
		final AudioItem item;

		TrackInfoHandler(final Audioplayer_1592360822_e2f2577b05 activity, final AudioItem audioItem)
		{
			this.outer = activity;
			this.item = audioItem;
		}

		@Override
		public final void onTrackInfo(final TrackInfo audioInfo)
		{
			Audioplayer_1592360822_e2f2577b05.handleTrackInfo(outer, item, audioInfo);
		}

		@Override
		public final void onStatus(final String message, final int code)
		{
			// Only codes -3 and -1 are kept as lastError. Other codes are ignored.
			if(code == -3 || code == -1)
				outer.lastError = message;
		}
	}

	static final class ReleaseInfoHandler implements ReleaseInfoListener
	{
		final Audioplayer_1592360822_e2f2577b05 outer;
		final AudioItem item;

		ReleaseInfoHandler(final Audioplayer_1592360822_e2f2577b05 activity, final AudioItem audioItem)
		{
			this.outer = activity;
			this.item = audioItem;
		}

		@Override
		public final void onReleaseInfo(final ReleaseInfo trackReleaseInfo)
		{
			// infoLoaded stays false while the fields change. It is set to true only after dialog
			// 2 has been dropped, so showDialog(2) builds the dialog from the new fields.
			outer.removeDialog(3);
			Audioplayer_1592360822_e2f2577b05.clearInfoLoaded(outer);

			outer.infoTitle = item.title;
			if(trackReleaseInfo != null)
			{
				// A non-blank result
				outer.infoArtist = trackReleaseInfo.artist;
				outer.infoAlbum = trackReleaseInfo.album;
				outer.infoYear = trackReleaseInfo.year;
			}
			else
			{
				// A blank result
				outer.infoArtist = "";
				outer.infoAlbum = "";
				outer.infoYear = "";
			}
			// Notes are always blank here.
			outer.infoNotes = "";
			outer.infoSubtitle = item.subtitle;
			Audioplayer_1592360822_e2f2577b05.dropInfoDialog(outer);

			// This is set before showDialog(2), so the dialog is built with loaded info.
			outer.infoLoaded = true;

			Audioplayer_1592360822_e2f2577b05.clearLastError(outer);

			outer.showDialog(2);
		}
	}

	static final class ShowBlankInfo implements Runnable
	{
		final Audioplayer_1592360822_e2f2577b05 outer;
		final AudioItem item;

		ShowBlankInfo(final Audioplayer_1592360822_e2f2577b05 activity, final AudioItem audioItem)
		{
			this.outer = activity;
			this.item = audioItem;
		}

		@Override
		public final void run()
		{
			// The same steps as ReleaseInfoHandler, with every release field blank.
			outer.removeDialog(3);
			Audioplayer_1592360822_e2f2577b05.clearInfoLoaded(outer);

			Audioplayer_1592360822_e2f2577b05.clearLastError(outer);

			outer.infoTitle = item.title;
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
			outer.infoNotes = "";
			outer.infoSubtitle = item.subtitle;
			Audioplayer_1592360822_e2f2577b05.dropInfoDialog(outer);

			outer.infoLoaded = true;

			outer.showDialog(2);
		}
	}

	static final class ShowNoInfoToast implements Runnable
	{
		final Audioplayer_1592360822_e2f2577b05 outer;

		ShowNoInfoToast(final Audioplayer_1592360822_e2f2577b05 activity)
		{
			this.outer = activity;
		}

		@Override
		public final void run()
		{
			// Only the progress dialog is dismissed; the info fields and the dialog 2 of an
			// earlier track stay as they were.
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
