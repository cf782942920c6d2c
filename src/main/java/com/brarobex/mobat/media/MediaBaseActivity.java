package com.brarobex.mobat.media;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ProgressBar;

import com.brarobex.android.video.BufferedVideoView;
import com.brarobex.android.video.CustomMediaController;
import com.brarobex.android.video.OnBufferListener;

/**
 * Abstract class to be extended and used on other activities for Media content
 * 
 */
public abstract class MediaBaseActivity extends Activity implements
		OnAudioFocusChangeListener {
	public static final String TAG = MediaBaseActivity.class.getSimpleName();

	/**
	 * Holds only the controller from the latest getBufferedVideoView call; show and hide act on
	 * that one.
	 */
	private CustomMediaController mediaController;

	/**
	 * BroadcastReceiver to receive AUDIO_BECOMING_NOISY signals
	 */
	private BroadcastReceiver mNoisyBroadcastReceiver = new BroadcastReceiver() {

		// The filter in onCreate admits only this action, but the check keeps other intents from
		// triggering the callback.
		@Override
		public void onReceive(Context context, Intent intent) {

			// audio output is about to become noisy, e.g. headphones were unplugged
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// Subclasses decide how to react, typically by pausing, since sound would
				// otherwise switch to the speaker.
				audioBecameNoisy();
			}

		}
	};

	/**
	 * Registers the receiver for AUDIO_BECOMING_NOISY signals.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG,"Register broadcast receiver ACTION_AUDIO_BECOMING_NOISY");

		registerReceiver(mNoisyBroadcastReceiver,new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
	}

	/**
	 * Unregisters the receiver and abandons audio focus.
	 */
	@Override
	public void onDestroy() {
		// The receiver registered in onCreate must be unregistered here, or the activity leaks it.
		// Focus taken through requestAudioFocus is released as well.
		super.onDestroy();
		Log.i(TAG,"Unregister broadcast receiver ACTION_AUDIO_BECOMING_NOISY");
		unregisterReceiver(mNoisyBroadcastReceiver);
		abandonAudioFocus();
	}

	/**
	 * Method to be implemented by Activities extending MediaBaseActivity.
	 * Receives a signal that the device's audio path has changed (e.g. headphones are unplugged)
	 */
	public abstract void audioBecameNoisy();

	/**
	 * Instantiates the {@linkplain BufferedVideoView} and adds listeners.
	 * 
	 * @param context
	 * @param videoContainer
	 * @param isExternalEndpoint
	 * @param isVideo
	 * @return the created BufferedVideoView
	 */
	public BufferedVideoView getBufferedVideoView(final Context context, ViewGroup videoContainer,boolean isExternalEndpoint,boolean isVideo) {
		// Concrete subclasses must also implement onAudioFocusChange, because this class declares
		// the listener interface without implementing it.
		final BufferedVideoView bufVid = new BufferedVideoView(context);
		final ProgressBar pb = new ProgressBar(context);
		// pb default value
		pb.setVisibility(View.GONE);

		bufVid.setOnBufferListener(new OnBufferListener() {

			@Override
			public void onBufferStatusChanged(int bufferstatus) {
				System.out.println("Buffer status: " + bufferstatus);
				// buffering, show the progress bar
				if (bufferstatus == OnBufferListener.BUFFER_STARTED) {
					pb.setVisibility(View.VISIBLE);
				} else {
					pb.setVisibility(View.GONE);
				}
			}
		});
		// The progress bar is kept as the view's tag so callers can reach it later.
		bufVid.setTag(pb);

		mediaController = new CustomMediaController(context,isVideo);

		mediaController.setAnchorView(videoContainer);

		bufVid.setMediaController(mediaController,bufVid);

		// With a null container neither view is attached, and the caller must add them itself.
		if (videoContainer != null) {
			LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			// Index 0 puts the video beneath anything already in the container, and the progress
			// bar added next is drawn on top of it.
			videoContainer.addView(bufVid, 0, lp);
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			videoContainer.addView(pb, params);
		}

		if(!isVideo){
			// Audio-only playback still needs the view, so it is made transparent and fully
			// invisible rather than removed.
			bufVid.setAudioOnly();
			bufVid.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			bufVid.setAlpha(0f);
		}else{
			mediaController.setOnFullScreenClickListener(new CustomMediaController.OnFullscreenClick() {
				@Override
				public void onClick() {
					// Fullscreen only forces landscape orientation; nothing here switches back to
					// portrait.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			});
		}
		return bufVid;

	}

	/**
	 * Shows the media controller
	 */
	public void showMediaController(){
		if(mediaController!=null){
			// The timeout is in milliseconds, so the controller stays visible for one minute.
			mediaController.show(60000);
		}
	}

	/**
	 * Hides the media controller
	 */
	public void hideMediaController(){
		if(mediaController!=null){
			mediaController.hide();
		}
	}

	private OnPreparedListener prepareListener = new OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			// Playback starts only after preparation finishes and focus is granted. If focus is
			// denied, the clip stays prepared but silent.
			if(requestAudioFocus()){
				mp.start();
			}
		}
	};

	/**
	 * Request start playing the clip represented by the instance of
	 * BufferedVideoView bv.
	 * 
	 * @param bv
	 *            Instance of BufferedVideoView
	 */
	public void requestStart(BufferedVideoView bv) {
		Log.i(TAG,"Requesting media start");
		// This does not start playback directly; prepareListener starts it once the clip is
		// prepared.
		bv.setOnPreparedListener(prepareListener);
	}

	/**
	 * Request start playing the clip represented by the instance of
	 * BufferedVideoView bv, on position.
	 * 
	 * @param bv
	 *            Instance of BufferedVideoView
	 * @param position
	 */
	public void requestStart(BufferedVideoView bv, int position) {
		Log.i(TAG,"Requesting media start on position");
		// Seeking comes before start, so playback begins at the given position rather than the
		// current one.
		bv.seekTo(position);
		if(requestAudioFocus()){
			bv.start();
		}
	}

	/**
	 * Request exclusive audio focus
	 * 
	 * @return true if successful
	 */
	public boolean requestAudioFocus(){
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Passing this activity registers it for focus-change callbacks until abandonAudioFocus is
		// called.
		int result = audioManager.requestAudioFocus(this,AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/**
	 * Abandon audio focus
	 */
	public void abandonAudioFocus(){
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.abandonAudioFocus(this);
	}
}
