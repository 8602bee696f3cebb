/*
 * Holds one URI's cache data. A fresh item has an empty path, is not downloaded, is READY and has
 * progress 0, and that is what the getters report for an unknown URI.
 */
package com.ElriBex.Seventeen;

/**
 * One cached URI: the local path of its file, whether that file is downloaded, and the state and
 * progress of its download.
 */
class CacheItem
{
	enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	String path = "";
	boolean downloaded;
	CacheItemState state = CacheItemState.READY;
	int progress;

	//  What the cache answers for a URI it doesn't hold
	static CacheItem empty()
	{
		return new CacheItem();
	}
}
