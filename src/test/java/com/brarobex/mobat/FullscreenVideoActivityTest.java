/*
 * Runs FullscreenVideoActivity under Robolectric against a local server that serves a clip and
 * per-language subtitle JSON. The tests cover subtitles, resumed downloads, connection failures,
 * bundled assets, rotation, audio focus and the report sent to the main page on closing. open
 * starts the activity with a video URL and waits for its BufferedVideoView field to be set. play
 * also creates the surface and waits for playback to start. Private fields are read by reflection.
 */
package com.brarobex.mobat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.TextView;

import com.brarobex.android.video.BufferedVideoView;
import com.brarobex.android.video.VideoStorage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FullscreenVideoActivityTest {

	private static final byte[] VIDEO = new byte[100000];
	/**
	 * One cue from 1000 ms to 2500 ms, which the activity turns into the SRT text asserted below.
	 */
	private static final String JSON = "{\"subtitles\":[{\"start\":1000,\"end\":2500,\"text\":\"Hello\"}]}";
	/**
	 * Subtitle paths are the video's name with the device language appended, so the server paths
	 * follow the default locale.
	 */
	private static final String LANG = Locale.getDefault().getLanguage();

	private HttpServer mServer;
	private ActivityController<FullscreenVideoActivity> mController;

	@Before
	public void setUp() throws Exception {
		Host.knowAllMedia();
		mServer = Host.startServer();
		mServer.createContext("/clip.mp4", exchange -> Host.reply(exchange, 200, VIDEO));
		mServer.createContext("/clip_" + LANG + ".json", exchange -> Host.reply(exchange, 200, JSON.getBytes(StandardCharsets.UTF_8)));
		// The body is cut off inside the first cue, so parsing it fails.
		mServer.createContext("/bad_" + LANG + ".json", exchange -> Host.reply(exchange, 200, "{\"subtitles\":[{\"start\"".getBytes()));
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	private FullscreenVideoActivity open(String url) throws Exception {
		mController = Robolectric.buildActivity(FullscreenVideoActivity.class,
				new Intent().putExtra(FullscreenVideoActivity.ARG_VIDEO_URL, url)).setup();
		FullscreenVideoActivity activity = mController.get();
		Host.waitFor(() -> view(activity) != null);
		return activity;
	}

	private FullscreenVideoActivity play(String url) throws Exception {
		FullscreenVideoActivity activity = open(url);
		Host.createSurface(view(activity));
		Host.waitFor(() -> view(activity).isPlaying());
		return activity;
	}

	private static BufferedVideoView view(FullscreenVideoActivity activity) {
		return ReflectionHelpers.getField(activity, "mBufferedVideoView");
	}

	@Test
	public void streamsVideoWithSubtitles() throws Exception {
		String url = Host.url(mServer, "/clip.mp4");
		FullscreenVideoActivity activity = play(url);
		BufferedVideoView view = view(activity);

		// The subtitle file keeps the JSON's name but holds SRT: an index, a time range with
		// commas before the milliseconds, the text, and a blank line.
		String srt = new String(Files.readAllBytes(new File(activity.getCacheDir(), "subtitles/clip_" + LANG + ".json").toPath()), StandardCharsets.UTF_8);
		assertEquals("1\n00:00:01,000 --> 00:00:02,500\nHello\n\n", srt);
		File stored = view.getDownloadedVideo(url);
		Host.waitFor(() -> stored.length() == VIDEO.length);
		assertArrayEquals(VIDEO, Files.readAllBytes(stored.toPath()));

		MediaPlayer player = view.mMediaPlayer;
		// The activity's timed-text listener is taken from the player so that a cue can be fed by
		// hand. Completion must then clear the text.
		MediaPlayer.OnTimedTextListener subtitles = ReflectionHelpers.getField(player, "mOnTimedTextListener");
		subtitles.onTimedText(player, new TimedText("Hello", null));
		shadowOf(Looper.getMainLooper()).idle();
		TextView text = activity.findViewById(R.id.textSubtitles);
		assertEquals("Hello", text.getText().toString());
		shadowOf(player).invokeCompletionListener();
		assertEquals("", text.getText().toString());
	}

	@Test
	public void shortVideoHidesTheProgressBarOnceStored() throws Exception {
		mServer.createContext("/short.mp4", exchange -> Host.reply(exchange, 200, new byte[400000]));
		String url = Host.url(mServer, "/short.mp4");
		// 400,000 bytes downloads completely. Once the video is stored and playing, the view kept
		// in the BufferedVideoView's tag must be GONE.
		BufferedVideoView view = view(open(url));
		Host.createSurface(view);
		File stored = view.getDownloadedVideo(url);
		Host.waitFor(() -> stored.length() == 400000);
		Host.waitFor(view::isPlaying);
		assertEquals(View.GONE, ((View) view.getTag()).getVisibility());
	}

	@Test
	public void brokenDownloadResumesWhenOpenedAgain() throws Exception {
		List<String> ranges = Collections.synchronizedList(new ArrayList<>());
		Host.serveBreakingOnce(mServer, "/long.mp4", ranges);
		String url = Host.url(mServer, "/long.mp4");
		BufferedVideoView first = view(open(url));
		// The cache file has the stored video's name, but it sits in the cache folder.
		File cache = new VideoStorage(first.getContext()).getCachedVideo(first.getDownloadedVideo(url).getName());
		Host.waitFor(() -> cache.length() == 500000);
		File stored = view(open(url)).getDownloadedVideo(url);
		// The cache disappears only once the resumed download has finished and been moved.
		Host.waitFor(() -> !cache.exists());
		assertEquals(Arrays.asList("null", "bytes=500000-"), ranges);
		assertArrayEquals(Host.LONG_VIDEO, Files.readAllBytes(stored.toPath()));
	}

	@Test
	public void missingOrMalformedSubtitlesStillPlay() throws Exception {
		// No context serves the "nothing" subtitles, so that request fails, and the "bad"
		// subtitles are truncated JSON. Either way no subtitle path is set, but playback still
		// starts.
		for (String path : new String[] { "/nothing.mp4", "/bad.mp4" }) {
			mServer.createContext(path, exchange -> Host.reply(exchange, 200, VIDEO));
			FullscreenVideoActivity activity = play(Host.url(mServer, path));
			assertNull(ReflectionHelpers.getField(view(activity), "subtitlesFilePath"));
		}
	}

	@Test
	public void failedConnectionShowsToast() throws Exception {
		String unreachable = Host.url(mServer, "/clip.mp4");
		// Stopping the server first makes the connection itself fail.
		mServer.stop(0);
		open(unreachable);
		Host.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		mServer = Host.startServer();
		// A 500 reply leads to the same toast as a failed connection.
		mServer.createContext("/refused.mp4", exchange -> Host.reply(exchange, 500, new byte[0]));
		open(Host.url(mServer, "/refused.mp4"));
		Host.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bundledAssetPlaysWithoutStreaming() throws Exception {
		// Nothing on the server answers /sample.mp4, so playback without a toast shows that the
		// activity took it from the app's assets.
		play(Host.url(mServer, "/sample.mp4"));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void fullscreenButtonTurnsLandscape() throws Exception {
		FullscreenVideoActivity activity = play(Host.url(mServer, "/sample.mp4"));
		MediaController controller = ReflectionHelpers.getField(activity, "mediaController");
		ArrayList<View> buttons = new ArrayList<>();
		controller.findViewsWithText(buttons, "Fullscreen", View.FIND_VIEWS_WITH_TEXT);
		// The sample is a video, so the controller carries the fullscreen button.
		buttons.get(0).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void rotationKeepsPositionAndPlayingState() throws Exception {
		FullscreenVideoActivity activity = play(Host.url(mServer, "/sample.mp4"));
		BufferedVideoView view = view(activity);
		// Advances the looper clock by 10 s of playback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		int position = view.getCurrentPosition();
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		mController.configurationChange(config);
		// The same view instance survives the configuration change, so position and playing state
		// carry over. The 100 ms tolerance covers time that passes meanwhile.
		assertTrue(view(activity) == view && view.isPlaying());
		assertEquals(position, view.getCurrentPosition(), 100);

		view.pause();
		position = view.getCurrentPosition();
		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		mController.configurationChange(config);
		assertFalse(view.isPlaying());
		assertEquals(position, view.getCurrentPosition(), 100);
	}

	@Test
	public void noisyAudioAndFocusLossPause() throws Exception {
		FullscreenVideoActivity activity = play(Host.url(mServer, "/sample.mp4"));
		BufferedVideoView view = view(activity);
		activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(view.isPlaying());

		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		// Gaining focus resumes playback; a transient loss pauses it.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(view.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(view.isPlaying());
	}

	@Test
	public void closingReportsWatchedPercentage() throws Exception {
		// The main activity must exist, because its WebView receives the closing report.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String url = Host.url(mServer, "/sample.mp4");
		FullscreenVideoActivity activity = play(url);
		// 30 s of a 120 s video is 25%. Closing then loads native_video_closed with the quoted URL
		// and 25.0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// The surface is destroyed before the lifecycle ends, as the system would do.
		Host.destroySurface(view(activity));
		mController.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		WebView webView = main.findViewById(R.id.webView);
		assertEquals("javascript:native_video_closed(" + JSONObject.quote(url) + ", 25.0)", shadowOf(webView).getLastLoadedUrl());
	}
}
