/*
 * Plays one video full screen, with optional subtitles taken from a JSON file named after the
 * video. onCreate reads the URL and builds the subtitles URL from it. If it gets one, playback
 * waits for the subtitle request: success starts it with the file, failure starts it without.
 * Otherwise playback starts at once. startVideoPlayback plays a bundled asset that has the same
 * name as the URL's last path segment, and streams the URL when there is none. On destroy, the
 * watched percentage is broadcast inside the app together with the video URL.
 */
package com.brarobex.mobat;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brarobex.android.video.BufferedVideoView;
import com.brarobex.mobat.media.MediaBaseActivity;
import com.brarobex.mobat.media.StreamTask;
import com.brarobex.mobat.media.SubtitleHelper;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Locale;

public class FullscreenVideoActivity extends MediaBaseActivity {
	
	/**
	 * Action of the local broadcast sent from onDestroy, carrying ARG_PERCENTS and ARG_VIDEO_URL
	 * as extras.
	 */
	public static final String INTENT_ATION_MEDIA_CLOSED = "com.brarobex.mobat.FullscreenVideoActivity.ACTION_MEDIA_CLOSED";
	
	public static final String ARG_VIDEO_URL = "video_url";	
	public static final String ARG_PERCENTS  = "watched_media_percents";
	public static final String ARG_SUBTITLES_URL  = "subtitles_url";
	
