/*
 * These tests start the Audioplayer_1592360822_e2f2577b05_PlaylistManager and
 * Audioplayer_1592322421_285f7803df_PlaylistManager services under Robolectric with intents named
 * from each manager's action prefix, then wait for the broadcast that ends each request. Results
 * are checked through each manager's static current playlist, the status that readStatus returns,
 * the files written under the app's files directory and AudioService.playlist. The tests depend on
 * call order: setCurrentPlaylist must come before a SAVE or EXPAND, and a SAVE must come before a
 * LOAD that reads the same filename.
 */
package com.ElriBex.Seventeen;

import static com.ElriBex.Seventeen.Audioplayer_1592360822_e2f2577b05_PlaylistManager.*;
import static org.junit.Assert.*;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * The host is given the five broadcast names of the first manager, and run waits on any one of
	 * them.
	 */
	private final Host host = new Host(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
		BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);

	private Intent request(String action, String filename)
	{
		// Actions are named prefix + "action." + verb, and the explicit class sends the intent
		// only to the first manager; the filename may be null, as the CANCEL request below passes.
		return new Intent(getActionPrefix() + "action." + action, null, host.app,
			Audioplayer_1592360822_e2f2577b05_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
	}

	private Intent run(Intent request, String broadcast)
	{
		// Clearing first means a broadcast left over from an earlier request cannot satisfy the
		// wait; if until gives false, the assertion fails with the broadcast name as its message.
		host.heard.clear();
		host.start(request);
		assertTrue(broadcast, host.until(() -> host.heard(broadcast) != null));
		return host.heard(broadcast);
	}

	private Intent expand(Intent request)
	{
		// Only resource ids are sent, so a test that needs the expected lengths must read the
		// arrays itself, as the titles check below does.
		return request.putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
			.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
			.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
			.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
	}

	/**
	 * The second description is null so that the round trip shows a null entry survives, and title
	 * is left unset so that LOAD can assert it comes back null.
	 */
	static Playlist playlist()
	{
		Playlist playlist = new Playlist("p1", "Mine");
		playlist.author = "me";
		playlist.files = new String[] {"a.wav", "b.wav"};
		playlist.titles = new String[] {"A", "B"};
		playlist.descriptions = new String[] {"first", null};
		playlist.trackTypes = new String[] {"audio/wav", "audio/wav"};
		return playlist;
	}

	@Test
	public void savedPlaylistLoadsBackAsWritten()
	{
		setCurrentPlaylist(playlist());
		run(request("SAVE", "list"), BROADCAST_PLAYLIST_SAVED);
		// Clearing the current playlist makes the LOAD below rebuild it from the saved file
		// instead of finding the object that was saved.
		setCurrentPlaylist(null);

		Intent loaded = run(request("LOAD", "list"), BROADCAST_PLAYLIST_LOADED);
		assertEquals("p1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
		Playlist playlist = getCurrentPlaylist();
		assertEquals("Mine", playlist.name);
		assertEquals("me", playlist.author);
		assertNull(playlist.title);
		assertArrayEquals(new String[] {"a.wav", "b.wav"}, playlist.files);
		assertArrayEquals(new String[] {"A", "B"}, playlist.titles);
		assertArrayEquals(new String[] {"first", null}, playlist.descriptions);
		assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
		assertSame(playlist, AudioService.playlist);
	}

	@Test
	public void loadTellsWhyNothingLoaded() throws Exception
	{
		assertEquals("NOT_FOUND", run(request("LOAD", "missing"), BROADCAST_PLAYLIST_NOT_LOADED)
			.getStringExtra(EXTRA_STATUS));
		// An empty filename is reported on BROADCAST_ERROR, while a missing file is reported on
		// BROADCAST_PLAYLIST_NOT_LOADED.
		assertEquals("ERROR_LOADING", run(request("LOAD", ""), BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));

		// A one-byte file is not a readable playlist, so loading it reports ERROR_LOADING on the
		// not-loaded broadcast.
		host.app.openFileOutput("broken", 0).write(1);
		assertEquals("ERROR_LOADING", run(request("LOAD", "broken"), BROADCAST_PLAYLIST_NOT_LOADED)
			.getStringExtra(EXTRA_STATUS));

		setCurrentPlaylist(playlist());
		run(request("SAVE", "old"), BROADCAST_PLAYLIST_SAVED);
		// After sleeping 20 ms the file is older than the 10 ms maximum age passed below, so the
		// load reports STALE.
		Thread.sleep(20);
		assertEquals("STALE", run(request("LOAD", "old").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L),
			BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
		assertEquals(PlaylistStatus.STALE, readStatus(host.app));
	}

	@Test
	public void expandAppendsTheArraysAndSaves()
	{
		Playlist loaded = playlist();
		loaded.title = "Road";
		setCurrentPlaylist(loaded);
		// Saving after expanding makes SAVED the broadcast to wait for, and EXPANDED is still in
		// heard because heard is cleared only when the next run starts.
		run(expand(request("EXPAND", "expanded")).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true),
			BROADCAST_PLAYLIST_SAVED);
		assertEquals("p1", host.heard(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
		String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
		Playlist expanded = getCurrentPlaylist();
		// With the 2 original titles and, for example, 3 titles in the resource array, the result
		// has 5 titles and "B" stays at index 1, so the resource titles are appended after the
		// existing ones.
		assertEquals(2 + titles.length, expanded.titles.length);
		assertEquals("B", expanded.titles[1]);
		assertEquals("Road", expanded.title);
		assertEquals("me", expanded.author);
		assertSame(expanded, AudioService.playlist);
		assertEquals(titles[titles.length - 1], expanded.titles[expanded.titles.length - 1]);
		assertEquals(expanded.titles.length, expanded.files.length);
		assertTrue(new File(host.app.getFilesDir(), "expanded").exists());

		setCurrentPlaylist(null);
		// With no current playlist, an expand request reports ERROR_EXPANDING on BROADCAST_ERROR.
		assertEquals("ERROR_EXPANDING", run(expand(request("EXPAND", "")), BROADCAST_ERROR)
			.getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void cancelEndsTheLoadAsCancelled()
	{
		setCurrentPlaylist(playlist());
		run(request("SAVE", "list"), BROADCAST_PLAYLIST_SAVED);
		// CANCEL is started without waiting, so the LOAD that follows ends as CANCELLED_LOADING
		// and never broadcasts LOADED.
		host.start(request("CANCEL", null));
		assertEquals("CANCELLED_LOADING", run(request("LOAD", "list"), BROADCAST_ERROR)
			.getStringExtra(EXTRA_STATUS));
		assertNull(host.heard(BROADCAST_PLAYLIST_LOADED));
	}

	@Test
	public void secondManagerSavesLoadsAndExpandsUnderItsOwnNames()
	{
		// This host hears only the second manager's three broadcasts, so each action must leave
		// exactly one entry in heard.
		Host second = new Host(Audioplayer_1592322421_285f7803df_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
			Audioplayer_1592322421_285f7803df_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
			Audioplayer_1592322421_285f7803df_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		Audioplayer_1592322421_285f7803df_PlaylistManager.setCurrentPlaylist(playlist());
		for (String action : new String[] {"SAVE", "LOAD", "EXPAND"}) {
			Intent request = new Intent(Audioplayer_1592322421_285f7803df_PlaylistManager.getActionPrefix() + "action." + action,
				null, host.app, Audioplayer_1592322421_285f7803df_PlaylistManager.class);
			// All three actions use the filename "second" and carry the expand extras, so SAVE
			// writes the file that LOAD reads and EXPAND then saves under the same name.
			second.start(expand(request.putExtra(EXTRA_FILENAME, "second")));
			assertTrue(action, second.until(() -> second.heard.size() == 1));
			Playlist current = Audioplayer_1592322421_285f7803df_PlaylistManager.getCurrentPlaylist();
			assertEquals("p1", current.id);
			assertEquals("me", current.author);
			assertEquals(action.equals("EXPAND") ? "Evening" : "B", current.titles[current.titles.length - 1]);
			assertEquals("B", current.titles[1]);
			assertEquals(action.equals("EXPAND") ? 2 + host.app.getResources().getStringArray(R.array.playlist_titles).length : 2,
				current.titles.length);
			second.heard.clear();
			// Only after SAVE is the current playlist cleared, which makes LOAD rebuild it from
			// the file; the loaded playlist is then kept so that EXPAND appends to it.
			Audioplayer_1592322421_285f7803df_PlaylistManager.setCurrentPlaylist(action.equals("SAVE") ? null : current);
		}
		// EXPAND is the last action in the loop, so the status read afterwards is EXPANDED.
		assertEquals(PlaylistStatus.EXPANDED, Audioplayer_1592322421_285f7803df_PlaylistManager.readStatus(host.app));
		assertSame(Audioplayer_1592322421_285f7803df_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
	}
}
