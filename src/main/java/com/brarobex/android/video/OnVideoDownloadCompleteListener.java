package com.brarobex.android.video;

/**
 * This listener is passed to the view {@link BufferedVideoView} to be notified when the video download has completed.
 */
public interface OnVideoDownloadCompleteListener{
	/**
	 * Takes no arguments, so the listener must know for itself which video finished.
	 */
	public void onDownloadCompleted();
}
