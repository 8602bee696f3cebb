/*
 * Handles only SET_DOWNLOADED. It takes the map registered for the cache file, or else reads a
 * fresh one from disk, records the key's path, marks the key downloaded and writes the whole map
 * back. The result broadcast carries all of the request's extras. It runs in the foreground, as
 * the saver does.
 */
package com.ElriBex.Seventeen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks a download as done in a cache file other than the current one, and saves that file.
 */
public class AudioCacheUpdater extends IntentService
{
	//  Set when the service is stopped before the file is written
	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.showNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!"com.ElriBex.Seventeen.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra("com.ElriBex.Seventeen.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.ElriBex.Seventeen.extra.KEY");
		String action = "com.ElriBex.Seventeen.AudioCacheUpdater.broadcast.SAVED";
		try {
			// A map registered under the name is what the file holds, and what a later save writes
			AudioCacheMap map = AudioCacheService.findMap(filename);
			if (map == null) {
				map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
				// A missing file is not an error: the map starts empty, and the write then creates
				// the file holding just this item.
				if (getFileStreamPath(filename).exists())
					map.read(openFileInput(filename));
			}
			map.putPath(key, intent.getStringExtra("com.ElriBex.Seventeen.extra.PATH"));
			map.setDownloaded(key, true);
			map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
			// Checked after the map is changed, so on a cancel a registered map still holds the
			// download in memory, although the file is not written.
			if (cancelled)
				action = "com.ElriBex.Seventeen.AudioCacheUpdater.broadcast.CANCELLED";
			else
				map.write(openFileOutput(filename, MODE_PRIVATE));
		}
		catch (IOException exc) {
			exc.printStackTrace();
			action = "com.ElriBex.Seventeen.AudioCacheUpdater.broadcast.ERROR";
		}
		// The request's extras go back with the result: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
