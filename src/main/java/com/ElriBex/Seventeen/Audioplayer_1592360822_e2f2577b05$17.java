package com.ElriBex.Seventeen;

final class Audioplayer_1592360822_e2f2577b05$17 implements ReleaseInfoListener
{
	final Audioplayer_1592360822_e2f2577b05 outer;
	final AudioItem item;

	Audioplayer_1592360822_e2f2577b05$17(final Audioplayer_1592360822_e2f2577b05 aThis, final AudioItem audioItem)
	{
		this.outer = aThis;
		this.item = audioItem;
	}

	@Override
	public final void onReleaseInfo(final ReleaseInfo trackReleaseInfo)
	{
		outer.removeDialog(3);
		Audioplayer_1592360822_e2f2577b05.access$5300(outer);

		outer.infoTitle = item.title;
		if(trackReleaseInfo != null)
		{
			// A non-blank result
			outer.infoArtist = trackReleaseInfo.artist;
			outer.infoAlbum = trackReleaseInfo.album;
			outer.infoYear = trackReleaseInfo.year;
		}
		else
		{
			// A blank result
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoNotes = "";
		outer.infoSubtitle = item.subtitle;
		Audioplayer_1592360822_e2f2577b05.access$5100(outer);

		// This is set before showDialog(2), so the dialog is built with loaded info.
		outer.infoLoaded = true;

		Audioplayer_1592360822_e2f2577b05.access$5500(outer);

		outer.showDialog(2);
	}
}