	private ViewGroup mVideoContainer;
	private TextView textSubtitles; 
	
	
	private BufferedVideoView mBufferedVideoView;
	private String videoUrl;
	/**
	 * Bound to the thread that creates the activity, so runnables posted from player callbacks
	 * update the views on that thread.
	 */
	private Handler handler = new Handler();
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreen_video);
		if(getActionBar()!=null)
			getActionBar().hide();
		mVideoContainer = (ViewGroup) findViewById(R.id.videoContainer);
		textSubtitles = (TextView) findViewById(R.id.textSubtitles);
		Intent intent = getIntent();
		videoUrl = intent.getStringExtra(ARG_VIDEO_URL);
		
		// Null when the URL has no dot after its first character; then no subtitle request is made
		// and the video starts directly.
		String subtitlesUrl = getSubtitlesUrl(videoUrl);
		if(subtitlesUrl!=null){
			SubtitleHelper subtitleHelper = new SubtitleHelper(getApplicationContext());
			subtitleHelper.requestSubtitlesFile(subtitlesUrl, subtitlesListener);
		}
		
		else startVideoPlayback(videoUrl);
		
	}

	private String getSubtitlesUrl(String videoUrl) {
		String langCode = Locale.getDefault().getLanguage();
		int index = videoUrl.lastIndexOf(".");
		
		String subtitlesUrl = null;
		if(index>0){
			String url = videoUrl.substring(0, index);
			subtitlesUrl = url + "_" + langCode + ".json";
			
			
		}
		return subtitlesUrl;
	}

	private void startVideoPlayback(String videoUrl){
		startVideoPlayback(videoUrl, null);
		
	}
	
	private void startVideoPlayback(String videoUrl, String subtitlesFile){
		
		/* Play the video from the assets if a file with the same name exists there,
		 * otherwise stream it from the url. */
		
				
		Uri uri = Uri.parse(videoUrl);
		
		
		
		// The last path segment doubles as the asset name, e.g. ".../videos/intro.mp4" looks up
		// "intro.mp4" in the assets.
		String filename = uri.getLastPathSegment();
 		
		
		// Listeners and subtitles are attached only when the view is first built; a later call
		// reuses the view and only stops the current video and clears its buffered cache before
		// loading the new source.
		if(mBufferedVideoView==null){
			mBufferedVideoView = getBufferedVideoView(FullscreenVideoActivity.this, mVideoContainer, true, true);
			
			
			mBufferedVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					//when the video-completion occurs we clear the 
					//subtitles
					textSubtitles.setText("");
				}
				
			});

			if(subtitlesFile!=null)
				mBufferedVideoView.setSubtitles(subtitlesFile);
			
			mBufferedVideoView.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener(){

				@Override
				public void onTimedText(final MediaPlayer mp, final TimedText text) {
					System.out.println("onTimedText complete;");
					 // The TextView is changed through the handler rather than directly in the
					 // callback; a null text clears the line.
					 handler.post(new Runnable() { 
				            @Override 
				            public void run() { 
				            	textSubtitles.setText(text!=null?text.getText():"");
				           }
					 });
				}
				
			});
			
			
		} else {
			mBufferedVideoView.stopPlayback(); //stop the previous video and clear its cache as well
			mBufferedVideoView.clearBufferedCache();
		}
		AssetFileDescriptor afd = null;
		// openFd throws when no asset of that name exists, which leaves afd null and sends
		// playback to streaming.
		if(!TextUtils.isEmpty(filename)) {
			try {
				afd = getAssets().openFd(filename);
				System.out.println("AssetFileDescriptor ok");
			} catch (IOException e) {
				e.printStackTrace();
			}
		} if(afd!=null){
			try {
				FileDescriptor fd = afd.getFileDescriptor();
				// The length and start offset mark out the asset's bytes within the file the
				// descriptor points to, so the view plays only that region.
				mBufferedVideoView.setVideoFileDescriptor(fd, afd.getLength(), afd.getStartOffset());
				requestStart(mBufferedVideoView);
				System.out.println("File exists on Assets. Start playing. Length: " + afd.getLength());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("Start STREAMING");

			//If no file was found in the assets, try to stream the video
			new StreamTask(mBufferedVideoView, videoUrl, new StreamTask.StreamTaskListener(){

				@Override
				public void onStreamSet() {
					requestStart(mBufferedVideoView);
				}

				@Override
				public void onFailed() {
					Toast.makeText(getApplicationContext(), R.string.connection_failed, Toast.LENGTH_SHORT).show();
				}
			}).execute();
		}
	}
	
	/**
	 * Both callbacks end in startVideoPlayback, so the video plays whatever the outcome of the
	 * subtitle request.
	 */
	private SubtitleHelper.SubtitleListener subtitlesListener = new SubtitleHelper.SubtitleListener() {
		
		@Override
		public void onSubtitlesLoaded(String subtitleFilePath) {
			
			//start the video playback passing the subtitles
			startVideoPlayback(videoUrl, subtitleFilePath);
		}

		@Override
		public void onFailed() {
			//try with no subtitles
			startVideoPlayback(videoUrl);
		}
		
	};
	
	@Override
	public void audioBecameNoisy() {
		// Pauses rather than stops, so the position is kept and playback can go on from the same
		// point.
		if(mBufferedVideoView!=null)
			mBufferedVideoView.pause();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		Log.i(TAG, "Detail fragment, configuration changed: "+newConfig);
		
		if(mBufferedVideoView!=null){
			// The position is read and sought back, and playback is restarted only if it was
			// running, so the video resumes where it was after the change.
			int pos = mBufferedVideoView.getCurrentPosition();
			boolean isPlaying = mBufferedVideoView.isPlaying();
			Log.i(TAG, "Current media position: "+pos);
			mBufferedVideoView.seekTo(pos);
			if(isPlaying){
				mBufferedVideoView.start();
			}
		}
			
		
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if(mBufferedVideoView==null)
			return;
		// Focus-loss constants, including transient and duck losses, are negative, so any loss
		// pauses and a full gain restarts playback.
		if(focusChange==AudioManager.AUDIOFOCUS_GAIN)
			mBufferedVideoView.start();
		else if(focusChange<0)
			mBufferedVideoView.pause();
	}
	
	@Override
	public void onDestroy() {
	   
		// Zero is reported when the view was never built, e.g. when the activity closes while the
		// subtitle request is still pending.
		double percents = mBufferedVideoView != null ? mBufferedVideoView.getWatchedPercents() : 0;
		sendPercentsBroadcast(percents);
		super.onDestroy();
	}

	private void sendPercentsBroadcast(double percents) {
		// LocalBroadcastManager delivers the intent only to receivers in this app's process, such
		// as the one in MainActivity.
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
		Intent intent = new Intent(INTENT_ATION_MEDIA_CLOSED);
		intent.putExtra(ARG_PERCENTS, percents);
		intent.putExtra(ARG_VIDEO_URL, videoUrl);
		bm.sendBroadcast(intent);
	}
  
	
}
