package com.ElriBex.Seventeen;

import android.widget.Toast;

final class Audioplayer_1592360822_e2f2577b05$19 implements Runnable
{
	final Audioplayer_1592360822_e2f2577b05 outer;

	Audioplayer_1592360822_e2f2577b05$19(final Audioplayer_1592360822_e2f2577b05 aThis)
	{
		this.outer = aThis;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
