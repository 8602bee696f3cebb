package com.ElriBex.Seventeen;

final class Audioplayer_1592360822_e2f2577b05$18 implements Runnable
{
	final Audioplayer_1592360822_e2f2577b05 outer;
	final AudioItem item;

	Audioplayer_1592360822_e2f2577b05$18(final Audioplayer_1592360822_e2f2577b05 aThis, final AudioItem audioItem)
	{
		this.outer = aThis;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1592360822_e2f2577b05.access$5300(outer);

		Audioplayer_1592360822_e2f2577b05.access$5500(outer);

		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoNotes = "";
		outer.infoSubtitle = item.subtitle;
		Audioplayer_1592360822_e2f2577b05.access$5100(outer);

		outer.infoLoaded = true;

		outer.showDialog(2);
	}
}
