package com.brarobex.android.video;

/**
 * This listener is passed to the view {@link BufferedVideoView} and is notified when the buffering
 * status changes to BUFFER_STARTED, BUFFER_COMPLETED or BUFFER_FAILED.
 */
public interface OnBufferListener {

	public static final int BUFFER_STARTED   = 3;
	public static final int BUFFER_COMPLETED = 4;
	public static final int BUFFER_FAILED    = 5;
	
	/**
	 * Receives one of the BUFFER_* constants declared above as the status.
	 */
	void onBufferStatusChanged(int status);
}
