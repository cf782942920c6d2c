/*
 * Drives a BufferedVideoView under Robolectric against a local HTTP server. The tests cover
 * downloading, caching, resuming, storing and playing, as well as the controls, measuring and
 * starvation. Each test gets a fresh activity, view, storage helper and server. The view's buffer
 * statuses and its download-complete callback are recorded in fields that the tests assert on.
 * Host.waitFor awaits background work and also idles the main looper, so posted callbacks arrive.
 * GatedStream lets a test release bytes step by step to reach exact buffer percentages.
 */
package com.brarobex.android.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;

import com.brarobex.mobat.Host;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BufferedVideoViewTest {

	/**
	 * Each byte is its index mod 256, so a chunk written at the wrong offset fails the array
	 * comparison.
	 */
	private static final byte[] VIDEO = new byte[100000];
	static {
		for (int i = 0; i < VIDEO.length; i++) VIDEO[i] = (byte) i;
	}

	private Activity mActivity;
	private BufferedVideoView mView;
	private VideoStorage mStorage;
	private HttpServer mServer;
	private String mUrl;
	/**
	 * This list is synchronized because the server thread appends to it while the test thread
	 * reads it. A missing Range is stored as "null".
	 */
	private final List<String> mRanges = Collections.synchronizedList(new ArrayList<>());
	private final List<Integer> mStatuses = new ArrayList<>();
	private boolean mDownloaded;

	@Before
	public void setUp() throws Exception {
		// Makes the shadow player treat every source as 120 s long, so preparing never fails on
		// unknown media.
		Host.knowAllMedia();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mView = new BufferedVideoView(mActivity);
		mActivity.setContentView(mView);
		mView.setOnBufferListener(status -> mStatuses.add(status));
		mView.setOnVideoDownloadCompleteListener(() -> mDownloaded = true);
		mStorage = new VideoStorage(mActivity);
		mServer = Host.startServer();
		// 200 for a plain request. Only a complete cache asks this one for a range, and gets 416;
		// resuming is served by Host.serveBreakingOnce.
		mServer.createContext("/v.mp4", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			mRanges.add(String.valueOf(range));
			Host.reply(exchange, range == null ? 200 : 416, range == null ? VIDEO : new byte[0]);
		});
		mServer.createContext("/error.mp4", exchange -> Host.reply(exchange, 500, new byte[0]));
		mUrl = Host.url(mServer, "/v.mp4");
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	private void awaitStored(File stored) throws Exception {
		// Both conditions are needed, because the callback alone does not show that every byte
		// reached the file, as the save-failure test shows.
		Host.waitFor(() -> mDownloaded && stored.length() == VIDEO.length);
		assertArrayEquals(VIDEO, Files.readAllBytes(stored.toPath()));
	}

	@Test
	public void freshDownloadPlaysAndMovesToStorage() throws Exception {
		// Fires the surface callbacks the system would fire, so the view has a surface to play
		// into.
		Host.createSurface(mView);
		mView.setVideoURL(mUrl, false);
		awaitStored(mView.getDownloadedVideo(mUrl));
		// A missing cache copy shows that the finished download was moved out of the cache folder.
		assertFalse(mStorage.getCachedVideo(mUrl).exists());
		// Only the first two statuses are checked, in order.
		assertEquals(Arrays.asList(OnBufferListener.BUFFER_STARTED, OnBufferListener.BUFFER_COMPLETED), mStatuses.subList(0, 2));
		assertTrue(mView.canPause());
	}

	@Test
	public void partialCacheResumesWithRange() throws Exception {
		Host.serveBreakingOnce(mServer, "/long.mp4", mRanges);
		String url = Host.url(mServer, "/long.mp4");
		mView.setVideoURL(url, false);
		File cache = mStorage.getCachedVideo(url);
		// The first request breaks after 500,000 bytes, which leaves exactly that much in the
		// cache. The second call must ask for bytes=500000- and append the rest, giving LONG_VIDEO
		// byte for byte.
		Host.waitFor(() -> cache.length() == 500000);
		mView.setVideoURL(url, false);
		Host.waitFor(() -> mDownloaded);
		assertEquals(Arrays.asList("null", "bytes=500000-"), mRanges);
		assertArrayEquals(Host.LONG_VIDEO, Files.readAllBytes(mStorage.getVideo(url).toPath()));
	}

	@Test
	public void completeCacheIsStoredAndPlayedFromStorage() throws Exception {
		// A full-length cache makes the view send bytes=100000-, which the plain handler answers
		// with 416. The view must still end with the whole file in storage and be playable.
		Files.write(mStorage.getCachedVideo(mUrl).toPath(), VIDEO);
		Host.createSurface(mView);
		mView.setVideoURL(mUrl, false);
		Host.waitFor(() -> mView.canPause());
		assertArrayEquals(VIDEO, Files.readAllBytes(mStorage.getVideo(mUrl).toPath()));
		assertEquals(Arrays.asList("bytes=100000-"), mRanges);
	}

	@Test
	public void videoWithoutLengthPlaysOnceStored() throws Exception {
		// A length of 0 makes the server use chunked transfer, so the client gets no content
		// length. Playback can then only start from the stored file.
		mServer.createContext("/chunked.mp4", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(VIDEO);
			exchange.close();
		});
		String url = Host.url(mServer, "/chunked.mp4");
		Host.createSurface(mView);
		mView.setVideoURL(url, false);
		awaitStored(mView.getDownloadedVideo(url));
		Host.waitFor(() -> mView.canPause());
	}

	@Test
	public void localPlaysTheStoredCopy() throws Exception {
		Files.write(mStorage.getVideo(mUrl).toPath(), VIDEO);
		Host.createSurface(mView);
		// With true, the stored copy is played: no request reaches the server and no buffer status
		// is reported.
		mView.setVideoURL(mUrl, true);
		Host.waitFor(() -> mView.canPause());
		assertTrue(mRanges.isEmpty());
		assertTrue(mStatuses.isEmpty());
	}

	@Test
	public void serverErrorFailsTheBuffer() throws Exception {
		mView.setVideoURL(Host.url(mServer, "/error.mp4"), false);
		Host.waitFor(() -> mStatuses.contains(OnBufferListener.BUFFER_FAILED));
	}

	@Test
	public void streamDescriptorIsBufferedAndSaved() throws Exception {
		File output = new File(mActivity.getFilesDir(), "saved.mp4");
		// A descriptor skips the network. The view reads the given stream and writes it to the
		// given output.
		mView.setVideoStreamDescriptor(new StreamDescriptor(new ByteArrayInputStream(VIDEO), VIDEO.length, output));
		awaitStored(output);
	}

	@Test
	public void saveFailureGoesToErrorListenerThenToast() throws Exception {
		List<Integer> errors = new ArrayList<>();
		// The listener records the code and returns false, so the view goes on to show its own
		// toast.
		mView.setOnErrorListener((mp, what, extra) -> errors.add(what) && false);
		// The parent folder does not exist, so saving fails. The download callback has already
		// fired by the time the error arrives.
		File output = new File(mActivity.getFilesDir(), "missing/saved.mp4");
		mView.setVideoStreamDescriptor(new StreamDescriptor(new ByteArrayInputStream(VIDEO), VIDEO.length, output));
		Host.waitFor(() -> !errors.isEmpty());
		assertTrue(mDownloaded);
		assertEquals(Arrays.asList(BufferedVideoView.ERROR_FAILED_TO_SAVE_VIDEO), errors);
		assertEquals("Failed to play video", ShadowToast.getTextOfLatestToast());
	}

	private void openLocal() throws Exception {
		File file = new File(mActivity.getFilesDir(), "local.mp4");
		Files.write(file.toPath(), VIDEO);
		Host.createSurface(mView);
		// Opening a local descriptor with offset 0 and the full length involves no buffering.
		mView.setVideoFileDescriptor(new FileInputStream(file).getFD(), VIDEO.length, 0);
		// The player exists at once, but it only finishes preparing once the main looper is idled.
		assertNotNull(mView.mMediaPlayer);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void localSourcesOpenWithoutBuffering() throws Exception {
		openLocal();
		assertTrue(mView.canPause());
		mView.setVideoAsset("sample.mp4");
		// Switching to an asset replaces the player, so pausing is unavailable until the new one
		// prepares.
		assertFalse(mView.canPause());
		assertNotNull(mView.mMediaPlayer);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mView.canPause());
		assertTrue(mStatuses.isEmpty());
	}

	@Test
	public void playerControlsKeysAndTouch() throws Exception {
		// With false, the controller is built for audio, so no fullscreen button should appear.
		MediaController controller = new CustomMediaController(mActivity, false);
		mView.setMediaController(controller, null);
		openLocal();
		ArrayList<View> buttons = new ArrayList<>();
		controller.findViewsWithText(buttons, "Fullscreen", View.FIND_VIEWS_WITH_TEXT);
		assertTrue("audio only: no fullscreen button", buttons.isEmpty());
		assertEquals(Host.DURATION, mView.getDuration());
		mView.start();
		assertTrue(mView.isPlaying());
		mView.seekTo(5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5000, mView.getCurrentPosition());
		// The play/pause key pauses playback and shows the controller; the touch that follows
		// hides it again.
		mView.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		assertFalse(mView.isPlaying());
		assertTrue(controller.isShowing());
		long now = SystemClock.uptimeMillis();
		mView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(controller.isShowing());
	}

	@Test
	public void measureKeepsTheVideoAspectRatio() throws Exception {
		// Gives every new shadow player a 1920x1080 video before openLocal creates one.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			ReflectionHelpers.setField(shadow, "videoWidth", 1920);
			ReflectionHelpers.setField(shadow, "videoHeight", 1080);
		});
		openLocal();
		int exactly1000 = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
		// With exactly 1000 by 1000, the width stays 1000 and the height follows the ratio: 1000 *
		// 1080 / 1920 = 562.5, which truncates to 562.
		mView.measure(exactly1000, exactly1000);
		assertEquals(1000, mView.getMeasuredWidth());
		assertEquals(562, mView.getMeasuredHeight());
	}

	/** A stream of zeros that hands out only as many bytes as the test has let through, in real time. */
	private static class GatedStream extends InputStream {
		private final int mSize;
		/**
		 * Volatile because the test thread raises it while the view's reader thread polls it.
		 */
		private volatile int mOpen;
		/**
		 * Only the reading thread touches this field.
		 */
		private int mPosition;

		GatedStream(int size) {
			mSize = size;
		}

		@Override
		public int read() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws InterruptedIOException {
			// Polls every millisecond while bytes remain but none are released. An interrupt
			// becomes an InterruptedIOException, so the reader can stop.
			try {
				while (mPosition < mSize && mPosition >= mOpen) Thread.sleep(1);
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
			if (mPosition >= mSize) return -1;
			// Hands out at most the released remainder. For example, with 120,000 released,
			// position 100,000 and length 8192, it returns 8192.
			int count = Math.min(length, mOpen - mPosition);
			mPosition += count;
			return count;
		}
	}

	private GatedStream streamGated(int size, int open) throws Exception {
		GatedStream stream = new GatedStream(size);
		// Bytes are released before the view starts reading.
		stream.mOpen = open;
		Host.createSurface(mView);
		mView.setVideoStreamDescriptor(new StreamDescriptor(stream, size, new File(mActivity.getFilesDir(), "gated.mp4")));
		Host.waitFor(() -> mView.canPause());
		return stream;
	}

	@Test
	public void starvationPausesAndTheMarginResumes() throws Exception {
		// 100,000 of 2,000,000 bytes is 5%, enough for the view to prepare.
		GatedStream stream = streamGated(2000000, 100000);
		mView.start();
		assertTrue(mView.isPlaying());
		// Releasing only 20,000 more lets playback run out of data, so the view pauses and reports
		// a third status, BUFFER_STARTED.
		stream.mOpen = 120000;
		Host.waitFor(() -> !mView.isPlaying());
		assertEquals(OnBufferListener.BUFFER_STARTED, (int) mStatuses.get(2));
		stream.mOpen = 1200000;
		// At 1,200,000 of 2,000,000 the buffer reads 60%, yet playback stays paused. Raising the
		// release to 1,300,000 (65%) resumes it with BUFFER_COMPLETED.
		Host.waitFor(() -> mView.getBufferPercentage() == 60);
		assertFalse(mView.isPlaying());
		stream.mOpen = 1300000;
		Host.waitFor(() -> mView.isPlaying());
		assertEquals(OnBufferListener.BUFFER_COMPLETED, (int) mStatuses.get(3));
		// Releases the rest, so the reader thread finishes instead of polling forever.
		stream.mOpen = 2000000;
	}

	@Test
	public void seekPastTheDownloadIsDropped() throws Exception {
		GatedStream stream = streamGated(10000000, 5000000);
		Host.waitFor(() -> mView.getBufferPercentage() == 50);
		// 60 s is half of the 120 s video, exactly where the 50% download stops, and the seek is
		// dropped, leaving position 0. 30 s lies inside the download and is honoured.
		mView.seekTo(60000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, mView.getCurrentPosition());
		mView.seekTo(30000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, mView.getCurrentPosition());
		stream.mOpen = 10000000;
	}

	@Test
	public void preBufferShareMustBeAPercentage() {
		// 0 and 100 are both accepted; only values outside that range throw.
		mView.setPreBufferPrecentage(0);
		mView.setPreBufferPrecentage(100);
		assertThrows(IllegalArgumentException.class, () -> mView.setPreBufferPrecentage(-1));
		assertThrows(IllegalArgumentException.class, () -> mView.setPreBufferPrecentage(101));
	}
}
