package com.ElriBex.Seventeen;

/**
 * Passes track info back to the player together with the item it was requested for.
 */
final class Audioplayer_1592360822_e2f2577b05$16 implements TrackInfoLoader.Listener
{
	final Audioplayer_1592360822_e2f2577b05 outer;
	final AudioItem item;

	Audioplayer_1592360822_e2f2577b05$16(final Audioplayer_1592360822_e2f2577b05 aThis, final AudioItem audioItem)
	{
		this.outer = aThis;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo audioInfo)
	{
		Audioplayer_1592360822_e2f2577b05.access$3300(outer, item, audioInfo);
	}
	
	@Override
	public final void onStatus(final String message, final int code)
	{
		// Only codes -3 and -1 are kept as lastError. Other codes are ignored.
		if(code == -3 || code == -1)
			outer.lastError = message;
	}
}
