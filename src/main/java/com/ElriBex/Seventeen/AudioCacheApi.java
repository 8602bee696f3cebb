/*
 * Declares what a bound client may call on the audio cache, plus the listener that hears of each
 * item's state changes. The player calls setCurrentCache once it is connected, and requestDownload
 * when a track is tapped.
 */
package com.ElriBex.Seventeen;

import android.app.PendingIntent;

/**
 * What a bound client asks of the audio cache: download, cancel and delete tracks, switch the
 * cache file and read and set the state of cached items.
 */
interface AudioCacheApi
{
	interface StatusListener
	{
		/**
		 * AudioCacheMap calls this after each state or downloaded change. It passes the URI key as
		 * file and the item's state at that moment.
		 */
		void onStatusChanged(String file, CacheItem.CacheItemState state);
	}

	void setItemState(String fromUri, CacheItem.CacheItemState state);

	void setItemComplete(String fromUri, boolean complete);

	void setProgressState(String fromUri, int progress, CacheItem.CacheItemState state);

	void setProgress(String fromUri, int progress);

	String getCachePath();

	void setCurrentCache(String filename);

	boolean isCached(String fromUri);

	CacheItem getItem(String fromUri);

	String getFilePath(String fromUri);

	String getItemPath(String fromUri);

	boolean requestDownload(String fromUri);

	boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

	void cancelDownload(String fromUri);

	boolean deleteCachedFile(String file);
}
