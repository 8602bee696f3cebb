/*
 * Deletes the first path given to execute on a background thread and hands File.delete's result to
 * the listener on the main thread.
 */
package com.ElriBex.Seventeen;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface DeleteResultListener
	{
		void onResult(boolean deleted);
	}

	private final DeleteResultListener listener;

	FileDeleteTask(DeleteResultListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only paths[0] is used; any further paths are ignored.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		listener.onResult(deleted);
	}
}
