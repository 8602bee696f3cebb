/*
 * Writes the map that AudioCacheService has registered under a file name to the app's private file
 * of that name, on the worker thread. A broadcast of SAVED, ERROR or CANCELLED carries the file
 * name. The service runs in the foreground from onCreate, and AudioCacheUpdater reuses
 * showNotification.
 */
package com.ElriBex.Seventeen;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name to that file in the app's files folder.
 */
public class AudioCacheSaver extends IntentService
{
	//  Set when the service is stopped before a file is written
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	//  Started with startForegroundService, the service has to show a notification
	static void showNotification(Service service)
	{
		// AudioCacheUpdater calls this too, so both services show a notification with this id and
		// channel.
		service.startForeground(R.id.audio_cache_notification,
			new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		showNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.ElriBex.Seventeen.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findMap(filename);
		String action = "com.ElriBex.Seventeen.AudioCacheSaver.broadcast.SAVED";
		// If the service is stopped before the intent is handled, or no map is registered for the
		// name, nothing is written and the file keeps its old content.
		if (cancelled)
			action = "com.ElriBex.Seventeen.AudioCacheSaver.broadcast.CANCELLED";
		else if (map == null)
			action = "com.ElriBex.Seventeen.AudioCacheSaver.broadcast.ERROR";
		else {
			try {
				map.write(openFileOutput(filename, MODE_PRIVATE));
			}
			catch (IOException exc) {
				exc.printStackTrace();
				action = "com.ElriBex.Seventeen.AudioCacheSaver.broadcast.ERROR";
			}
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ElriBex.Seventeen.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
