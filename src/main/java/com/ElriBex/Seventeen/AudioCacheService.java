/*
 * Keeps an in-memory map from source URIs to local audio files, hands downloading, loading, saving
 * and cross-cache updates to other services, and follows their results through local broadcasts. A
 * static registry maps cache filenames to map objects, so selecting, merging and saving can reuse
 * a map already in memory. A download started by downloadFile adds its URI to the pending set and
 * raises the foreground count. The downloader receiver updates item state, rebroadcasts results
 * and, for tracked downloads, calls finishDownload, which saves when changed and drops the
 * foreground notification at zero. savingFilename, loadingFilename and pendingCacheName keep loads
 * and saves of one file from overlapping.
 */
package com.ElriBex.Seventeen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{

	/**
	 * Shared by every instance of the service and keyed by cache filename. registerMap creates it
	 * on first use, so it is null until then.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;

	/**
	 * A non-null map is stored under the filename and a null map removes that entry. A null or
	 * empty filename is ignored, which also keeps null keys out of the ConcurrentHashMap, since it
	 * rejects them.
	 */
	static public void registerMap(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null) {
				if (map != null)
					cacheMaps.put(filename, map);
				else
					cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, for a name never registered, or when no map has been
	 * registered yet.
	 */
	static public AudioCacheMap findMap(String filename)
	{
		if (filename != null && filename.length() > 0 && cacheMaps != null)
			return cacheMaps.get(filename);
		return null;
	}

	//  Remember that a cache file no longer exists so it isn't merged again
	static private void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
				"AudioCacheService", MODE_PRIVATE
			);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					// requestMergeCache reads this same "notfound_" key from the same preferences
					// file, so the prefix and file name must stay in step with it.
					edit.putBoolean("notfound_" + filename, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Every AudioCacheMap this service creates gets this fixed capacity: the field initialiser,
	 * selectCache and onCreate all call it.
	 */
	static int getCacheCapacity()
	{
		return 1024;
	}

	private LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * URIs whose download is in flight. removePending sets this back to null once it empties,
	 * which is why the pending methods check for null first.
	 */
	private Set<String> pendingDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	//  Number of foreground requests that haven't finished yet
	private int foregroundCount;
	/**
	 * Filename of the cache that currentMap stands for, or empty until a cache is selected.
	 * Downloader broadcasts compare their cache filename against it to decide whether they concern
	 * the active cache.
	 */
	private String currentCacheName = "";
	/**
	 * Set by each item status change and by loads and merges. hasPendingChanges compares it with
	 * lastSavedTime.
	 */
	private long lastChangeTime;
	private long lastSavedTime;
	/**
	 * File that AudioCacheSaver is writing, or empty when no save is running. The saver receiver
	 * clears it on SAVED, CANCELLED and ERROR.
	 */
	private String savingFilename;
	/**
	 * File that AudioCacheLoader is reading for an ordinary load, or empty. Merge loads never set
	 * it.
	 */
	private String loadingFilename;
	/**
	 * A load that loadFile deferred because the same file was being saved. The saver receiver
	 * starts that load once the save ends.
	 */
	private String pendingCacheName = "";

	/**
	 * Keeps the text after the last '/', or after the last '\\' only when there is no '/'. For
	 * example, "dir/a.mp3" gives "a.mp3", and null gives "".
	 */
	static private String fileNameOf(String filename)
	{
		if (filename == null)
			return "";
		int slashIndex = filename.lastIndexOf('/');
		if (slashIndex < 0)
			slashIndex = filename.lastIndexOf('\\');
		if (slashIndex >= 0)
			filename = filename.substring(slashIndex + 1);
		return filename;
	}

	/**
	 * With no map registered under the name, creates an empty map, registers it and starts a load.
	 * With a registered map, reattaches this service's listeners, because the map may have been
	 * built elsewhere, and when merge is set calls merge on it with the current map before
	 * adopting it. currentCacheName is updated in both branches.
	 */
	private void selectCache(String filename, boolean merge)
	{
		AudioCacheMap map = AudioCacheService.findMap(filename);
		if (map == null) {
			currentMap = new AudioCacheMap(
				AudioCacheService.getCacheCapacity(), mapListener
			);
			currentMap.statusListener = itemListener;
			AudioCacheService.registerMap(filename, currentMap);
			loadFile(filename);
		}
		else {
			map.deleteListener = mapListener;
			map.statusListener = itemListener;
			if (merge && currentMap != null && map != currentMap)
				map.merge(currentMap);
			currentMap = map;
		}
		currentCacheName = filename;
	}

	/**
	 * Returns true only when a map is registered under a name other than the current one. For
	 * example, with current "a" and a merge of "b": map b is merged with map a, becomes currentMap
	 * and is registered under "a". The "b" file is then deleted, flagged not found and removed
	 * from the registry.
	 */
	private boolean mergeCache(String filename)
	{
		if (filename != null && filename.length() > 0 &&
				!filename.equals(currentCacheName)) {
			AudioCacheMap map = AudioCacheService.findMap(filename);
			if (map != null) {
				if (map != null) {
					map.deleteListener = mapListener;
					map.statusListener = itemListener;
					if (map != currentMap && currentMap != null)
						map.merge(currentMap);
					currentMap = map;
					AudioCacheService.registerMap(currentCacheName, currentMap);
				}

				//  Delete the file asynchronously
				File file = getFileStreamPath(filename);
				final String path = file.getAbsolutePath();
				if (file.exists()) {
					FileDeleteTask task =
						new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
							// The outcome is ignored, because the merged contents already live
							// under the current cache name.
							@Override
							public void onResult(boolean deleted) {}
						});
					task.execute(path);
				}

				// Flagging the name stops requestMergeCache from loading it again, even if the
				// delete above did not complete.
				AudioCacheService.markNotFound(this, filename);
				AudioCacheService.registerMap(filename, null);
				return true;
			}
		}
		return false;
	}

	/**
	 * The target name may differ from currentCacheName, for example when SAVE_CACHE names another
	 * file.
	 */
	private void saveCurrent(String filename)
	{
		startSaver(filename, currentMap);
	}

	private void saveIfModified()
	{
		if (hasPendingChanges()) {
			startSaver(currentCacheName, currentMap);
		}
	}

	/**
	 * Does nothing for an empty name, for a null map, or when a save of the same file is already
	 * running. The saver intent carries only the filename, so the map is registered under that
	 * name first.
	 */
	private void startSaver(String filename, AudioCacheMap map)
	{
		if (filename == null || filename.length() <= 0 || map == null ||
				filename.equals(savingFilename))
			return;

		Intent saverIntent = new Intent(this, AudioCacheSaver.class);
		AudioCacheService.registerMap(filename, map);
		saverIntent.putExtra("com.ElriBex.Seventeen.extra.FILENAME", filename);
		savingFilename = filename;
		ContextCompat.startForegroundService(this, saverIntent);
	}

	/**
	 * A second request for the file already loading is dropped, and one for the file being saved
	 * is deferred.
	 */
	final void loadFile(String filename)
	{
		if (filename == null || filename.length() <= 0 ||
				filename.equals(loadingFilename))
			return;
		// A load of the file being saved waits for the save; the saver receiver starts it.
		if (filename.equals(savingFilename)) {
			pendingCacheName = filename;
			return;
		}

		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("com.ElriBex.Seventeen.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(loadIntent);
		// Clears the deferred name only when it refers to the file whose load is starting now.
		if (filename.equals(pendingCacheName))
			pendingCacheName = "";
	}

	/**
	 * For example, a change at 5000 ms and a save at 4000 ms give true. A later save at 6000 ms
	 * gives false until the next change.
	 */
	private boolean hasPendingChanges()
	{
		return lastChangeTime > lastSavedTime;
	}

	private void addPending(String fromUri)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(fromUri);
	}

	private void removePending(String fromUri)
	{
		if (pendingDownloads != null) {
			pendingDownloads.remove(fromUri);
			if (pendingDownloads.isEmpty())
				pendingDownloads = null;
		}
	}

	/**
	 * Safe to call with a null URI or before any download has been added.
	 */
	final boolean isPending(String fromUri)
	{
		return pendingDownloads != null && fromUri != null &&
			pendingDownloads.contains(fromUri);
	}

	/**
	 * Each call reuses one notification id, so a single notification stands for all running
	 * downloads, while the counter records how many of them are still outstanding.
	 */
	private void showForegroundNotification(Notification notification)
	{
		++foregroundCount;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Built once and reused, so later calls only change its text and progress. Its "audio_cache"
	 * channel is created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
			notificationBuilder = new
				NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		return notificationBuilder;
	}

	/**
	 * For example, with two downloads the first finish takes the count from 2 to 1 and keeps the
	 * notification. The second takes it to 0, saves any changes and removes the notification.
	 */
	private void finishDownload()
	{
		--foregroundCount;
		if (foregroundCount <= 0) {
			foregroundCount = 0;
			saveIfModified();
			stopForeground(true);
		}
	}

	//  Broadcast the result when the cache map deletes a file
	private AudioCacheMap.DeleteListener mapListener =
		new AudioCacheMap.DeleteListener() {
			@Override
			public final void onDeleted(
				String fromUri, String toPath, boolean deleted
			) {
				if (deleted)
					broadcastDeleted(fromUri, toPath);
				else
					broadcastErrorMessage(
						fromUri, getString(R.string.unable_to_delete_file, toPath)
					);
			}
		};

	/**
	 * Java runs field initialisers in order, so mapListener is assigned before this map is built.
	 * Moving this field above it would hand the constructor null.
	 */
	private AudioCacheMap currentMap =
		new AudioCacheMap(AudioCacheService.getCacheCapacity(), mapListener);

	/**
	 * Each change stamps lastChangeTime, which makes hasPendingChanges true. It then broadcasts
	 * STATUS_CHANGE with the state name and the file, and forwards the change to statusListener.
	 * It uses the broadcast manager that onCreate assigns.
	 */
	private AudioCacheApi.StatusListener itemListener =
		new AudioCacheApi.StatusListener() {
			@Override
			public final void onStatusChanged(
				String file, CacheItem.CacheItemState state
			) {
				lastChangeTime = System.currentTimeMillis();
				Intent statusIntent = new Intent();
				statusIntent.setAction("com.ElriBex.Seventeen.AudioCache.broadcast.STATUS_CHANGE");
				statusIntent.addCategory("android.intent.category.DEFAULT");
				statusIntent.putExtra(
					"com.ElriBex.Seventeen.extra.STATUS", state.name()
				);
				statusIntent.putExtra(
					"com.ElriBex.Seventeen.extra.FILE", file
				);
				localBroadcastManager.sendBroadcast(statusIntent);
				if (statusListener != null)
					statusListener.onStatusChanged(file, state);
			}
		};

	/**
	 * Optional outside listener; while it is null, itemListener skips the forwarding step.
	 */
	private AudioCacheApi.StatusListener statusListener;

	/**
	 * This and the downloaded, already-in-cache and deleted broadcasts carry the same FROM_URI and
	 * TO_PATH extras and differ only in their action.
	 */
	final void broadcastDownloading(String fromUri, String toPath) {
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.ElriBex.Seventeen.AudioCache.broadcast.DOWNLOADING");
		statusIntent.addCategory("android.intent.category.DEFAULT");
		statusIntent.putExtra(
			"com.ElriBex.Seventeen.extra.FROM_URI", fromUri
		);
		statusIntent.putExtra(
			"com.ElriBex.Seventeen.extra.TO_PATH", toPath
		);
		localBroadcastManager.sendBroadcast(statusIntent);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.ElriBex.Seventeen.AudioCache.broadcast.DOWNLOADED");
		statusIntent.addCategory("android.intent.category.DEFAULT");
		statusIntent.putExtra(
			"com.ElriBex.Seventeen.extra.FROM_URI", fromUri
		);
		statusIntent.putExtra(
			"com.ElriBex.Seventeen.extra.TO_PATH", toPath
		);
		localBroadcastManager.sendBroadcast(statusIntent);
	}

	final void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.ElriBex.Seventeen.AudioCache.broadcast.ALREADY_IN_CACHE");
		statusIntent.addCategory("android.intent.category.DEFAULT");
		statusIntent.putExtra(
			"com.ElriBex.Seventeen.extra.FROM_URI", fromUri
		);
		statusIntent.putExtra(
			"com.ElriBex.Seventeen.extra.TO_PATH", toPath
		);
		localBroadcastManager.sendBroadcast(statusIntent);
	}

	final void broadcastCancelled(String filename) {
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.ElriBex.Seventeen.AudioCache.broadcast.CANCELLED");
		statusIntent.addCategory("android.intent.category.DEFAULT");
		statusIntent.putExtra(
			"com.ElriBex.Seventeen.extra.FILENAME", filename
		);
		localBroadcastManager.sendBroadcast(statusIntent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent deleteIntent = new Intent();
		deleteIntent.setAction("com.ElriBex.Seventeen.AudioCache.broadcast.DELETED");
		deleteIntent.addCategory("android.intent.category.DEFAULT");
		deleteIntent.putExtra(
			"com.ElriBex.Seventeen.extra.FROM_URI", fromUri
		);
		deleteIntent.putExtra(
			"com.ElriBex.Seventeen.extra.TO_PATH", toPath
		);
		localBroadcastManager.sendBroadcast(deleteIntent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.ElriBex.Seventeen.AudioCache.broadcast.LOADED");
		statusIntent.addCategory("android.intent.category.DEFAULT");
		statusIntent.putExtra(
			"com.ElriBex.Seventeen.extra.FILENAME", filename
		);
		localBroadcastManager.sendBroadcast(statusIntent);
	}

	/**
	 * Unlike broadcastErrorMessage, this sends an empty FILE extra and no message.
	 */
	final void broadcastError()
	{
		Intent broadIntent = new Intent();
		broadIntent.setAction("com.ElriBex.Seventeen.AudioCache.broadcast.ERROR");
		broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadIntent.putExtra("com.ElriBex.Seventeen.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadIntent);
	}

	final void broadcastErrorMessage(String filename, String error)
	{
		Intent broadIntent = new Intent();
		broadIntent.setAction("com.ElriBex.Seventeen.AudioCache.broadcast.ERROR");
		broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadIntent.putExtra("com.ElriBex.Seventeen.extra.ERROR_MESSAGE", error);
		broadIntent.putExtra("com.ElriBex.Seventeen.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(broadIntent);
	}

	/**
	 * Does nothing unless the cache name, URI and path are all non-empty. The source intent's
	 * extras are copied first, so the three values put afterwards replace any keys of the same
	 * name, while extras such as AUTOPLAY carry over.
	 */
	final void sendSetDownloaded(
		String cacheName, String fromUri, String toPath, Intent srcIntent
	)
	{
		if (cacheName != null && !cacheName.isEmpty() && fromUri != null &&
				!fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
			Intent service = new Intent("com.ElriBex.Seventeen.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
			if (srcIntent != null)
				service.putExtras(srcIntent.getExtras());
			service.putExtra(
				"com.ElriBex.Seventeen.extra.AUDIO_CACHE_FILENAME", cacheName
			);
			service.putExtra(
				"com.ElriBex.Seventeen.extra.KEY", fromUri
			);
			service.putExtra(
				"com.ElriBex.Seventeen.extra.PATH", toPath
			);
			ContextCompat.startForegroundService(this, service);
		}
	}


	/**
	 * Handles results of SET_DOWNLOADED requests sent for caches other than the active one. SAVED
	 * fires any autoplay intent and broadcasts the download. SAVED, CANCELLED and ERROR each
	 * settle the foreground count only for URIs this service is tracking.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ElriBex.Seventeen.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra(
					"com.ElriBex.Seventeen.extra.KEY"
				);
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra(
						"com.ElriBex.Seventeen.extra.PATH"
					);
					boolean autoplay = intent.getBooleanExtra(
						"com.ElriBex.Seventeen.extra.AUTOPLAY", false
					);
					if (autoplay) {
						PendingIntent pendingIntent =
							intent.getParcelableExtra("com.ElriBex.Seventeen.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								// A CanceledException means the autoplay target no longer accepts
								// sends, so playback is simply skipped.
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException ignored) {}
						}
					}
					if (isPending(fromUri)) {
						removePending(fromUri);
						broadcastDownloaded(fromUri, toPath);
						finishDownload();
					}
					else
						broadcastDownloaded(fromUri, toPath);
				}
			}
			else if ("com.ElriBex.Seventeen.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(
					"com.ElriBex.Seventeen.extra.KEY"
				);
				if (fromUri != null && fromUri.length() > 0 &&
						isPending(fromUri)) {
					removePending(fromUri);
					finishDownload();
				}
			}
			else if ("com.ElriBex.Seventeen.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(
					"com.ElriBex.Seventeen.extra.KEY"
				);
				if (fromUri != null && fromUri.length() > 0 &&
						isPending(fromUri)) {
					removePending(fromUri);
					finishDownload();
				}
			}
		}
	}


	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// MERGE_AND_DELETE marks loads started by requestMergeCache, which go through
			// mergeCache. An ordinary load is adopted only if its file is still the current cache.
			if ("com.ElriBex.Seventeen.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.ElriBex.Seventeen.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.ElriBex.Seventeen.extra.MERGE_AND_DELETE", false)) {
						if (mergeCache(filename)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentCacheName)) {
						// Takes the branch for a registered map. With merge set, items gathered in
						// the placeholder map while loading are combined with the loaded map.
						selectCache(filename, true);
						if (filename.equals(pendingCacheName))
							pendingCacheName = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			}
			else if ("com.ElriBex.Seventeen.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.ElriBex.Seventeen.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.ElriBex.Seventeen.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.ElriBex.Seventeen.extra.FILENAME");
				// A missing merge source is flagged so it is not requested again. Only an ordinary
				// load that is still running reports an error.
				if (intent.getBooleanExtra("com.ElriBex.Seventeen.extra.MERGE_AND_DELETE", false))
					markNotFound(AudioCacheService.this, filename);
				else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if ("com.ElriBex.Seventeen.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.ElriBex.Seventeen.extra.FILENAME");
				// Failed merge loads are dropped without a broadcast, as are errors for a file
				// that is no longer loading.
				if (!intent.getBooleanExtra("com.ElriBex.Seventeen.extra.MERGE_AND_DELETE", false) &&
						filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}


	/**
	 * Responds only to the file currently being saved. On any outcome, savingFilename is cleared
	 * before the deferred load starts; otherwise loadFile would see the file as still saving and
	 * defer it again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ElriBex.Seventeen.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.ElriBex.Seventeen.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Stamping the save time makes hasPendingChanges false until the next item
					// change.
					lastSavedTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.ElriBex.Seventeen.AudioCache.broadcast.SAVED");
					savedIntent.addCategory("android.intent.category.DEFAULT");
					savedIntent.putExtra(
						"com.ElriBex.Seventeen.extra.FILENAME", filename
					);
					localBroadcastManager.sendBroadcast(savedIntent);
					savingFilename = "";
					if (pendingCacheName != null && pendingCacheName.length() > 0) {
						loadFile(pendingCacheName);
						pendingCacheName = "";
					}
				}
			}
			else if ("com.ElriBex.Seventeen.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.ElriBex.Seventeen.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingCacheName != null && pendingCacheName.length() > 0) {
						loadFile(pendingCacheName);
						pendingCacheName = "";
					}
				}
			}
			else if ("com.ElriBex.Seventeen.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.ElriBex.Seventeen.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingCacheName != null && pendingCacheName.length() > 0) {
						loadFile(pendingCacheName);
						pendingCacheName = "";
					}
				}
			}
		}
	}


	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// updateActive is true when the broadcast names the active cache. Broadcasts for
			// another cache are still applied to the current map when it holds the URI.
			String filename = intent.getStringExtra("com.ElriBex.Seventeen.extra.AUDIO_CACHE_FILENAME");
			boolean updateActive = filename != null && filename.equals(currentCacheName);
			if ("com.ElriBex.Seventeen.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(
					"com.ElriBex.Seventeen.extra.FROM_URI"
				);
				if (fromUri != null && fromUri.length() > 0 &&
						(updateActive || currentMap.contains(fromUri))) {
					String toFile = intent.getStringExtra(
						"com.ElriBex.Seventeen.extra.TO_PATH"
					);
					currentMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
					// The URI is added to the pending set here as well, so downloads started
					// outside downloadFile are also tracked until they end.
					addPending(fromUri);
					broadcastDownloading(fromUri, toFile);
				}
			}
			if ("com.ElriBex.Seventeen.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(
					"com.ElriBex.Seventeen.extra.FROM_URI"
				);
				if (fromUri != null && fromUri.length() > 0) {
					if (updateActive || currentMap.contains(fromUri)) {
						String toPath = intent.getStringExtra(
							"com.ElriBex.Seventeen.extra.TO_PATH"
						);
						currentMap.setDownloaded(fromUri, true);
						currentMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(
							"com.ElriBex.Seventeen.extra.AUTOPLAY", false
						);
						if (autoplay) {
							PendingIntent pendingIntent =
								intent.getParcelableExtra("com.ElriBex.Seventeen.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException ignored) {}
							}
						}
						// Computed before removePending, because that call removes the membership
						// isPending tests.
						boolean finish =
							updateActive || isPending(fromUri);
						removePending(fromUri);
						broadcastDownloaded(fromUri, toPath);
						if (finish)
							finishDownload();
					}
					// A download for another cache is also recorded in that cache's file through
					// AudioCacheUpdater, even when the current map was just updated.
					if (!updateActive) {
						//  The download belongs to another cache file, so update that file
						final String toPath = intent.getStringExtra(
							"com.ElriBex.Seventeen.extra.TO_PATH"
						);
						sendSetDownloaded(
							filename, fromUri, toPath, intent
						);
					}
				}
			}
			else if ("com.ElriBex.Seventeen.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(
					"com.ElriBex.Seventeen.extra.FROM_URI"
				);
				if (fromUri != null && fromUri.length() > 0 &&
						(updateActive || currentMap.contains(fromUri))) {
					long currentBytes = intent.getLongExtra(
						"com.ElriBex.Seventeen.extra.PROGRESS_BYTES", 0L
					);
					long totalBytes = intent.getLongExtra(
						"com.ElriBex.Seventeen.extra.TOTAL_BYTES", 0L
					);
					String toPath = intent.getStringExtra(
						"com.ElriBex.Seventeen.extra.TO_PATH"
					);
					String displayName = "";
					if (toPath != null)
						displayName = fileNameOf(toPath);
					// Updates the shared builder and reposts it under the foreground
					// notification's id, so the visible notification shows this file's name and
					// byte progress.
					Notification updated = getNotificationBuilder()
						.setContentText(displayName)
						.setProgress(
							(int)totalBytes,
							(int)currentBytes,
							false
						)
						.build();
					notificationManager.notify(R.id.audio_download_notification, updated);
				}
			}
			else if ("com.ElriBex.Seventeen.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(
					"com.ElriBex.Seventeen.extra.FROM_URI"
				);
				if (fromUri != null && fromUri.length() > 0 &&
						(updateActive || currentMap.contains(fromUri))) {
					currentMap.setState(fromUri, CacheItem.CacheItemState.CANCELLED);
					// As with DOWNLOADED, the count is lowered only for downloads of the active
					// cache or ones this service was tracking.
					if (updateActive || isPending(fromUri)) {
						removePending(fromUri);
						finishDownload();
					}
				}
			}
			else if ("com.ElriBex.Seventeen.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(
					"com.ElriBex.Seventeen.extra.FROM_URI"
				);
				if (fromUri != null && fromUri.length() > 0 &&
						(updateActive || currentMap.contains(fromUri))) {
					currentMap.setState(fromUri, CacheItem.CacheItemState.ERROR);
					String error = intent.getStringExtra(
						"com.ElriBex.Seventeen.extra.ERROR_MESSAGE"
					);
					if (error != null && error.length() > 0)
						broadcastErrorMessage(fromUri, error);
					else
						broadcastError();
					if (updateActive || isPending(fromUri)) {
						removePending(fromUri);
						finishDownload();
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// downloadFile calls ConnectivityChecker.isAvailable, so the context is set here before
		// any request can arrive.
		ConnectivityChecker.context = getApplicationContext();
		notificationManager = (NotificationManager)
			getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only on Android O and later. This one is low importance,
		// hidden on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
				"audio_cache", getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces the EMPTY map and gives the map this instance's status listener.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
			currentMap =
				new AudioCacheMap(AudioCacheService.getCacheCapacity(), mapListener);
		currentMap.statusListener = itemListener;

		// Each receiver is registered once and unregistered in onDestroy. Setting savingFilename
		// and loadingFilename to "" lets the receivers' equals checks run against non-null values.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.ElriBex.Seventeen.FileDownloader.broadcast.DOWNLOADED"
			);
			intentFilter.addAction("com.ElriBex.Seventeen.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.ElriBex.Seventeen.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.ElriBex.Seventeen.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.ElriBex.Seventeen.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.ElriBex.Seventeen.AudioCacheSaver.broadcast.SAVED"
			);
			intentFilter.addAction("com.ElriBex.Seventeen.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.ElriBex.Seventeen.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.ElriBex.Seventeen.AudioCacheLoader.broadcast.LOADED"
			);
			intentFilter.addAction("com.ElriBex.Seventeen.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.ElriBex.Seventeen.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.ElriBex.Seventeen.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.ElriBex.Seventeen.AudioCacheUpdater.broadcast.SAVED"
			);
			intentFilter.addAction("com.ElriBex.Seventeen.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.ElriBex.Seventeen.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	/**
	 * Receivers are unregistered first, so the SAVED result of the final save no longer reaches
	 * this instance. The map's listeners are then cleared, because the map may remain in the
	 * static registry after the service is gone.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfModified();

		if (currentMap != null) {
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}
		currentMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Each action reads its own extras. START and SET_ITEM only make sure the service is
		// running.
		String action = intent.getAction();
		if (action.equals("com.ElriBex.Seventeen.AudioCache.action.START")) {
			//  Nothing to do besides starting the service
		}
		else if (action.equals("com.ElriBex.Seventeen.AudioCache.action.SAVE_CACHE")) {
			//  Get the given cache filename
			String filename = intent.getStringExtra(
				"com.ElriBex.Seventeen.extra.FILENAME"
			);
			// An empty filename falls back to the current cache. If there is none, startSaver
			// ignores the request.
			if (filename == null || filename.length() == 0) {
				if (currentCacheName != null && currentCacheName.length() > 0)
					filename = currentCacheName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(
				"com.ElriBex.Seventeen.extra.ONLY_IF_CHANGED", false
			);
			// With ONLY_IF_CHANGED the save runs only when an item changed after the last save;
			// without it the save always runs.
			if (!onlyIfChanged || hasPendingChanges())
				saveCurrent(filename);
		}
		else if (action.equals("com.ElriBex.Seventeen.AudioCache.action.LOAD_CACHE")) {
			//  Get the given cache filename
			String filename = intent.getStringExtra(
				"com.ElriBex.Seventeen.extra.FILENAME"
			);
			if (filename == null || filename.length() == 0) {
				if (currentCacheName != null && currentCacheName.length() > 0)
					filename = currentCacheName;
			}
			loadFile(filename);
		}
		else if (action.equals("com.ElriBex.Seventeen.AudioCache.action.SET_ITEM")) {
			//  Nothing to do
		}
		else if (action.equals("com.ElriBex.Seventeen.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra(
				"com.ElriBex.Seventeen.extra.FROM_URI"
			);
			boolean overwrite = intent.getBooleanExtra(
				"com.ElriBex.Seventeen.extra.OVERWRITE", false
			);
			boolean autoplay = intent.getBooleanExtra(
				"com.ElriBex.Seventeen.extra.AUTOPLAY", false
			);
			PendingIntent pendingIntent =
				intent.getParcelableExtra("com.ElriBex.Seventeen.extra.AUTOPLAY_INTENT");
			downloadFile(fromUri, overwrite, autoplay, pendingIntent);
		}
		else if (action.equals("com.ElriBex.Seventeen.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra(
				"com.ElriBex.Seventeen.extra.FROM_URI"
			);
			deleteCachedFile(fromUri);
		}

		// START_NOT_STICKY: after the system kills the service, it is not recreated unless start
		// intents are still pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true from onUnbind() will cause the system to call
		// onRebind() the next time a client binds to this service.
		return true;
	}


	/**
	 * These setters pass through to the current map and do nothing once onDestroy has cleared it.
	 */
	@Override
	public void setItemState(
		String fromUri, CacheItem.CacheItemState state
	)
	{
		if (currentMap != null)
			currentMap.setState(fromUri, state);
	}

	@Override
	public void setItemComplete(
		String fromUri, boolean complete
	)
	{
		if (currentMap != null)
			currentMap.setDownloaded(fromUri, complete);
	}

	@Override
	public void setProgressState(
		String fromUri, int progress,
		CacheItem.CacheItemState state
	)
	{
		if (currentMap != null)
			currentMap.setProgressState(fromUri, progress, state);
	}

	@Override
	public void setProgress(
		String fromUri, int progress
	)
	{
		if (currentMap != null)
			currentMap.setProgress(fromUri, progress);
	}

	/**
	 * Returns "" when there is no map, for example after onDestroy.
	 */
	@Override
	public String getCachePath()
	{
		if (currentMap != null)
			return currentMap.getDirectory();
		return "";
	}

	//  Load another cache file to merge it into the current one and delete it
	public void requestMergeCache(String filename)
	{
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences(
					"AudioCacheService", MODE_PRIVATE
				);
				if (prefs != null)
					notFound = prefs.getBoolean("notfound_" + filename, false);
			}
			if (!notFound && !filename.equals(currentCacheName)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.ElriBex.Seventeen.extra.FILENAME", filename);
				loadIntent.putExtra("com.ElriBex.Seventeen.extra.MERGE_AND_DELETE", true);
				startService(loadIntent);
			}
		}
	}

	/**
	 * Selecting the current name again does nothing. With no cache selected yet, the new cache is
	 * merged with the items already held. Otherwise the old map is registered and saved under its
	 * own name, then the new cache is selected without merging. For example, switching from "a" to
	 * "b" saves "a" and loads "b" unless "b" is registered.
	 */
	@Override
	public void setCurrentCache(final String filename)
	{
		if (filename.length() > 0) {
			if (currentMap != null) {
				if (filename.equals(currentCacheName))
					return;
				//  Select the new cache by merging in the old
				if (currentCacheName == null || currentCacheName.length() <= 0) {
					selectCache(filename, true);
					return;
				}
				AudioCacheService.registerMap(currentCacheName, currentMap);
				saveCurrent(currentCacheName);
			}
			selectCache(filename, false);
		}
	}

	public boolean containsItem(String fromUri)
	{
		if (currentMap != null)
			return currentMap.contains(fromUri);
		return false;
	}

	@Override
	public boolean isCached(String fromUri)
	{
		if (currentMap != null)
			return currentMap.isCached(fromUri);
		return false;
	}

	@Override
	public CacheItem getItem(String fromUri)
	{
		if (currentMap != null)
			return currentMap.getItem(fromUri);
		// Returns CacheItem.empty() rather than null when there is no map.
		return CacheItem.empty();
	}

	@Override
	public String getFilePath(String fromUri)
	{
		if (currentMap != null)
			return currentMap.getPath(fromUri);
		return "";
	}

	@Override
	public String getItemPath(String fromUri)
	{
		if (currentMap != null)
			return currentMap.getItemPath(fromUri);
		return "";
	}

	@Override
	public boolean requestDownload(String fromUri)
	{
		return downloadFile(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, when a cached file exists on disk, or when a
	 * download starts. Returns false for an empty URI, for no map, or for no connectivity. A
	 * cached entry whose file is missing is downloaded again.
	 */
	@Override
	public boolean downloadFile(
		final String fromUri, boolean overwrite, boolean autoplay,
		PendingIntent pendingIntent
	)
	{
		if (isPending(fromUri))
			return true;
		if (currentMap != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite && currentMap.isCached(fromUri)) {
				String path = currentMap.getPath(fromUri);
				if (new File(path).exists()) {
					currentMap.setState(fromUri, CacheItem.CacheItemState.READY);
					broadcastAlreadyInCache(fromUri, path);
					return true;
				}
			}
			if (ConnectivityChecker.isAvailable()) {
				// Shown only for a download that starts: its broadcasts end it in finishDownload.
				showForegroundNotification(getNotificationBuilder()
					.setContentText("")
					.build());
				// QUEUED until the downloader's DOWNLOADING broadcast moves the item on. The path
				// is stored before the downloader starts so TO_PATH can be read back from the map.
				currentMap.setState(fromUri, CacheItem.CacheItemState.QUEUED);
				//  Make sure the path for the cache exists
				new File(currentMap.getDirectory()).mkdirs();
				//  Generate a path for the item in the audio cache
				String path = currentMap.generatePath(fromUri);
				//  Add the value to the URI-to-local-file map
				currentMap.putPath(fromUri, path);
				Intent service = new Intent(this, FileDownloader.class);
				service.putExtra("com.ElriBex.Seventeen.extra.FROM_URI", fromUri);
				service.putExtra(
					"com.ElriBex.Seventeen.extra.TO_PATH", currentMap.getPath(fromUri)
				);
				// Asks for audio and lists text/html as unacceptable, so the downloader receives
				// both rules with the request.
				service.putExtra("com.ElriBex.Seventeen.extra.ACCEPT_HEADER", "audio/*");
				service.putExtra("com.ElriBex.Seventeen.extra.AUTOPLAY", autoplay);
				// The receiver compares this name with currentCacheName when the result arrives,
				// so a result for an earlier cache goes through sendSetDownloaded.
				service.putExtra(
					"com.ElriBex.Seventeen.extra.AUDIO_CACHE_FILENAME", currentCacheName
				);
				service.putExtra("com.ElriBex.Seventeen.extra.TIMESTAMP", System.currentTimeMillis());
				if (pendingIntent != null)
					service.putExtra("com.ElriBex.Seventeen.extra.AUTOPLAY_INTENT", pendingIntent);
				service.putExtra("com.ElriBex.Seventeen.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				service.putStringArrayListExtra(
					"com.ElriBex.Seventeen.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes
				);
				startService(service);
				addPending(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
	 * sets the state and settles the foreground count.
	 */
	@Override
	public void cancelDownload(final String fromUri)
	{
		if (currentMap != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheItemState state = currentMap.getState(fromUri);
			if (state == CacheItem.CacheItemState.QUEUED ||
					state == CacheItem.CacheItemState.DOWNLOADING
			) {
				Intent service = new Intent("com.ElriBex.Seventeen.FileDownloader.action.CANCEL", null,
								getApplicationContext(), FileDownloader.class);
				service.putExtra("com.ElriBex.Seventeen.extra.FROM_URI", fromUri);
				service.putExtra("com.ElriBex.Seventeen.extra.TIMESTAMP", System.currentTimeMillis());
				service.putExtra(
					"com.ElriBex.Seventeen.extra.AUDIO_CACHE_FILENAME", currentCacheName
				);
				startService(service);
			}
		}
	}

	/**
	 * Returns true whenever the item is cached, even when its path is empty or a later
	 * asynchronous delete fails. A file already gone from disk is reset at once; otherwise the
	 * delete task resets it and broadcasts the result.
	 */
	@Override
	public boolean deleteCachedFile(final String file)
	{
		if (currentMap != null) {
			if (file != null && file.length() > 0) {
				if (currentMap.isCached(file)) {
					final String path = currentMap.getPath(file);
					if (path != null && path.length() > 0) {
						if (new File(path).exists()) {
							FileDeleteTask task =
								new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
									@Override
									public void onResult(boolean deleted)
									{
										if (deleted) {
											currentMap.setDownloaded(file, false);
											currentMap.setState(file, CacheItem.CacheItemState.READY);
											broadcastDeleted(file, path);
										}
										else
											broadcastErrorMessage(
												file, getString(R.string.unable_to_delete_file, path)
											);
									}
								});
							task.execute(path);
						}
						else {
							currentMap.setDownloaded(file, false);
							currentMap.setState(file, CacheItem.CacheItemState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

}
