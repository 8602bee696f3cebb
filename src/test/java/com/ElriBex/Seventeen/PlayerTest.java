/*
 * Runs the player activity against a local server that is both its track-info service and its
 * track host. It then checks the saved playlist, caching on click, the long-press info dialog and
 * the grid's column count. Tests that need the server point the "track_info_url" setting at it
 * before starting the player. Afterwards the server is stopped and the player's cache map
 * unregistered.
 */
package com.ElriBex.Seventeen;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
	/**
	 * Keys are whole request URIs, query included: Morning has release r1, Noon an empty release,
	 * and Evening no entry, so its lookup gets 404.
	 */
	private static final Map<String,String> SERVICE = Map.of("/track?title=Morning", "release=r1",
		"/track?title=Noon", "release=", "/release?id=r1", "artist=The Band\nalbum=The Album\nyear=1999");

	private final Host host = new Host();
	private HttpServer server;

	@After
	public void stopServer()
	{
		if (server != null)
			server.stop(0);
		AudioCacheService.registerMap(Audioplayer_1592360822_e2f2577b05.CACHE_FILE, null);
	}

	//  The test's track-info service and track files, which the player's setting points at
	private String serve() throws Exception
	{
		server = Host.serve(Map.of("/", exchange -> {
			String answer = SERVICE.get(exchange.getRequestURI().toString());
			// Any .wav path not in the map gets a small audio answer; anything else gets 404 with
			// no body.
			if (answer != null)
				Host.answer("text/plain", answer).handle(exchange);
			else if (exchange.getRequestURI().getPath().endsWith(".wav"))
				Host.answer("audio/wav", "audio").handle(exchange);
			else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		}));
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// commit writes synchronously, so the loader made at start already reads this URL.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("track_info_url", url).commit();
		return url;
	}

	static List<String> titles(Audioplayer_1592360822_e2f2577b05 player)
	{
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < player.grid.getChildCount(); i++)
			titles.add(((TextView)player.grid.getChildAt(i)).getText().toString());
		return titles;
	}

	private Audioplayer_1592360822_e2f2577b05 start()
	{
		host.cache();
		Audioplayer_1592360822_e2f2577b05 player = Robolectric.setupActivity(Audioplayer_1592360822_e2f2577b05.class);
		// Waits for exactly these three titles in order, so a partial grid does not count.
		assertTrue(host.until(() -> titles(player).equals(List.of("Morning", "Noon", "Evening"))));
		return player;
	}

	//  The info dialog after a long press on a track, or null when the lookup ended otherwise
	static AlertDialog longPress(Host host, Audioplayer_1592360822_e2f2577b05 player, int track)
	{
		// Counting toasts first keeps a toast from an earlier press from ending this wait.
		int toasts = ShadowToast.shownToastCount();
		player.grid.getChildAt(track).performLongClick();
		host.until(() -> info() != null || ShadowToast.shownToastCount() > toasts);
		AlertDialog dialog = info();
		// Dismissed so the next press cannot find this dialog still showing.
		if (dialog != null)
			dialog.dismiss();
		return dialog;
	}

	private static AlertDialog info()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is an AlertDialog too, so one shown during the lookup is not taken for
		// the answer.
		return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
	}

	@Test
	public void firstStartBuildsThePlaylistAndTheNextLoadsIt() throws Exception
	{
		String url = serve();
		Audioplayer_1592360822_e2f2577b05 player = start();
		assertTrue(host.until(() -> host.app.getFileStreamPath(Audioplayer_1592360822_e2f2577b05.PLAYLIST_FILE).exists()));
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1592360822_e2f2577b05_PlaylistManager.readStatus(host.app));
		assertNotNull(AudioCacheService.findMap(Audioplayer_1592360822_e2f2577b05.CACHE_FILE));

		player.grid.getChildAt(0).performClick();
		AudioCacheService cache = host.service(AudioCacheService.class);
		assertTrue(host.until(() -> cache.isCached(url + "morning.wav")));

		// Clearing the current playlist makes the second start load it from the file, reported as
		// FRESH.
		Audioplayer_1592360822_e2f2577b05_PlaylistManager.setCurrentPlaylist(null);
		start();
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1592360822_e2f2577b05_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void aLongPressShowsWhatTheServiceKnowsOfTheTrack() throws Exception
	{
		serve();
		Audioplayer_1592360822_e2f2577b05 player = start();
		ShadowAlertDialog known = org.robolectric.Shadows.shadowOf(longPress(host, player, 0));
		assertEquals("Morning", known.getTitle().toString());
		assertTrue(known.getMessage().toString().matches("(?s).*The Band.*The Album.*1999.*"));

		CharSequence blank = org.robolectric.Shadows.shadowOf(longPress(host, player, 1)).getMessage();
		// Noon has an empty release id, so the dialog is the track_info text with every field
		// empty except "Second track".
		assertEquals(host.app.getString(R.string.track_info, "", "", "", "Second track", ""), blank.toString());

		// Evening gets 404, which ends in a toast and no dialog.
		assertNull(longPress(host, player, 2));
		assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

		server.stop(0);
		// With the server stopped the lookup cannot connect; the toasts are reset so the latest
		// one is this press's.
		ShadowToast.reset();
		assertNull(longPress(host, player, 0));
		assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theGridKeepsItsDefaultColumnsOnTheReferenceScreen()
	{
		assertEquals(2, ((GridLayoutManager)start().grid.getLayoutManager()).getSpanCount());
	}

	@Test
	@Config(qualifiers = "w800dp")
	public void aWiderScreenGetsMoreColumns()
	{
		RecyclerView grid = start().grid;
		assertEquals(4, ((GridLayoutManager)grid.getLayoutManager()).getSpanCount());
		// Attached again at the same width, as on the way back to the screen
		ViewGroup parent = (ViewGroup)grid.getParent();
		parent.removeView(grid);
		parent.addView(grid);
		// Still 4 after re-attaching, so attaching again does not widen the grid a second time.
		assertEquals(4, ((GridLayoutManager)grid.getLayoutManager()).getSpanCount());
	}
}
