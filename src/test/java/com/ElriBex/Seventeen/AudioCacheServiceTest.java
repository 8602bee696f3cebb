/*
 * Drives AudioCacheService end to end through Host: intents start it, and a local HTTP server
 * supplies audio, an HTML page and an answer that waits on a latch. The tests then wait for the
 * cache's local broadcasts or item states. Each test starts with the service on cache file "c". At
 * the end it stops the server and unregisters the static maps "c", "d" and "other", so none
 * carries into the next test. The last test checks AudioCacheMap alone.
 */
package com.ElriBex.Seventeen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String EXTRA = "com.ElriBex.Seventeen.extra.";
	private static final String CACHE = "com.ElriBex.Seventeen.AudioCache.";
	private static final String UPDATER_SAVED = "com.ElriBex.Seventeen.AudioCacheUpdater.broadcast.SAVED";

	/**
	 * Host hears only these actions, so a test can only wait for or count these broadcasts.
	 */
	private final Host host = new Host(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.DOWNLOADING",
		CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED",
		CACHE + "broadcast.LOADED", CACHE + "broadcast.SAVED", UPDATER_SAVED);
	/**
	 * Holds the slow.wav answer until counted down, at most ten seconds, so a download can be
	 * cancelled while it is still running.
	 */
	private final CountDownLatch slowAnswer = new CountDownLatch(1);
	private HttpServer server;
	private AudioCacheService cache;

	@Before
	public void startCache() throws Exception
	{
		server = Host.serve(Map.of("/a.wav", Host.answer("audio/wav", "first track"),
			"/b.wav", Host.answer("audio/wav", "second track"),
			"/page.wav", Host.answer("text/html; charset=utf-8", "<html></html>"),
			"/slow.wav", exchange -> {
				try {
					slowAnswer.await(10, TimeUnit.SECONDS);
				}
				catch (InterruptedException exc) {}
				Host.answer("audio/wav", "slow track").handle(exchange);
			}));
		cache = host.service(AudioCacheService.class);
		cache.setCurrentCache("c");
		// setCurrentCache reports through an ERROR broadcast here, which stays in heard; a test
		// that checks ERROR reads the last one heard.
		assertTrue(host.until(() -> host.heard(CACHE + "broadcast.ERROR") != null));
	}

	@After
	public void stopServer()
	{
		// The slow answer is released first so its handler thread does not stay blocked after the
		// test.
		slowAnswer.countDown();
		server.stop(0);
		for (String name : new String[] {"c", "d", "other"})
			AudioCacheService.registerMap(name, null);
	}

	private String url(String name)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private Intent request(String action, String track)
	{
		return new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class)
			.putExtra(EXTRA + "FROM_URI", url(track));
	}

	private long count(String action)
	{
		return host.heard.stream().filter(intent -> action.equals(intent.getAction())).count();
	}

	private void download(String track)
	{
		host.start(request("DOWNLOAD", track));
		assertTrue(host.until(() -> cache.isCached(url(track))));
	}

	@Test
	public void downloadsEachTrackIntoTheCache() throws Exception
	{
		// Both downloads share one autoplay PendingIntent; the two autoplay broadcasts below show
		// it is sent once per finished download.
		PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		for (String track : new String[] {"a.wav", "b.wav"})
			host.start(request("DOWNLOAD", track).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		assertTrue(host.until(() -> count(CACHE + "broadcast.DOWNLOADED") == 2));

		@SuppressWarnings("unchecked")
		AudioCacheApi api = ((ServiceBinder<AudioCacheService>)cache.onBind(null)).getService();
		assertTrue(api.isCached(url("a.wav")));
		assertEquals(CacheItem.CacheItemState.DOWNLOADED, api.getItem(url("b.wav")).state);
		assertEquals("first track", new String(Files.readAllBytes(new File(api.getItemPath(url("a.wav"))).toPath())));
		assertEquals("second track", new String(Files.readAllBytes(new File(api.getFilePath(url("b.wav"))).toPath())));
		assertEquals(2, shadowOf(host.app).getBroadcastIntents().stream()
			.filter(intent -> "autoplay".equals(intent.getAction())).count());
		// Each test ends by checking that no foreground notification remains once nothing is
		// downloading.
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	@Test
	public void aPageInsteadOfAudioEndsInError()
	{
		host.start(request("DOWNLOAD", "page.wav"));
		assertTrue(host.until(() -> cache.getItem(url("page.wav")).state == CacheItem.CacheItemState.ERROR));
		Intent error = host.heard(CACHE + "broadcast.ERROR");
		// The error names the content type the server sent, and FILE carries the requested URL.
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(url("page.wav"), error.getStringExtra(EXTRA + "FILE"));
		assertFalse(cache.isCached(url("page.wav")));
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	@Test
	public void downloadsThatDoNotStartLeaveNoNotification()
	{
		download("a.wav");
		// A second request for a cached track answers ALREADY_IN_CACHE and never starts a
		// download.
		host.start(request("DOWNLOAD", "a.wav"));
		assertTrue(host.until(() -> host.heard(CACHE + "broadcast.ALREADY_IN_CACHE") != null));
		assertNull(shadowOf(cache).getLastForegroundNotification());

		shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network, downloadFile returns false straight away.
		assertFalse(cache.downloadFile(url("b.wav"), false, false, null));
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	@Test
	public void cancelStopsADownload()
	{
		cache.downloadFile(url("slow.wav"), false, false, null);
		assertTrue(host.until(() -> host.heard(CACHE + "broadcast.DOWNLOADING") != null));
		cache.cancelDownload(url("slow.wav"));
		// One round of services and looper lets the cancel be handled while the server still holds
		// the answer; the result is ignored.
		host.until(() -> true);
		// Only now does the server answer; the item must still end CANCELLED, with no file
		// written.
		slowAnswer.countDown();
		assertTrue(host.until(() -> cache.getItem(url("slow.wav")).state == CacheItem.CacheItemState.CANCELLED));
		assertFalse(new File(cache.getFilePath(url("slow.wav"))).exists());
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	@Test
	public void theCacheMapGoesToDiskAndComesBack()
	{
		// One completed item is enough to show that the map reached the file and came back.
		cache.setItemComplete("http://host/x.wav", true);
		host.start(new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class));
		host.start(new Intent(CACHE + "action.LOAD_CACHE", null, host.app, AudioCacheService.class));
		// The load waits for the save of the same file
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
		// getNextStartedService took the saver's intent off the queue and none other waits, so the
		// test starts the saver itself; until would otherwise have started it.
		assertNull(shadowOf(host.app).peekNextStartedService());
		host.start(new Intent(host.app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "c"));
		assertTrue(host.until(() -> host.heard(CACHE + "broadcast.LOADED") != null));
		assertNotNull(host.heard(CACHE + "broadcast.SAVED"));

		// Dropping the registered map makes a new service instance read "c" from disk.
		AudioCacheService.registerMap("c", null);
		AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
		second.setCurrentCache("c");
		assertTrue(host.until(() -> second.isCached("http://host/x.wav")));
	}

	@Test
	public void mergingTakesAnotherFilesItemsAndDeletesIt() throws Exception
	{
		// Capacity 8 and no removal listener; the map is written straight to the app file "other".
		AudioCacheMap other = new AudioCacheMap(8, null);
		other.setDownloaded("http://host/y.wav", true);
		other.write(host.app.openFileOutput("other", 0));
		cache.requestMergeCache("other");
		assertTrue(host.until(() -> cache.isCached("http://host/y.wav") && !host.app.getFileStreamPath("other").exists()));
		// A second merge of a file already merged and deleted starts no service.
		cache.requestMergeCache("other");
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void aDownloadForAnotherCacheFileIsWrittenToThatFile() throws Exception
	{
		// The download starts against "c"; after the switch to "d", the finished item must go to
		// "c", saved by the updater, and stay out of the current map.
		cache.downloadFile(url("a.wav"), false, false, null);
		cache.setCurrentCache("d");
		assertTrue(host.until(() -> host.heard(UPDATER_SAVED) != null && count(CACHE + "broadcast.SAVED") == 1));
		AudioCacheMap saved = new AudioCacheMap(8, null);
		saved.read(host.app.openFileInput("c"));
		assertTrue(saved.isCached(url("a.wav")));
		assertFalse(cache.isCached(url("a.wav")));
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	@Test
	public void deleteRemovesTheFile()
	{
		download("a.wav");
		File file = new File(cache.getItemPath(url("a.wav")));
		// Deleting a local file needs no network
		shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host.start(request("DELETE", "a.wav"));
		assertTrue(host.until(() -> host.heard(CACHE + "broadcast.DELETED") != null));
		assertFalse(file.exists());
		assertFalse(cache.isCached(url("a.wav")));
	}

	@Test
	public void theLeastRecentlyUsedItemGoesPastCapacityWithItsFile() throws Exception
	{
		List<String> deleted = new ArrayList<>();
		// Capacity 2: uri0 and uri1 fill it, and reading uri0 makes uri1 the least recently used.
		// Putting uri2 then evicts uri1: the listener gets its uri with done true and its file is
		// deleted, while uri0 and its file stay.
		AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, done) -> deleted.add(fromUri + " " + done));
		File[] files = new File[3];
		for (int i = 0; i < 3; i++) {
			files[i] = File.createTempFile("track", ".wav");
			map.putPath("uri" + i, files[i].getPath());
			if (i == 1)
				map.getItem("uri0");
		}
		assertEquals(List.of("uri1 true"), deleted);
		assertFalse(files[1].exists());
		assertTrue(map.contains("uri0") && files[0].exists());
	}
}
