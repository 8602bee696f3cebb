/*
 * Called once per release lookup, after it ends, with its result.
 */
package com.ElriBex.Seventeen;

/**
 * Takes the result of a release lookup, on the main thread: null when the service has none.
 */
interface ReleaseInfoListener
{
	void onReleaseInfo(ReleaseInfo releaseInfo);
}
