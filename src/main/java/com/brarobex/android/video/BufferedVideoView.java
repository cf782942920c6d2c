package com.brarobex.android.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnTimedTextListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.media.MediaPlayer.TrackInfo;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The <code>BufferedVideoView</code> class allows to add a video view in your
 * activity and play a remote video. While playing a remote video, the video is
 * automatically cached to your device for future use. If download for a
 * specific seek position is not complete yet, then the seek action is omitted.
 */
public class BufferedVideoView extends SurfaceView implements
		MediaPlayerControl {

	private static final String PLAYBACK_FAILED = "Failed to play video";

	public static final int ERROR_FAILED_TO_SAVE_VIDEO = 0;

	public static final int ERROR_FAILED_TO_PLAY_LOCAL = 1;

	public static final String TAG = BufferedVideoView.class.getSimpleName();

	private BufferHandler mBufferHandler;

	private BufferThread mBufferThread;

	private int mVideoWidth;

	private int mVideoHeight;

	private int mVideoDuration;

	private int mSurfaceWidth;

	private int mSurfaceHeight;

	private OnPreparedListener mOnPreparedListener;

	private OnVideoDownloadCompleteListener mOnVideoDownloadCompleteListener;

	private int mPreBufferPrecentage = 5;

	private double watchedPercents;

	private String subtitlesFilePath;

	private OnTimedTextListener mOnTimedTextListener;
	private OnCompletionListener mOnCompletionListener;
	private OnErrorListener mOnErrorListener;
	private OnBufferListener mOnBufferListener;
	private FileDescriptor mVideoFileDescriptor;
	private long mVideoFileDescriptorStartOffest = 0;
	private long mVideoFileDescriptorLenght = 0;
	private int PLAYBACK_BUFFER = 0;
	private int PLAYBACK_LOCAL = 1;
	private int PLAYBACK_MODE = PLAYBACK_BUFFER;

	private int STATE_IDLE = 0;
	private int STATE_INIT = 1;
	private int STATE_BUFFERING = 2;
	private int STATE_PLAYING = 3;
	private int STATE_PAUSED = 4;
	private int STATE_STOPPED = 5;
	private int STATE_COMPLETED = 6;

	private int STATE = STATE_IDLE;

	private SurfaceHolder mSurfaceHolder = null;

	public MediaPlayer mMediaPlayer = null;

	private boolean mIsPrepared;

	private MediaController mMediaController = null;

	private String mVideoTag;
	private boolean mStartWhenPrepared = false;
	private int mSeekWhenPrepared;
	private boolean mIsPlaybackCompleted;

	private RandomAccessFile mVideoReadFile;

	private VideoStorage mVideoStorage;

	/**
	 * Initialize a new instance of video view with specified context.
	 * 
	 * @param context
	 *            The view's parent context
	 */
	public BufferedVideoView(Context context) {
		super(context);
		initBufferedVideoView();
	}

	/**
	 * Initialize a new instance of video view with specified context and
	 * attribute set.
	 * 
	 * @param context
	 *            The view's parent context
	 * @param attrs
	 *            The attributes associated with this view
	 */
	public BufferedVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBufferedVideoView();
	}

	/**
	 * Initialize a new instance of video view with specified context, attribute
	 * set, and style.
	 * 
	 * @param context
	 *            The view's parent context
	 * @param attrs
	 *            The attributes associated with this view
	 * @param defStyle
	 *            custom style for this view
	 */
	public BufferedVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBufferedVideoView();
	}

	public double getWatchedPercents() {
		return watchedPercents;
	}

	private void saveWatchedPercents() {
		if (mMediaPlayer != null) {
			int pos = mMediaPlayer.getCurrentPosition();
			int duration = mMediaPlayer.getDuration();
			if (duration != 0) {
				// A percentage from 0 to 100. For example, 30,000 of 120,000 ms gives 25.
				// A zero duration leaves the previous value.
				watchedPercents = (double) pos * 100 / duration;
			}
		}
	}

	/**
	 * Set subtitles which will be played alog with video in SubRip ("srt")
	 * format.
	 * 
	 * @param subtitlesFilePath
	 */
	public void setSubtitles(String subtitlesFilePath) {
		this.subtitlesFilePath = subtitlesFilePath;
	}

	/**
	 * Register a listener for ongoing subtitles
	 */
	public void setOnTimedTextListener(OnTimedTextListener listener) {
		this.mOnTimedTextListener = listener;
	}

	/**
	 * This will clear cache and release all resources. <b>Note:</b> This should
	 * be invoked before this view is no longer needed.
	 */
	public void release() {
		release(true);
	}

	/**
	 * This will release all resources and, if requested, clear the cached
	 * copy.
	 * 
	 * @param cleartoggle
	 *            indicating we should clear the cache, or not
	 */
	private void release(boolean cleartoggle) {
		// Setting the flag stops the download loop after its current chunk. The cache is deleted
		// only on request, so setVideoURL can pass false and resume the partial file.
		if (mBufferThread != null) {
			mBufferThread.mIsInterrupted = true;
			mBufferThread = null;
			if (cleartoggle) {
				clearBufferedCache();
			}
		}

		if (mVideoReadFile != null) {
			try {
				mVideoReadFile.close();
				mVideoReadFile = null;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		if (mVideoFileDescriptor != null) {
			mVideoFileDescriptor = null;
			mVideoFileDescriptorStartOffest = 0;
			mVideoFileDescriptorLenght = 0;
		}
	}

	/**
	 * Use to clear any previously cached buffered video.
	 */
	public void clearBufferedCache() {
		if (mVideoTag != null
				&& mVideoStorage.getCachedVideo(mVideoTag).exists()) {
			mVideoStorage.getCachedVideo(mVideoTag).delete();
		}
	}

	/**
	 * Marks this view as audio only.
	 */
	public void setAudioOnly() {
		mAudioOnly = true;
	}

	public boolean mAudioOnly = false;

	private void attachMediaController(View view) {
		if (mMediaPlayer != null && mMediaController != null) {
			mMediaController.setMediaPlayer(this);
			Log.i(TAG, "Attach mediaControler to anchor view: " + view);
			View anchorView = view == null ? BufferedVideoView.this : view;
			Log.i(TAG, "Attach mediaControler to anchor view: " + anchorView);
			mMediaController.setAnchorView(anchorView);
			mMediaController.setEnabled(mIsPrepared);
		}
	}

	/**
	 * Determines whether or not pausing is available in this video stream
	 * 
	 * @return <code>true</code> if pausing is supported, <code>false</code> if
	 *         pausing is not supported
	 */
	@Override
	public boolean canPause() {
		return mMediaPlayer != null && mIsPrepared;
	}

	/**
	 * Determines whether or not the stream supports seeking backward
	 * 
	 * @return <code>true</code> if video supports seeking backward,
	 *         <code>false</code> if seeking backward is not supported
	 */
	@Override
	public boolean canSeekBackward() {
		return mMediaPlayer != null && mIsPrepared;
	}

	/**
	 * Determines whether or not the stream supports seeking forward
	 * 
	 * @return <code>true</code> if video supports seeking forward,
	 *         <code>false</code> if seeking forward is not supported
	 */
	@Override
	public boolean canSeekForward() {
		return mMediaPlayer != null && mIsPrepared;
	}

	@Override
	public int getBufferPercentage() {
		return mMediaPlayer != null && mBufferThread != null ? mBufferThread
				.getBufferPercentage() : 0;
	}

	/**
	 * Gets the current position in the video stream.
	 * 
	 * @return The current position in milisecond
	 * @see {@link #getDuration()}
	 */
	@Override
	public int getCurrentPosition() {
		return mMediaPlayer != null && mIsPrepared ? mMediaPlayer
				.getCurrentPosition() : 0;
	}

	/**
	 * Return downloaded video File. Call this after the video has been
	 * completely downloaded and caught by this view.
	 * 
	 * @param fileName
	 *            the video URL
	 * @return a local copy of the video file
	 */
	public File getDownloadedVideo(String fileName) {
		return mVideoStorage.getVideo(fileName);
	}

	/**
	 * Gets the total time required to complete the video stream.
	 * 
	 * @return The total duration in milisecond
	 * @see {@link #getCurrentPosition()}
	 */
	@Override
	public int getDuration() {
		if (mMediaPlayer != null && mIsPrepared) {
			// The duration is cached after the first positive value. It is -1 whenever no prepared
			// player exists.
			if (mVideoDuration > 0) {
				return mVideoDuration;
			}
			mVideoDuration = mMediaPlayer.getDuration();
			return mVideoDuration;
		} else {
			mVideoDuration = -1;
			return mVideoDuration;
		}

	}

	private void initBufferedVideoView() {
		mVideoWidth = 0;
		mVideoHeight = 0;

		// Initialize buffering parameters.
		mBufferHandler = new BufferHandler();
		mBufferThread = new BufferThread(mBufferHandler);

		// Initialize all required settings for Android API.
		mVideoStorage = new VideoStorage(getContext());
		getHolder().addCallback(mSurfaceHolderCallback);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	public boolean isBuffering() {
		return STATE == STATE_BUFFERING;
	}

	/**
	 * Determines whether or not the video is active playing.
	 * 
	 * @return <code>true</code> if the video stream is being played,
	 *         <code>false</code> otherwise
	 */
	@Override
	public boolean isPlaying() {
		return mMediaPlayer != null && mIsPrepared ? mMediaPlayer.isPlaying()
				: false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back, volume, menu and call keys are left to the default handling.
		if (mIsPrepared && keyCode != KeyEvent.KEYCODE_BACK
				&& keyCode != KeyEvent.KEYCODE_VOLUME_UP
				&& keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
				&& keyCode != KeyEvent.KEYCODE_MENU
				&& keyCode != KeyEvent.KEYCODE_CALL
				&& keyCode != KeyEvent.KEYCODE_ENDCALL && mMediaPlayer != null
				&& mMediaController != null) {
			if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
					|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
				if (mMediaPlayer.isPlaying()) {
					pause();
					mMediaController.show();
				} else {
					start();
					mMediaController.hide();
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
					&& mMediaPlayer.isPlaying()) {
				pause();
				mMediaController.show();
			} else {
				toggleMediaControlsVisiblity();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
		if (mVideoWidth > 0 && mVideoHeight > 0) {

			// Keeps the video aspect ratio within the space offered. For example, a 1920x1080
			// video in 1000x1000 gives height 1080*1000/1920 = 562.
			if (mVideoWidth * height > mVideoHeight * width) {
				height = mVideoHeight * width / mVideoWidth;
			} else if (mVideoWidth * height < mVideoHeight * width) {
				width = mVideoWidth * height / mVideoHeight;
			}
		}
		setMeasuredDimension(width, height);

		getHolder().setSizeFromLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		super.onTouchEvent(ev);
		if (mIsPrepared && mMediaPlayer != null && mMediaController != null) {
			toggleMediaControlsVisiblity();
		}
		return false;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		if (mIsPrepared && mMediaPlayer != null && mMediaController != null) {
			toggleMediaControlsVisiblity();
		}
		return false;
	}

	private void openVideo() {
		// Playback needs both a descriptor and a surface. This runs from surfaceCreated and from
		// PRE_BUFFER_COMPLETED, and only the later of the two opens the player.
		if (mVideoFileDescriptor == null || mSurfaceHolder == null) {
			return;
		}

		STATE = STATE_INIT;

		// Release any previously created player.
		if (mMediaPlayer != null) {
			// Any earlier player is released first, so only one player holds the surface.
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		try {
			Log.i(TAG, "Open video, create media player");
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnPreparedListener(mPreparedListener);
			mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
			mMediaPlayer.setOnErrorListener(mErrorListener);
			// Cleared here so getDuration and the controls ignore the new player until onPrepared.
			mIsPrepared = false;
			mVideoDuration = -1;

			mMediaPlayer.setOnCompletionListener(mCompletionListener);
			mMediaPlayer.setDataSource(mVideoFileDescriptor,
					mVideoFileDescriptorStartOffest, mVideoFileDescriptorLenght);
			mMediaPlayer.setDisplay(mSurfaceHolder);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.prepare();
			attachMediaController(null);
		} catch (Exception ex) {
			ex.printStackTrace();
			mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1);
		}
	}

	/**
	 * Set the audio volume for the video
	 * 
	 * @param leftVolume
	 * @param rightVolume
	 */
	public void setVolume(float leftVolume, float rightVolume) {
		if (mMediaPlayer != null) {
			mMediaPlayer.setVolume(leftVolume, rightVolume);
		}
	}

	/**
	 * Pause video player
	 */
	@Override
	public void pause() {
		if (mMediaPlayer != null && mIsPrepared && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
		// PAUSED is set even when nothing was playing. It also cancels a pending start on prepare.
		STATE = STATE_PAUSED;
		this.mStartWhenPrepared = false;
	}

	private void pauseDueBuffering() {
		// A pause for buffering moves only PLAYING to BUFFERING, so a video the user paused or
		// never started is not started when buffering completes.
		if (STATE == STATE_PLAYING) {
			pause();
			STATE = STATE_BUFFERING;
		}
	}

	private void resumeFromBuffering() {
		// Playback resumes only if the state is still BUFFERING. A user pause during buffering
		// sets PAUSED and is kept.
		if (STATE == STATE_BUFFERING) {
			start();
		}
	}

	/**
	 * Seek to a specific location on buffered video.
	 * 
	 * @param millis
	 *            The location to set
	 */
	@Override
	public void seekTo(int millis) {
		if (mMediaPlayer != null && mIsPrepared) {
			if (PLAYBACK_MODE == PLAYBACK_LOCAL) {
				mMediaPlayer.seekTo(millis);
			} else if (mBufferThread != null) {
				long size = mBufferThread.getVideoSize();
				// Duration is in milliseconds, so this is bytes per millisecond. For example,
				// 10,000,000 bytes over 100,000 ms gives 100. A seek to 60,000 ms needs about
				// 6,000,000 bytes. With 50% buffered (5,000,000 bytes) minus the 1,280,000 margin,
				// the limit is 3,720,000, so the seek is dropped. If size is smaller than
				// duration, integer division makes this 0 and every seek passes.
				long lenPerSecond = size / getDuration();
				double per = mBufferThread.getBufferPercentage() / 100.0;
				long reqBuffer = (long) (size * per);
				long calculatedBuffer = lenPerSecond * millis;
				// Skip the seek if that part is not downloaded yet.
				if ((per != 1.0)
						&& (calculatedBuffer >= reqBuffer
								- BufferThread.BUFFER_TOLERANCE * 5)) {
					return;
				}
				mMediaPlayer.seekTo(millis);
			}
		} else {
			// Seeks requested before preparation are kept and applied in onPrepared or
			// surfaceChanged.
			mSeekWhenPrepared = millis;
		}
	}

	private void setLocalPlayback(FileDescriptor fd, long lenght, long offset) {
		PLAYBACK_MODE = PLAYBACK_LOCAL;
		mVideoFileDescriptorStartOffest = offset;
		mVideoFileDescriptorLenght = lenght;
		mVideoFileDescriptor = fd;
		mStartWhenPrepared = false;
		mSeekWhenPrepared = 0;
		openVideo();
		requestLayout();
		invalidate();
	}

	/**
	 * Register a <code>MediaController</code> which will provide controls to the
	 * user who want to control video playback.
	 * 
	 * @param controller
	 *            The media controller to be attached
	 */
	public void setMediaController(MediaController controller, View anchor) {
		if (mMediaController != null) {
			mMediaController.hide();
		}
		mMediaController = controller;
		Log.i(TAG, "setMediaController, anchor view: " + anchor);
		attachMediaController(anchor);
	}

	public void setOnBufferListener(OnBufferListener listener) {
		this.mOnBufferListener = listener;
	}

	/**
	 * Register a listener to be executed when the playback of the video is
	 * completed
	 * 
	 * @param listener
	 *            The listener to be executed
	 */
	public void setOnCompletionListener(OnCompletionListener listener) {
		this.mOnCompletionListener = listener;
	}

	/**
	 * Register a listener which is executed when any error condition occurred
	 * 
	 * @param listener
	 *            The listener to be executed
	 */
	public void setOnErrorListener(OnErrorListener listener) {
		this.mOnErrorListener = listener;
	}

	/**
	 * Attach a listener which will be executed when streaming video is in ready
	 * state to be played
	 * 
	 * @param l
	 *            The listener to be executed
	 */
	public void setOnPreparedListener(OnPreparedListener l) {
		this.mOnPreparedListener = l;
	}

	/**
	 * Attach a listener which will be executed when a remote video is downloaded
	 * to local storage.
	 * 
	 * @param listener
	 *            The listener to be executed
	 */
	public void setOnVideoDownloadCompleteListener(
			OnVideoDownloadCompleteListener listener) {
		this.mOnVideoDownloadCompleteListener = listener;
	}

	/**
	 * Set the pre buffer rate for remote video, default is set to "5". At first
	 * when remote URL is set via {@link #setVideoURL(String, boolean)}, only the
	 * given percentage of video is buffered.
	 * 
	 * @param precentage
	 *            The buffer percentage
	 */
	public void setPreBufferPrecentage(int precentage) {
		// Both ends are allowed. With 0, pre-buffering completes on the first chunk read.
		if (precentage < 0 || precentage > 100) {
			throw new IllegalArgumentException("Must be between 0 - 100");
		} else {
			mPreBufferPrecentage = precentage;
		}
	}

	/**
	 * Set an asset file as the source of this video view.
	 * 
	 * @throws IOException
	 *             when failed to find the given file
	 */
	public void setVideoAsset(String path) throws IOException {
		AssetFileDescriptor afd = getContext().getAssets().openFd(path);
		setLocalPlayback(afd.getFileDescriptor(), afd.getLength(),
				afd.getStartOffset());
	}

	/**
	 * Directly set file descriptor and no more intermediate steps.
	 * 
	 * @param fd
	 *            the input file descriptor
	 * @param lenght
	 *            the length of the content
	 * @param startOffset
	 *            the offset where the content starts
	 */
	public void setVideoFileDescriptor(FileDescriptor fd, long lenght,
			long startOffset) {
		setLocalPlayback(fd, lenght, startOffset);
	}

	/**
	 * Attach library raw resource to video view.
	 * 
	 * @param id
	 *            The id of raw video resource
	 */
	public void setVideoResource(int id) {
		AssetFileDescriptor afd = getContext().getResources()
				.openRawResourceFd(id);
		setLocalPlayback(afd.getFileDescriptor(), afd.getLength(),
				afd.getStartOffset());
	}

	/**
	 * Set video URL. When a downloaded copy exists and local playback is
	 * requested, that copy is played instead.
	 * 
	 * @param url
	 *            The video URL
	 * @param local
	 *            Whether a downloaded copy may be used
	 */
	public void setVideoURL(String url, boolean local) {
		if (local) {
			File video = mVideoStorage.getVideo(url);
			if (video.exists()) {
				try {
					// Kept as mVideoReadFile, so release closes it.
					mVideoReadFile = new RandomAccessFile(video, "r");
					FileDescriptor input = mVideoReadFile.getFD();
					long lenght = video.length();
					setLocalPlayback(input, lenght, 0);
				} catch (FileNotFoundException e) {
					System.err.println(e.getMessage());
					mErrorListener.onError(mMediaPlayer, ERROR_FAILED_TO_PLAY_LOCAL, -1);
				} catch (IOException e) {
					System.err.println(e.getMessage());
					mErrorListener.onError(mMediaPlayer, ERROR_FAILED_TO_PLAY_LOCAL, -1);
				}
				// When the stored copy is played, any leftover partial cache for the same URL is
				// removed.
				File cachedVideo = mVideoStorage.getCachedVideo(url);
				if (cachedVideo.exists()) {
					cachedVideo.delete();
				}
				return;
			}
		}

		if (mBufferThread != null) {
			// A Thread cannot be started twice, so each new source gets a fresh BufferThread.
			release(false);
			mBufferThread = new BufferThread(mBufferHandler);
		}
		PLAYBACK_MODE = PLAYBACK_BUFFER;
		mVideoTag = url;
		mStartWhenPrepared = false;
		mSeekWhenPrepared = 0;
		mBufferThread.start();
		requestLayout();
		invalidate();
	}

	/**
	 * Set the stream media descriptor as source for this video view. Stream
	 * descriptor can be anything including local and remote players, but the
	 * content description represented by descriptor must be a sort of file
	 * format i.e. video.
	 * 
	 * @param sd
	 *            descriptor of stream to be used
	 */
	public void setVideoStreamDescriptor(StreamDescriptor sd) {

		if (mBufferThread != null) {
			release(false);
			mBufferThread = new BufferThread(mBufferHandler, sd);
		}
		PLAYBACK_MODE = PLAYBACK_BUFFER;
		mVideoTag = sd.getOutput().getName();
		mStartWhenPrepared = false;
		mSeekWhenPrepared = 0;
		mBufferThread.start();
		try {
			requestLayout();
			invalidate();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Start or resume playback. If the player is not prepared yet, playback
	 * starts once it is.
	 */
	@Override
	public void start() {
		STATE = STATE_PLAYING;
		mIsPlaybackCompleted = false;
		Log.i(TAG, "Start: " + mMediaPlayer + ", " + mIsPrepared);
		if (mMediaPlayer != null && mIsPrepared) {
			mMediaPlayer.start();
			mStartWhenPrepared = false;
		} else {
			mStartWhenPrepared = true;
		}
	}

	private void setSubtitlesIfAvailable() {
		if (subtitlesFilePath != null) {
			try {
				mMediaPlayer.addTimedTextSource(subtitlesFilePath,
						MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
				selectSubtitlesTrack();
				if (mOnTimedTextListener != null) {
					mMediaPlayer.setOnTimedTextListener(mOnTimedTextListener);
				}
			} catch (IOException e) {
				Log.e(TAG, "Failed to add subtitles: " + subtitlesFilePath);
				e.printStackTrace();
			}
		}
	}

	private void selectSubtitlesTrack() {
		int trackIndex = findTrackIndexFor(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT,
				mMediaPlayer.getTrackInfo());
		if (trackIndex >= 0) {
			mMediaPlayer.selectTrack(trackIndex);
		} else {
			Log.w(TAG, "Cannot find text track!");
		}
	}

	private int findTrackIndexFor(int trackType, TrackInfo[] trackInfo) {
		for (int i = 0; i < trackInfo.length; i++) {
			if (trackInfo[i].getTrackType() == trackType) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * This method will completely stop the video player and sets the state to
	 * stopped.
	 */
	public void stopPlayback() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		STATE = STATE_STOPPED;
	}

	private void toggleMediaControlsVisiblity() {
		if (mMediaController.isShowing()) {
			mMediaController.hide();
		} else {
			mMediaController.show();
		}
	}

	@Override
	public int getAudioSessionId() {
		return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
	}

	/**
	 * Initialize media player callbacks for surface view in order to properly
	 * sync the video.
	 */
	private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
			Log.i(TAG, "surfaceChanged");
			mSurfaceWidth = w;
			mSurfaceHeight = h;
			// Pending seek and start are applied here only when the surface already matches the
			// video size.
			if (mMediaPlayer != null && mIsPrepared && mVideoWidth == w
					&& mVideoHeight == h) {
				if (mSeekWhenPrepared != 0) {
					mMediaPlayer.seekTo(mSeekWhenPrepared);
					mSeekWhenPrepared = 0;
				}
				if (!mIsPlaybackCompleted && mStartWhenPrepared) {
					start();
				}
				if (mMediaController != null) {
					mMediaController.show();
				}
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.i(TAG, "surfaceCreated");
			mSurfaceHolder = holder;
			openVideo();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.i(TAG, "surfaceDestroyed");
			mSurfaceHolder = null;
			if (mMediaController != null) {
				mMediaController.hide();
			}
			if (mMediaPlayer != null) {
				// Progress is saved before the player is released, since the position is lost
				// afterwards.
				saveWatchedPercents();
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	};

	/**
	 * Initialize the video size changed callback for Media Player.
	 */
	private OnVideoSizeChangedListener mSizeChangedListener = new OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			mVideoWidth = mp.getVideoWidth();
			mVideoHeight = mp.getVideoHeight();
			if (mVideoWidth != 0 && mVideoHeight != 0) {
				getHolder().setFixedSize(mVideoWidth, mVideoHeight);
			}
		}
	};

	/**
	 * Initialize callback when playback is finished
	 */
	private OnCompletionListener mCompletionListener = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mIsPlaybackCompleted = true;
			STATE = STATE_COMPLETED;
			if (mMediaController != null) {
				mMediaController.hide();
			}
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(mMediaPlayer);
			}
		}
	};

	/**
	 * Initialize any video required information once media is ready to be
	 * played.
	 */
	private OnPreparedListener mPreparedListener = new OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.i(TAG, "MediaPlayer onPrepared");
			mIsPrepared = true;

			setSubtitlesIfAvailable();

			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(mMediaPlayer);
			}

			// After invoking, the user can safely make call to
			// getDuration()
			// and getCurrentPosition()
			if (mMediaController != null) {
				mMediaController.setEnabled(true);
			}
			mVideoWidth = mp.getVideoWidth();
			mVideoHeight = mp.getVideoHeight();

			Log.i(TAG, "Video size: " + mVideoWidth + ", " + mVideoHeight);

			if (mVideoWidth != 0 && mVideoHeight != 0) {
				Log.i(TAG, "Update video holder size");
				getHolder().setFixedSize(mVideoWidth, mVideoHeight);
				Log.i(TAG, "Surface is equal to video size");
				if (mSeekWhenPrepared != 0) {
					mMediaPlayer.seekTo(mSeekWhenPrepared);
					mSeekWhenPrepared = 0;
				}
				if (mStartWhenPrepared) {
					start();
					mStartWhenPrepared = false;
					if (mMediaController != null) {
						mMediaController.show();
					}
				} else if (!isPlaying()
						&& (mSeekWhenPrepared != 0 || getCurrentPosition() > 0)) {
					if (mMediaController != null) {
						// Show the media controls when we're paused into a
						// video and make 'em stick.
						mMediaController.show(0);
					}
				}
			} else {
				Log.i(TAG, "Video size is Zero");
				if (mSeekWhenPrepared != 0) {
					mMediaPlayer.seekTo(mSeekWhenPrepared);
					mSeekWhenPrepared = 0;
				}
				// When the video size is zero, a pending start runs only in local mode. In buffer
				// mode it stays pending.
				if (mStartWhenPrepared && PLAYBACK_MODE != PLAYBACK_BUFFER) {
					start();
					mStartWhenPrepared = false;
				}
			}
		}
	};

	/**
	 * Initialize error callbacks for any error occurred while attempting to
	 * play videos.
	 */
	private OnErrorListener mErrorListener = new OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (mMediaController != null) {
				mMediaController.hide();
			}
			if (mOnErrorListener != null) {
				// A caller's listener that returns true suppresses the toast.
				if (mOnErrorListener.onError(mMediaPlayer, what, extra)) {
					return true;
				}
			}
			// A toast is shown only while the view is attached to a window.
			if (getWindowToken() != null) {
				String message;
				if (what == 7) {
					message = ""; // display nothing to user
				} else {
					message = PLAYBACK_FAILED;
				}
				Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
			}
			// Returning true always marks the error handled, so MediaPlayer does not also call the
			// completion listener.
			return true;
		}
	};

	/**
	 * Keeps track of downloaded buffer and start video playback as soon as
	 * buffering of minimum video set by
	 * {@link BufferedVideoView#setPreBufferPrecentage(int)} is done.
	 */
	@SuppressLint("HandlerLeak")
	class BufferHandler extends Handler {

		protected static final int PRE_BUFFER_STARTED = 1;
		protected static final int PRE_BUFFER_COMPLETED = 2;
		protected static final int BUFFER_STARTED = 3;
		protected static final int BUFFER_COMPLETED = 4;
		protected static final int BUFFER_FAILED = 5;
		protected static final int VIDEO_DOWNLOADED = 6;
		protected static final int VIDEO_SAVE_FAILED = 7;
		protected static final int VIDEO_RESTART = 8;

		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "Message dispatched: " + msg.what);
			switch (msg.what) {

			case PRE_BUFFER_STARTED:
				if (mOnBufferListener != null) {
					// Listeners only ever see BUFFER_STARTED, BUFFER_COMPLETED and BUFFER_FAILED.
					// Pre-buffer phases are reported with the same codes.
					mOnBufferListener.onBufferStatusChanged(BUFFER_STARTED);
				}
				break;

			case PRE_BUFFER_COMPLETED:
				if (PLAYBACK_MODE == PLAYBACK_BUFFER) {
					// In local mode a buffered source no longer owns playback, so it must not
					// reopen the player.
					openVideo();
				}
				if (mOnBufferListener != null) {
					mOnBufferListener.onBufferStatusChanged(BUFFER_COMPLETED);
				}
				break;

			case BUFFER_STARTED:
				pauseDueBuffering();
				if (mOnBufferListener != null) {
					mOnBufferListener.onBufferStatusChanged(BUFFER_STARTED);
				}
				break;

			case BUFFER_COMPLETED:
				resumeFromBuffering();
				if (mOnBufferListener != null) {
					mOnBufferListener.onBufferStatusChanged(BUFFER_COMPLETED);
				}
				break;

			case BUFFER_FAILED:
				if (mOnBufferListener != null) {
					mOnBufferListener.onBufferStatusChanged(BUFFER_FAILED);
				}
				stopPlayback();
				break;

			case VIDEO_DOWNLOADED:
				if (mOnVideoDownloadCompleteListener != null) {
					mOnVideoDownloadCompleteListener.onDownloadCompleted();
				}
				break;

			case VIDEO_SAVE_FAILED:
				mErrorListener.onError(mMediaPlayer, ERROR_FAILED_TO_SAVE_VIDEO,
						-1);
				break;

			case VIDEO_RESTART:
				// The cache has just been moved to storage, and playback is restarted through
				// setVideoURL on this thread, from the stored copy.
				setVideoURL(mVideoTag, true);
				break;
			}
		}
	}

	/**
	 * Thread responsible for managing the current video and performing local buffering before
	 * initiating media playback.
	 */
	private class BufferThread extends Thread implements Runnable {

		/**
		 * 1024 * 250 = 256,000 bytes.
		 */
		public static final long BUFFER_TOLERANCE = 1024 * 250;

		private StreamDescriptor sd;

		private BufferHandler mBufferHandler;

		/**
		 * This is atomic because getBufferPercentage is read from the UI thread while the download
		 * thread writes it.
		 */
		private AtomicInteger mBufferedPercentage;

		private boolean preBufferCompleted = false;

		private volatile boolean mIsInterrupted;

		private long totalDownloadSize;

		public BufferThread(BufferHandler handler) {
			super();
			mBufferedPercentage = new AtomicInteger(0);
			mBufferHandler = handler;
		}

		public BufferThread(BufferHandler handler, StreamDescriptor sd) {
			this(handler);
			this.sd = sd;
		}

		/**
		 * The handler was created on the thread that built the view, so every message below is
		 * handled there and not on this download thread.
		 */
		private void dispatchMessage(int message) {
			mBufferHandler.sendMessage(Message.obtain(mBufferHandler, message));
		}

		public int getBufferPercentage() {
			return mBufferedPercentage.get();
		}

		public long getVideoSize() {
			return totalDownloadSize;
		}

		@Override
		public void run() {
			RandomAccessFile tempCache = null;
			InputStream input = null;
			HttpURLConnection connection = null;
			try {
				File videoCache = mVideoStorage.getCachedVideo(mVideoTag);
				// Decided once before connecting. It picks both the Range header and the expected
				// response code.
				mVideoStorage.clearCacheExclusive(videoCache);

				boolean requestRange = videoCache.exists();

				if (sd == null) {
					connection = (HttpURLConnection) new URL(mVideoTag)
					.openConnection();
					connection.setConnectTimeout(30 * 1000);
					connection.setReadTimeout(60 * 1000);
					connection.setInstanceFollowRedirects(true);
					if (videoCache.exists()) {
						// This resumes a partial cache from its current length, for example
						// "bytes=3000000-".
						connection.addRequestProperty("Range", "bytes="
								+ videoCache.length() + "-");
					}
					int responseCode = connection.getResponseCode();

					// 416 on a ranged request means the cache already holds every byte the server
					// has, so the download is treated as complete.
					if (requestRange && (responseCode == 416)) {
						// Cache exists and the range is not satisfiable, download complete.
						// 1. Transfer tmp cache to save storage
						File saveVideo = mVideoStorage.getVideo(mVideoTag);
						boolean cacheSaved = mVideoStorage
								.transferCacheToStorage(videoCache, saveVideo);
						if (cacheSaved) {
							videoCache.delete();
							dispatchMessage(BufferHandler.VIDEO_RESTART);
						} else {
							// If the cache cannot be moved to storage, the cache file itself is
							// played at its current length.
							setFileDescriptor(videoCache, videoCache.length());
							dispatchMessage(BufferHandler.PRE_BUFFER_COMPLETED);
							dispatchMessage(BufferHandler.VIDEO_DOWNLOADED);
						}
						return;
					}

					// A ranged request must get 206 and a plain one must get 200. A 200 reply to a
					// ranged request would resend the file from byte 0 after the cached bytes, so
					// any other code fails the buffer.
					if (!(requestRange && responseCode == HttpURLConnection.HTTP_PARTIAL)
							&& !(!requestRange && responseCode == HttpURLConnection.HTTP_OK)) {
						// Return if neither parial response nor OK is received
						dispatchMessage(BufferHandler.BUFFER_FAILED);
						return;
					}
					input = connection.getInputStream();
					// getContentLength returns -1 when the server sends no length.
					totalDownloadSize = connection.getContentLength();
				} else {
					input = sd.getStream();
					totalDownloadSize = sd.getLenght();
				}

				// A ranged reply's Content-Length covers only the remaining bytes, so the cached
				// length is added back. For example, 3,000,000 cached plus 7,000,000 sent gives
				// 10,000,000. An unknown size (-1) stays unknown.
				if (requestRange && totalDownloadSize >= 0) {
					totalDownloadSize += videoCache.length();
				}
				long downloaded_till_now = 0;
				if (requestRange) {
					downloaded_till_now = videoCache.length();
				}

				Log.d(TAG, "Cached available: " + downloaded_till_now + " vs "
						+ totalDownloadSize);

				// Write buffered contents to file. Without a size, the player waits for the whole file.
				if (totalDownloadSize >= 0) {
					setFileDescriptor(videoCache, totalDownloadSize);
				}
				// This is a second handle on the same cache file, used only for writing. It leaves
				// mVideoReadFile's pointer to the player.
				tempCache = new RandomAccessFile(videoCache,
						"rw");

				int shift = -1;
				int bufferLenght = 16 * 1024;
				byte data[] = new byte[bufferLenght];

				long totalBytesRead = 0;
				if (requestRange) {
					totalBytesRead = downloaded_till_now;
					// New bytes are appended after the cached part instead of overwriting it.
					tempCache.seek(totalBytesRead);
				}

				dispatchMessage(BufferHandler.PRE_BUFFER_STARTED);
				// This starts true so no BUFFER_STARTED is sent before pre-buffering ends. It is
				// cleared when PRE_BUFFER_COMPLETED is sent.
				boolean pause = true;
				while ((shift = input.read(data, 0, bufferLenght)) != -1
						&& !mIsInterrupted) {
					tempCache.write(data, 0, shift);
					totalBytesRead += shift;

					// The fraction is of the whole file, cached part included. For example,
					// 500,000 of 10,000,000 bytes is 5%, which meets the default pre-buffer.
					float downloaded = (float) totalBytesRead
							/ totalDownloadSize;
					setBufferedPercentage((int) (downloaded * 100));

					if ((getBufferPercentage() >= mPreBufferPrecentage && !preBufferCompleted)) {

						preBufferCompleted = true;
						pause = false;
						dispatchMessage(BufferHandler.PRE_BUFFER_COMPLETED);
						// The chunk that completes the pre-buffer skips the position check,
						// because the player was only just asked to open.
						continue;
					}
					if (preBufferCompleted) {
						// The player gets this file's descriptor, so this file pointer is read as
						// the player's position in the download. Writes go through the separate
						// tempCache handle, so they never move it.
						long mediapos = mVideoReadFile.getFilePointer();
						// Hysteresis with BUFFER_TOLERANCE of 256,000 bytes. Playback pauses once
						// the player is within 256,000 bytes of the written end, and resumes only
						// when it is 1,280,000 bytes (five tolerances) behind it. For example,
						// with 6,000,000 bytes written, a pause comes at position 5,744,000 or
						// later, and a resume needs position 4,720,000 or less.
						if (mediapos >= totalBytesRead - BUFFER_TOLERANCE) {
							// BUFFER_STARTED is sent only on the change from playing to paused,
							// not on every chunk while starved.
							if (!pause) {
								dispatchMessage(BufferHandler.BUFFER_STARTED);
							}
							pause = true;
						} else if (pause) {
							if (mediapos <= totalBytesRead
									- BUFFER_TOLERANCE * 5) {
								dispatchMessage(BufferHandler.BUFFER_COMPLETED);
								pause = false;
							}
						}
					}
				}

				Log.i(TAG, "BufferedVideoView downloaded total of: "
						+ totalBytesRead + " bytes");

				// Without a size, the end of the stream is the end of the video.
				if (totalDownloadSize < 0 && !mIsInterrupted) {
					totalDownloadSize = totalBytesRead;
					setFileDescriptor(videoCache, totalDownloadSize);
					setBufferedPercentage(100);
					dispatchMessage(BufferHandler.PRE_BUFFER_COMPLETED);
				}

				// Only an exact byte match counts as complete. An interrupted or short read leaves
				// the cache in place, so a later run can resume it with a Range request.
				if (totalBytesRead < totalDownloadSize) {
					cutToWritten(tempCache);
				}
				if (totalBytesRead == totalDownloadSize) {
					Log.i(TAG, "Download complete");
					// A download that ends while playback waits for buffering ends the wait.
					if (pause) {
						dispatchMessage(BufferHandler.BUFFER_COMPLETED);
					}
					File finalFile = null;
					if (sd != null) {
						finalFile = sd.getOutput();
					} else {
						finalFile = mVideoStorage.getVideo(mVideoTag);
					}
					boolean success = mVideoStorage.transferCacheToStorage(
							videoCache, finalFile);
					// VIDEO_DOWNLOADED is sent even when the save fails; VIDEO_SAVE_FAILED follows
					// it.
					dispatchMessage(BufferHandler.VIDEO_DOWNLOADED);
					if (!success) {
						dispatchMessage(BufferHandler.VIDEO_SAVE_FAILED);
					} else {
						videoCache.delete();
					}
				}
			} catch (final IOException e) {
				e.printStackTrace();
				cutToWritten(tempCache);

				dispatchMessage(BufferHandler.BUFFER_FAILED);
			} catch (NullPointerException e) {
				// A NullPointerException ends the thread without sending BUFFER_FAILED.
				e.printStackTrace();
			} finally {
				// Close to prevent leaking, on every path.
				if (connection != null) {
					connection.disconnect();
				}
				try {
					if (tempCache != null) {
						tempCache.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Cuts the cache back to the end of what was written through this handle, so the unwritten
		 * tail is never taken for downloaded bytes.
		 */
		private void cutToWritten(RandomAccessFile cache) {
			if (cache == null) {
				return;
			}
			try {
				cache.setLength(cache.getFilePointer());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		private void setBufferedPercentage(int i) {
			mBufferedPercentage.set(i);
		}

		private void setFileDescriptor(File videoCache, long lengh)
				throws IOException {
			mVideoReadFile = new RandomAccessFile(videoCache, "rw");
			mVideoReadFile.seek(0);
			// The cache file is extended to the full expected size at once, so the descriptor
			// handed to the player spans the whole video while bytes are still being written into
			// it.
			mVideoReadFile.setLength(lengh);
			mVideoFileDescriptor = mVideoReadFile.getFD();

			mVideoFileDescriptorStartOffest = 0;
			mVideoFileDescriptorLenght = lengh;
		}
	};
}
