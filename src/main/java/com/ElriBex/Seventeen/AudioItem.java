/*
 * Holds a grid track's title and subtitle, and the absolute URI the player resolved for it.
 */
package com.ElriBex.Seventeen;

/**
 * One track of the player's grid, made from the playlist's arrays.
 */
class AudioItem
{
	final String title;
	final String subtitle;
	//  Where the track's file is downloaded from
	final String uri;

	AudioItem(String title, String subtitle, String uri)
	{
		this.title = title;
		this.subtitle = subtitle;
		this.uri = uri;
	}
}
