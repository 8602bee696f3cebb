/*
 * Immutable: the title that was looked up and the release id that a release lookup takes.
 */
package com.ElriBex.Seventeen;

/**
 * What the track-info service knows of a track: the id of its release, empty when it has none.
 */
class TrackInfo
{
	final String title;
	final String releaseId;

	TrackInfo(String title, String releaseId)
	{
		this.title = title;
		this.releaseId = releaseId;
	}
}
