/*
 * Both callbacks replace the same volatile field, so whichever playlist was loaded or expanded
 * last is the one kept.
 */
package com.ElriBex.Seventeen;

/**
 * The player's side of the playlist managers: it keeps the playlist that they hand on as the one
 * to play.
 */
final class AudioService
{
	static volatile Playlist playlist;

	private AudioService() {}

	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}
}
