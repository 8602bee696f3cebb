/*
 * Handles download requests one at a time on the IntentService worker. It checks for a cancel,
 * refuses an existing file unless OVERWRITE is set, then streams the URI into TO_PATH. Along the
 * way it broadcasts DOWNLOADING and PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every broadcast
 * echoes FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME so a listener can match it to its item.
 * onStartCommand records cancels in cancelTimes, so they also reach requests that are still
 * queued.
 */
package com.ElriBex.Seventeen;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI a request into a file over HTTP, reporting its progress by local broadcasts.
 * A CANCEL for a URI stops each download of it requested up to the cancel's time, running or
 * queued.
 */
public class FileDownloader extends IntentService
{
	//  The time of the last CANCEL of each URI
	private final Map<String,Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * CANCEL is taken here, on the main thread, because a download runs on the worker thread and
	 * a queued CANCEL would be seen only after it ended.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A CANCEL without a TIMESTAMP takes the current time. A later CANCEL for the same URI
		// replaces the earlier time.
		if (intent != null && "com.ElriBex.Seventeen.FileDownloader.action.CANCEL".equals(intent.getAction()))
			cancelTimes.put(
				intent.getStringExtra("com.ElriBex.Seventeen.extra.FROM_URI"),
				intent.getLongExtra("com.ElriBex.Seventeen.extra.TIMESTAMP", System.currentTimeMillis())
			);
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String fromUri, Intent request)
	{
		Long cancelTime = cancelTimes.get(fromUri);
		// A request without a TIMESTAMP counts as 0, so any recorded cancel for its URI stops it.
		// With a cancel at 1000, a request stamped 1000 is cancelled and one stamped 1001 goes
		// ahead.
		return cancelTime != null &&
			request.getLongExtra("com.ElriBex.Seventeen.extra.TIMESTAMP", 0L) <= cancelTime;
	}

	private Intent broadcast(String action, Intent request)
	{
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"})
			broadcast.putExtra("com.ElriBex.Seventeen.extra." + extra,
				request.getStringExtra("com.ElriBex.Seventeen.extra." + extra));
		return broadcast;
	}

	private void send(Intent broadcast)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void sendError(Intent request, String message)
	{
		send(broadcast("com.ElriBex.Seventeen.FileDownloader.broadcast.ERROR", request)
			.putExtra("com.ElriBex.Seventeen.extra.ERROR_MESSAGE", message));
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		// The CANCEL request is handled in onStartCommand
		if ("com.ElriBex.Seventeen.FileDownloader.action.CANCEL".equals(request.getAction()))
			return;
		String fromUri = request.getStringExtra("com.ElriBex.Seventeen.extra.FROM_URI");
		File file = new File(request.getStringExtra("com.ElriBex.Seventeen.extra.TO_PATH"));
		if (isCancelled(fromUri, request)) {
			send(broadcast("com.ElriBex.Seventeen.FileDownloader.broadcast.CANCELLED", request));
			return;
		}
		// Checked before any network use, so an existing file is left untouched unless OVERWRITE
		// is set.
		if (file.exists() && !request.getBooleanExtra("com.ElriBex.Seventeen.extra.OVERWRITE", false)) {
			sendError(request, "File exists: " + file);
			return;
		}
		send(broadcast("com.ElriBex.Seventeen.FileDownloader.broadcast.DOWNLOADING", request));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept",
				request.getStringExtra("com.ElriBex.Seventeen.extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			// Any code from 400 up ends the request with an ERROR naming the code and message;
			// lower codes go on to the type check.
			if (code >= 400) {
				sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			// Parameters after the semicolon are dropped, so "text/html; charset=utf-8" compares
			// as text/html. A missing type becomes the text "null".
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(
				"com.ElriBex.Seventeen.extra.UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(type)) {
				sendError(request, "Unacceptable content type: " + type);
				return;
			}
			// getContentLength gives -1 when the length is unknown; bytes == total then never
			// holds, and only the 250 ms rule sends progress.
			long total = connection.getContentLength();
			long bytes = 0;
			long reported = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) > 0; ) {
					if (isCancelled(fromUri, request))
						break;
					out.write(buffer, 0, count);
					bytes += count;
					// Progress is reported at most four times a second, and at the end
					long now = System.currentTimeMillis();
					// reported starts at 0, so the first chunk always sends progress. After that,
					// a chunk that comes within 250 ms of the last report is skipped unless it
					// completes the known length.
					if (now - reported >= 250 || bytes == total) {
						reported = now;
						send(broadcast("com.ElriBex.Seventeen.FileDownloader.broadcast.PROGRESS", request)
							.putExtra("com.ElriBex.Seventeen.extra.PROGRESS_BYTES", bytes)
							.putExtra("com.ElriBex.Seventeen.extra.TOTAL_BYTES", total));
					}
				}
			}
			finally {
				out.close();
				in.close();
			}
			// Checked again after the streams are closed, so a cancel that arrived during or just
			// after the last chunk still deletes the file.
			if (isCancelled(fromUri, request)) {
				file.delete();
				send(broadcast("com.ElriBex.Seventeen.FileDownloader.broadcast.CANCELLED", request));
				return;
			}
			PendingIntent autoplayIntent =
				request.getParcelableExtra("com.ElriBex.Seventeen.extra.AUTOPLAY_INTENT");
			send(broadcast("com.ElriBex.Seventeen.FileDownloader.broadcast.DOWNLOADED", request)
				.putExtra("com.ElriBex.Seventeen.extra.AUTOPLAY",
					request.getBooleanExtra("com.ElriBex.Seventeen.extra.AUTOPLAY", false))
				.putExtra("com.ElriBex.Seventeen.extra.AUTOPLAY_INTENT", autoplayIntent));
		}
		catch (IOException exc) {
			// Any I/O failure, including a malformed URL, deletes the file at TO_PATH before
			// reporting the exception's text.
			file.delete();
			sendError(request, exc.toString());
		}
		finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
