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
		void onStatusChanged(String file, CacheItem.CacheItemState state);
	}

	void setItemState(String required, CacheItem.CacheItemState complete);

	void setItemComplete(String required, boolean complete);

	void setProgressState(String required, int progress, CacheItem.CacheItemState complete);

	void setProgress2(String required, int progress);

	String getCachePath();

	void setCurrentCache(String filename);

	boolean isCached(String required);

	CacheItem getItem(String required);

	String getFilePath(String required);

	String getItemPath(String required);

	boolean requestDownload(String required);

	boolean downloadFile(String required, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

	void cancelDownload(String request);

	boolean deleteCachedFile(String file);
}
