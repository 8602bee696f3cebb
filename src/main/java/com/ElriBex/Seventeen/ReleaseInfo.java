/*
 * Three strings fixed at construction; the release lookup fills any the service leaves out with an
 * empty string.
 */
package com.ElriBex.Seventeen;

/**
 * The release a track came out on, as the track-info service tells it.
 */
class ReleaseInfo
{
	final String artist;
	final String album;
	final String year;

	ReleaseInfo(String artist, String album, String year)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
