/*
 * Asserts nothing; it drives the player as PlayerTest does and prints what it sees, using
 * PlayerTest's helpers.
 */
package com.ElriBex.Seventeen;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: the player under Robolectric, its host here. It launches the player screen,
 * hands the intents the app starts to the services as Android would, binds the cache service for
 * it and prints the grid; then it long-presses each track and prints what the track-info service
 * (stubs/TrackInfoServer.java, on the address the app's setting names) tells of it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart
{
	@Test
	public void start()
	{
		Host host = new Host();
		host.cache();
		Audioplayer_1592360822_e2f2577b05 player = Robolectric.setupActivity(Audioplayer_1592360822_e2f2577b05.class);
		// The result is ignored: after ten seconds at most it prints whatever the grid holds, even
		// nothing.
		host.until(() -> player.grid.getChildCount() > 0);
		System.out.println("Player grid, " + PlayerTest.titles(player).size() + " tracks: " + PlayerTest.titles(player));
		for (int i = 0; i < player.grid.getChildCount(); i++) {
			AlertDialog info = PlayerTest.longPress(host, player, i);
			// A null dialog means the lookup ended in a toast, whose latest text is printed
			// instead; message lines are indented by two spaces.
			System.out.println(info != null
				? "Long press on " + shadowOf(info).getTitle() + ":\n  " + shadowOf(info).getMessage().toString().replace("\n", "\n  ")
				: "Long press on " + PlayerTest.titles(player).get(i) + ": toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		}
	}
}
