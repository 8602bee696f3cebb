/*
 * Reads the named file from the app's private files into a fresh map sized by AudioCacheService's
 * capacity, then registers the map with AudioCacheService. The work runs on the IntentService
 * worker thread. One local broadcast reports the outcome and echoes the file name and the
 * MERGE_AND_DELETE flag. onDestroy sets the cancelled flag, so a read that ends after the service
 * is stopped is reported as CANCELLED and not registered.
 */
package com.ElriBex.Seventeen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file from the app's files folder and registers the map under the file's name.
 */
public class AudioCacheLoader extends IntentService
{
	//  Set when the service is stopped while a file is being read
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.ElriBex.Seventeen.extra.FILENAME");
		String action = "com.ElriBex.Seventeen.AudioCacheLoader.broadcast.LOADED";
		try {
			// With no delete listener, an entry evicted while reading a file that holds more than
			// capacity items still has its file deleted, and nobody is told.
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
			map.read(openFileInput(filename));
			// Checked only after the whole read, so a map read while the service was stopping is
			// never registered.
			if (cancelled)
				action = "com.ElriBex.Seventeen.AudioCacheLoader.broadcast.CANCELLED";
			else
				AudioCacheService.registerMap(filename, map);
		}
		catch (FileNotFoundException exc) {
			action = "com.ElriBex.Seventeen.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		catch (IOException exc) {
			exc.printStackTrace();
			action = "com.ElriBex.Seventeen.AudioCacheLoader.broadcast.ERROR";
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ElriBex.Seventeen.extra.FILENAME", filename);
		broadcast.putExtra("com.ElriBex.Seventeen.extra.MERGE_AND_DELETE",
			intent.getBooleanExtra("com.ElriBex.Seventeen.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
