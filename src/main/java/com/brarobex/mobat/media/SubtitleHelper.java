package com.brarobex.mobat.media;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.brarobex.mobat.subtitles.SrtConverter;
import com.brarobex.mobat.subtitles.SubtitleCache;
import com.brarobex.mobat.utils.IOUtils;

import java.io.IOException;

/**
 * Helper class to load subtitles
 */
public class SubtitleHelper {

	private SubtitleListener mListener;
	private Context mContext;

	/**
	 * Interface for listener to receive subtitles loading updates
	 */
	public interface SubtitleListener {

		/**
		 * Subtitles file loaded sucessfully
		 * @param filePath Path where this file was written
		 */
		void onSubtitlesLoaded(String filePath);

		/**
		 * Subtitle loading failed
		 */
		void onFailed();
	}

	/**
	 * Constructor
	 * @param context
	 */
	public SubtitleHelper(Context context) {
		mContext = context;
	}

	/**
	 * Starts loading subtitles from an url
	 * @param url Url where captions are available
	 * @param listener SubtitleListener to receive loading updates
	 */
	public void requestSubtitlesFile(String url, SubtitleListener listener) {
		// Each request replaces the listener, so a task still running reports to the most recent
		// listener.
		mListener = listener;
		new SubtitleTask().execute(url);
	}

	private class SubtitleTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			String url = params[0];
			// The cached file is named after the last segment of the URL path.
			String fileName = Uri.parse(url).getLastPathSegment();
			String filePath = null;

			// Runs on a background thread. Only IOException is caught, and it leaves filePath
			// null, which onPostExecute reports as a failure.
			try {
				String response = IOUtils.getResponse(url);
				String subtitles = SrtConverter.getSrtSubtitles(response);
				SubtitleCache cache = new SubtitleCache(mContext);
				filePath = cache.writeToFile(subtitles, fileName);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return filePath;
		}

		@Override
		protected void onPostExecute(String subtitleFile) {
			// callback to the listener
			if (mListener != null) {
				// Runs on the UI thread, so listener callbacks may update views directly.
				if (subtitleFile != null) {
					// subtitles loaded sucessfully
					mListener.onSubtitlesLoaded(subtitleFile);
				} else {
					//failed
					mListener.onFailed();
				}
			}
			super.onPostExecute(subtitleFile);
		}
	}
}
