/*
 * Keeps URI-to-item entries in access order and, once over capacity, drops the least recently used
 * one and deletes its file. Changes to the entries happen under the map's own lock, while
 * listeners are called after the lock is released. Getters fall back to an empty item, so an
 * unknown URI reads as READY, not downloaded and with an empty path. write and read share one
 * layout: a count, then the entries.
 */
package com.ElriBex.Seventeen;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: URI to CacheItem, least recently used first out once it holds more than its
 * capacity. Evicting an item whose file exists deletes the file and tells deleteListener; every
 * state change goes to statusListener. The file form, written by the saver and the updater and
 * read by the loader, is the item count, then each item's URI, path and downloaded flag, least
 * recently used first.
 */
class AudioCacheMap
{
	interface DeleteListener
	{
		void onDeleted(String fromUri, String toPath, boolean deleted);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	volatile DeleteListener deleteListener;
	volatile AudioCacheApi.StatusListener statusListener;
	private final int capacity;
	/**
	 * The third argument, true, selects access order: get and put move an entry to the end. The
	 * eldest entry is therefore the least recently used, and even getItem counts as a use.
	 */
	private final LinkedHashMap<String,CacheItem> items =
		new LinkedHashMap<String,CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest)
			{
				// Runs after each put. With capacity 2, putting a third URI makes the size 3, so
				// the eldest entry is evicted and removed and the size is back to 2. EMPTY, with
				// capacity 0, drops every entry as soon as it is put.
				if (size() <= capacity)
					return false;
				evict(eldest.getKey(), eldest.getValue().path);
				return true;
			}
		};

	AudioCacheMap(int capacity, DeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	private void evict(String fromUri, String path)
	{
		File file = new File(path);
		// An empty path means no file was ever assigned to the item. In that case nothing is
		// deleted and the listener hears nothing.
		if (path.length() > 0 && file.exists()) {
			boolean deleted = file.delete();
			if (deleteListener != null)
				deleteListener.onDeleted(fromUri, path, deleted);
		}
	}

	private void changed(String fromUri, CacheItem item)
	{
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(fromUri, item.state);
	}

	//  The item for a URI, added when the map doesn't hold it yet
	private CacheItem item(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	synchronized boolean contains(String fromUri)
	{
		return items.containsKey(fromUri);
	}

	synchronized CacheItem getItem(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		// A miss returns a new empty item and does not add the URI, so changing the returned item
		// never changes the map.
		return item != null ? item : CacheItem.empty();
	}

	CacheItem.CacheItemState getState(String fromUri)
	{
		return getItem(fromUri).state;
	}

	boolean isCached(String fromUri)
	{
		return getItem(fromUri).downloaded;
	}

	String getPath(String fromUri)
	{
		return getItem(fromUri).path;
	}

	String getItemPath(String fromUri)
	{
		CacheItem item = getItem(fromUri);
		// The path counts only once the file is downloaded; a path reserved for a download still
		// in progress reads as empty.
		return item.downloaded ? item.path : "";
	}

	synchronized void putPath(String fromUri, String path)
	{
		item(fromUri).path = path;
	}

	void setState(String fromUri, CacheItem.CacheItemState state)
	{
		setProgressState(fromUri, getItem(fromUri).progress, state);
	}

	void setProgressState(String fromUri, int progress, CacheItem.CacheItemState state)
	{
		CacheItem item;
		synchronized (this) {
			item = item(fromUri);
			item.progress = progress;
			item.state = state;
		}
		changed(fromUri, item);
	}

	synchronized void setProgress(String fromUri, int progress)
	{
		item(fromUri).progress = progress;
	}

	void setDownloaded(String fromUri, boolean downloaded)
	{
		CacheItem item;
		synchronized (this) {
			item = item(fromUri);
			item.downloaded = downloaded;
		}
		changed(fromUri, item);
	}

	//  The folder the audio files go in, on external storage
	String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
	}

	//  A path in the folder, named after the URI, that no file and no item has yet
	synchronized String generatePath(String fromUri)
	{
		// Example: if song.mp3 and song-1.mp3 are taken, the loop tries song-1.mp3 and then
		// returns song-2.mp3. A name without a dot, or whose only dot is its first character, is
		// not split into base and extension.
		String name = Uri.parse(fromUri).getLastPathSegment();
		if (name == null || name.length() == 0)
			name = "audio";
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		// Both the disk and the paths already held by items are checked, so two downloads started
		// before either file exists get different names.
		for (int i = 1; file.exists() || isTaken(file.getAbsolutePath()); i++)
			file = new File(getDirectory(), base + "-" + i + extension);
		return file.getAbsolutePath();
	}

	private boolean isTaken(String path)
	{
		for (CacheItem item : items.values())
			if (path.equals(item.path))
				return true;
		return false;
	}

	private synchronized Map<String,CacheItem> copy()
	{
		return new LinkedHashMap<>(items);
	}

	//  Puts the other map's entries into this one
	void merge(AudioCacheMap other)
	{
		// The other map is copied under its own lock before this map is locked for putAll, so the
		// two locks are never held at once. Entries put in may evict this map's eldest items and
		// delete their files.
		Map<String,CacheItem> entries = other.copy();
		synchronized (this) {
			items.putAll(entries);
		}
	}

	void write(OutputStream stream) throws IOException
	{
		Map<String,CacheItem> entries = copy();
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
		try {
			out.writeInt(entries.size());
			for (Map.Entry<String,CacheItem> entry : entries.entrySet()) {
				out.writeUTF(entry.getKey());
				out.writeUTF(entry.getValue().path);
				// State and progress are not written; read restores only the DOWNLOADED state,
				// from this flag.
				out.writeBoolean(entry.getValue().downloaded);
			}
		}
		finally {
			out.close();
		}
	}

	synchronized void read(InputStream stream) throws IOException
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
		try {
			for (int count = in.readInt(); count > 0; count--) {
				// item() reuses an existing entry, so reading into a non-empty map lays the file
				// over it. An item that is not downloaded keeps its current state.
				CacheItem item = item(in.readUTF());
				item.path = in.readUTF();
				item.downloaded = in.readBoolean();
				if (item.downloaded)
					item.state = CacheItem.CacheItemState.DOWNLOADED;
			}
		}
		finally {
			in.close();
		}
	}
}
