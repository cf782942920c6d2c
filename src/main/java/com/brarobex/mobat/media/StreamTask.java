/*
 * Opens an HTTP connection to a video in the background, then on the main thread hands the stream
 * to a BufferedVideoView and reports success or failure to a listener. If a cache file for the
 * video already exists, only the bytes after it are requested and the reply must be 206; otherwise
 * the reply must be 200. Any other status, and any I/O error, gives a null descriptor, which
 * onPostExecute turns into onFailed.
 */
package com.brarobex.mobat.media;

import android.os.AsyncTask;
import android.util.Log;

import com.brarobex.android.video.BufferedVideoView;
import com.brarobex.android.video.StreamDescriptor;
import com.brarobex.android.video.VideoStorage;
import com.brarobex.mobat.gw.DoLog;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens a video URL in the background and hands the stream to a {@link BufferedVideoView}
 */
public class StreamTask extends AsyncTask<Void, Void, StreamDescriptor> {

	public static final String TAG = StreamTask.class.getSimpleName();

	private BufferedVideoView mBufferedVideoView;
	private String mUrl;
	private StreamTaskListener mListener;

	/**
	 * Interface for listener to receive the outcome of opening the stream
	 */
	public interface StreamTaskListener {

		/**
		 * The stream was handed to the view
		 */
		void onStreamSet();

		/**
		 * The stream could not be opened
		 */
		void onFailed();
	}

	public StreamTask(BufferedVideoView bufferedVideoView, String url, StreamTaskListener listener) {
		mBufferedVideoView = bufferedVideoView;
		mUrl = url;
		mListener = listener;
	}

	@Override
	protected StreamDescriptor doInBackground(Void... params) {
		try {
			File output = mBufferedVideoView.getDownloadedVideo(mUrl);
			// The cache file takes the stored video's name, inside VideoStorage's cache folder.
			// Whether it exists is all that decides a resume; for example, a 500,000-byte cache
			// sends "bytes=500000-".
			File cache = new VideoStorage(mBufferedVideoView.getContext()).getCachedVideo(output.getName());
			boolean resume = cache.exists();
			HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
			if (resume) {
				// The view writes the rest after its cache and adds the cache's length to the total.
				connection.addRequestProperty("Range", "bytes=" + cache.length() + "-");
			}
			// A 200 reply to a resume is refused as well, since the view would append that full
			// body after its cache.
			if (connection.getResponseCode() != (resume ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK)) {
				if (DoLog.LOG) Log.w(TAG, "Stream refused: " + connection.getResponseCode());
				connection.disconnect();
				return null;
			}
			// getContentLength is -1 when the server announces no length. The connection is left
			// open, because the view reads the stream from it.
			return new StreamDescriptor(connection.getInputStream(), connection.getContentLength(), output);
		} catch (IOException e) {
			if (DoLog.LOG) Log.w(TAG, "Stream failed: " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamDescriptor sd) {
		// This runs on the main thread, so the view is only touched there.
		if (sd != null) {
			mBufferedVideoView.setVideoStreamDescriptor(sd);
			mListener.onStreamSet();
		} else {
			mListener.onFailed();
		}
	}
}
