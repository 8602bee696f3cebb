/*
 * Holds a playlist as plain fields and moves it to and from an app-private file. PlaylistFile
 * writes one with writePlaylist and reads one in two calls: readHeader takes the file name and
 * timestamp, then readPlaylist reopens that file and rebuilds every field. A read moves readState
 * from OPENING to READING, and a write goes through WRITING; either ends at FINISHED or FAILED.
 * PlaylistExpander grows the track arrays, and build turns it back into a plain Playlist.
 */
package com.ElriBex.Seventeen;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * A playlist: its details and four parallel track arrays, the file, title, description and type
 * of each track.
 */
class Playlist
{
	String id;
	String name;
	String title;
	String author;
	String description;
	String coverImage;
	String[] files;
	String[] titles;
	String[] descriptions;
	String[] trackTypes;

	Playlist(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	/**
	 * A playlist in an app-private file: the time it was written, then the details and the track
	 * arrays. Each string is written after a flag that tells whether it is null, and each array
	 * after its length, -1 for null, so a playlist reads back exactly as it was written. CANCEL
	 * sets readState from the main thread; a read or write that then finds it CANCELLED stops.
	 */
	static final class PlaylistFile
	{
		enum ReadState { IDLE, OPENING, READING, WRITING, FINISHED, FAILED, CANCELLED }

		/**
		 * volatile so that a cancel set on the main thread is seen by the reading or writing
		 * thread at its next string.
		 */
		volatile ReadState readState = ReadState.IDLE;
		long timestamp;
		private Playlist playlist;
		private String filename;

		/**
		 * Leaves playlist null, so an instance made this way is only for reading; writePlaylist
		 * would throw NullPointerException.
		 */
		PlaylistFile() {}

		PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		//  Reads the time the file was written; the file is opened again for the rest
		void readHeader(Context context, String name) throws IOException
		{
			filename = name;
			advance(ReadState.OPENING);
			DataInputStream in = null;
			try {
				in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
				timestamp = in.readLong();
				advance(ReadState.READING);
			}
			catch (IOException exc) {
				advance(ReadState.FAILED);
				throw exc;
			}
			finally {
				if (in != null)
					in.close();
			}
		}

		/**
		 * Needs filename from readHeader or writePlaylist; it opens the file anew and skips the
		 * timestamp already read.
		 */
		Playlist readPlaylist(Context context) throws IOException
		{
			advance(ReadState.READING);
			DataInputStream in = null;
			try {
				in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
				in.readLong();
				// Fields come back in writePlaylist's exact order; arguments run left to right, so
				// id is read before name.
				Playlist read = new Playlist(readString(in), readString(in));
				read.title = readString(in);
				read.author = readString(in);
				read.description = readString(in);
				read.coverImage = readString(in);
				read.files = readArray(in);
				read.titles = readArray(in);
				read.descriptions = readArray(in);
				read.trackTypes = readArray(in);
				advance(ReadState.FINISHED);
				return read;
			}
			catch (IOException exc) {
				advance(ReadState.FAILED);
				throw exc;
			}
			finally {
				if (in != null)
					in.close();
			}
		}

		void writePlaylist(Context context, String name) throws IOException
		{
			filename = name;
			advance(ReadState.WRITING);
			DataOutputStream out = null;
			try {
				out = new DataOutputStream(new BufferedOutputStream(
					context.openFileOutput(name, Context.MODE_PRIVATE)));
				// Kept in the field too, so it equals what a later readHeader of this file
				// returns.
				timestamp = System.currentTimeMillis();
				out.writeLong(timestamp);
				writeString(out, playlist.id);
				writeString(out, playlist.name);
				writeString(out, playlist.title);
				writeString(out, playlist.author);
				writeString(out, playlist.description);
				writeString(out, playlist.coverImage);
				writeArray(out, playlist.files);
				writeArray(out, playlist.titles);
				writeArray(out, playlist.descriptions);
				writeArray(out, playlist.trackTypes);
				// Flushed before FINISHED so every byte is in the file when the state says done;
				// the close in finally comes after.
				out.flush();
				advance(ReadState.FINISHED);
			}
			catch (IOException exc) {
				// After a cancel, the InterruptedIOException lands here; advance keeps CANCELLED
				// and the exception still reaches the caller.
				advance(ReadState.FAILED);
				throw exc;
			}
			finally {
				if (out != null)
					out.close();
			}
		}

		boolean isOpening() { return readState == ReadState.OPENING; }
		boolean isReading() { return readState == ReadState.READING; }
		boolean isWriting() { return readState == ReadState.WRITING; }
		boolean isFinished() { return readState == ReadState.FINISHED; }
		boolean isFailed() { return readState == ReadState.FAILED; }
		boolean isCancelled() { return readState == ReadState.CANCELLED; }

		//  A cancelled read or write stays cancelled
		private void advance(ReadState state)
		{
			if (readState != ReadState.CANCELLED)
				readState = state;
		}

		private void stopIfCancelled() throws InterruptedIOException
		{
			if (isCancelled())
				throw new InterruptedIOException("cancelled: " + filename);
		}

		private String readString(DataInputStream in) throws IOException
		{
			stopIfCancelled();
			return in.readBoolean() ? in.readUTF() : null;
		}

		/**
		 * Example: {"a", null} is read from the int 2, then true with "a", then false. Any
		 * negative length gives null, and readString checks for a cancel at each element.
		 */
		private String[] readArray(DataInputStream in) throws IOException
		{
			int length = in.readInt();
			if (length < 0)
				return null;
			String[] array = new String[length];
			for (int i = 0; i < length; i++)
				array[i] = readString(in);
			return array;
		}

		/**
		 * writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes, which ends
		 * the write as FAILED.
		 */
		private void writeString(DataOutputStream out, String value) throws IOException
		{
			stopIfCancelled();
			out.writeBoolean(value != null);
			if (value != null)
				out.writeUTF(value);
		}

		private void writeArray(DataOutputStream out, String[] array) throws IOException
		{
			out.writeInt(array == null ? -1 : array.length);
			if (array != null)
				for (String value : array)
					writeString(out, value);
		}
	}

	/**
	 * Builds a playlist with more tracks: the held arrays, null counting as empty, with the new
	 * ones appended. A cancel from another thread stops addTracks.
	 */
	static final class PlaylistExpander extends Playlist
	{
		private volatile boolean running;
		private volatile boolean finished;
		private volatile boolean cancelled;

		PlaylistExpander(String id, String name)
		{
			super(id, name);
		}

		/**
		 * Appends to what earlier calls left, so two calls of one track each give two tracks;
		 * after it returns isPending is false whether or not a cancel came.
		 */
		PlaylistExpander addTracks(
			String[] newFiles, String[] newTitles, String[] newDescriptions, String[] newTrackTypes
		)
		{
			running = true;
			files = append(files, newFiles);
			titles = append(titles, newTitles);
			descriptions = append(descriptions, newDescriptions);
			trackTypes = append(trackTypes, newTrackTypes);
			running = false;
			finished = true;
			return this;
		}

		/**
		 * The arrays are shared, not copied; a later addTracks assigns new arrays here and leaves
		 * the built playlist's untouched.
		 */
		Playlist build()
		{
			Playlist playlist = new Playlist(id, name);
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.coverImage = coverImage;
			playlist.files = files;
			playlist.titles = titles;
			playlist.descriptions = descriptions;
			playlist.trackTypes = trackTypes;
			return playlist;
		}

		void cancel() { cancelled = true; }
		boolean isCancelled() { return cancelled; }
		boolean isPending() { return !running && !finished && !cancelled; }
		boolean isRunning() { return running && !cancelled; }

		/**
		 * Example: held {"a", "b"} and added {"c"} give length 3; a and b are copied, then index 2
		 * takes added[0]. Null counts as length 0, so two nulls give an empty array.
		 */
		private String[] append(String[] held, String[] added)
		{
			int count = held == null ? 0 : held.length;
			String[] joined = new String[count + (added == null ? 0 : added.length)];
			if (held != null)
				System.arraycopy(held, 0, joined, 0, count);
			for (int i = count; i < joined.length && !cancelled; i++)
				joined[i] = added[i - count];
			return joined;
		}
	}
}
