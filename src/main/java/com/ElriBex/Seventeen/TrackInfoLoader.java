/*
 * Turns a title or release id into an encoded query on a base URL, fetches it on an AsyncTask
 * thread and hands the parsed answer to a listener in onPostExecute. A 404 and a failed connection
 * both end in a null result; only the track lookup tells them apart, through onStatus.
 */
package com.ElriBex.Seventeen;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * Asks the track-info web service about a track by its title, and about a release by its id. The
 * service answers in Java properties form, or 404 when it knows nothing. The lookups run off the
 * main thread and report on it.
 */
class TrackInfoLoader
{
	interface Listener
	{
		void onTrackInfo(TrackInfo trackInfo);

		//  -3: the service doesn't know the track; -1: the service can't be reached
		void onStatus(String message, int code);
	}

	private final String baseUrl;

	TrackInfoLoader(Context context)
	{
		// Read once, so a changed setting only reaches loaders made after the change.
		baseUrl = getBaseUrl(context);
	}

	//  The "track_info_url" setting, by default the string resource of that name
	static String getBaseUrl(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getString("track_info_url", context.getString(R.string.track_info_url));
	}

	//  The service's answer, or null when it knows nothing
	private Properties fetch(String query) throws IOException
	{
		// The query is appended as is, so baseUrl must end where a path can follow, as with a
		// trailing slash.
		HttpURLConnection connection = (HttpURLConnection)new URL(baseUrl + query).openConnection();
		try {
			if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
				return null;
			Properties answer = new Properties();
			// For any other error status getInputStream throws IOException, which the lookups
			// treat as a failure. Properties parses lines such as "release=r1", and "release="
			// gives an empty value.
			answer.load(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			return answer;
		}
		finally {
			connection.disconnect();
		}
	}

	void loadTrackInfo(String title, Listener listener)
	{
		new TrackLookup(listener).execute(title);
	}

	void loadReleaseInfo(String releaseId, ReleaseInfoListener listener)
	{
		new ReleaseLookup(listener).execute(releaseId);
	}

	private final class TrackLookup extends AsyncTask<String, Void, TrackInfo>
	{
		private final Listener listener;
		private String message;
		private int code;

		TrackLookup(Listener listener)
		{
			this.listener = listener;
		}

		@Override
		protected TrackInfo doInBackground(String... title)
		{
			try {
				// URLEncoder turns a space into "+", so "Good Day" is sent as title=Good+Day.
				Properties track = fetch("track?title=" + URLEncoder.encode(title[0], "UTF-8"));
				if (track != null)
					return new TrackInfo(title[0], track.getProperty("release", ""));
				message = "Unknown track: " + title[0];
				code = -3;
			}
			catch (IOException exc) {
				message = exc.toString();
				code = -1;
			}
			return null;
		}

		@Override
		protected void onPostExecute(TrackInfo trackInfo)
		{
			// message and code are set in doInBackground, and AsyncTask makes them visible here;
			// onStatus always comes first, then onTrackInfo gets null.
			if (message != null)
				listener.onStatus(message, code);
			listener.onTrackInfo(trackInfo);
		}
	}

	private final class ReleaseLookup extends AsyncTask<String, Void, ReleaseInfo>
	{
		private final ReleaseInfoListener listener;

		ReleaseLookup(ReleaseInfoListener listener)
		{
			this.listener = listener;
		}

		@Override
		protected ReleaseInfo doInBackground(String... releaseId)
		{
			try {
				Properties release = fetch("release?id=" + URLEncoder.encode(releaseId[0], "UTF-8"));
				if (release != null)
					return new ReleaseInfo(release.getProperty("artist", ""),
						release.getProperty("album", ""), release.getProperty("year", ""));
			}
			catch (IOException exc) {
				// A failure gives the listener the same null as a 404.
				exc.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ReleaseInfo releaseInfo)
		{
			listener.onReleaseInfo(releaseInfo);
		}
	}
}
