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

import java.net.URI;
import java.util.ArrayList;

/**
 * The player screen: the playlist's tracks in a grid. A tap downloads a track into the audio
 * cache; a long press shows what the track-info service knows of it (dialog 3 while it is asked,
 * then dialog 2). The track-info steps are the $16 to $19 classes beside this one, so this class
 * has no anonymous classes: their generated names would meet those.
 */
public class Audioplayer_1592360822_e2f2577b05 extends Activity implements ServiceConnection
{
	static final String PLAYLIST_FILE = "playlist";
	static final String CACHE_FILE = "audio_cache";

	//  Track info for dialog 2, set by the $17 and $18 steps
	String lastError;
	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoYear = "";
	String infoNotes = "";
	String infoSubtitle = "";
	boolean infoLoaded;

	RecyclerView grid;
	private final ArrayList<AudioItem> items = new ArrayList<>();
	private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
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
		startService(Audioplayer_1592360822_e2f2577b05_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));

		Intent cacheIntent = new Intent("com.ElriBex.Seventeen.AudioCache.action.START", null,
			this, AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, this, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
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
		URI base = URI.create(TrackInfoLoader.getBaseUrl(this));
		if (playlist != null && playlist.files != null)
			for (int i = 0; i < playlist.files.length; i++)
				items.add(new AudioItem(playlist.titles[i], playlist.descriptions[i],
					base.resolve(playlist.files[i]).toString()));
		grid.getAdapter().notifyDataSetChanged();
	}

	private void requestInfo(AudioItem item)
	{
		showDialog(3);
		trackInfoLoader.loadTrackInfo(item.title, new Audioplayer_1592360822_e2f2577b05$16(this, item));
	}

	//  Takes a track lookup's result: no info ends in a toast, a track with no release shows
	//  blank fields, else the release is looked up
	static void access$3300(Audioplayer_1592360822_e2f2577b05 activity, AudioItem item, TrackInfo trackInfo)
	{
		if (trackInfo == null)
			activity.grid.post(new Audioplayer_1592360822_e2f2577b05$19(activity));
		else if (trackInfo.releaseId == null || trackInfo.releaseId.length() == 0)
			activity.grid.post(new Audioplayer_1592360822_e2f2577b05$18(activity, item));
		else
			activity.trackInfoLoader.loadReleaseInfo(trackInfo.releaseId,
				new Audioplayer_1592360822_e2f2577b05$17(activity, item));
	}

	//  Drops dialog 2, so that showDialog(2) builds it anew from the info fields
	static void access$5100(Audioplayer_1592360822_e2f2577b05 activity)
	{
		activity.removeDialog(2);
	}

	//  The request has ended: the info it replaces is no longer loaded
	static void access$5300(Audioplayer_1592360822_e2f2577b05 activity)
	{
		activity.infoLoaded = false;
	}

	//  The request has a result, so the error kept for it is dropped
	static void access$5500(Audioplayer_1592360822_e2f2577b05 activity)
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
			cell.setMinHeight((int)(96 * getResources().getDisplayMetrics().density));
			return new TrackHolder(cell);
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position)
		{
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
			return true;
		}
	}
}
