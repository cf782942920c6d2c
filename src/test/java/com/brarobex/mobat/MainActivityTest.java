/*
 * Robolectric tests of MainActivity: each test gets a freshly set-up activity and its WebView,
 * then checks the launch URL and web settings, the splash timer, the language bridge exposed to
 * page scripts, and how the WebViewClient tells video links apart from ordinary pages.
 */
package com.brarobex.mobat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * JUnit creates a new test instance for every test method, so each test runs against its own
	 * activity built and resumed by setup().
	 */
	private MainActivity mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
	private WebView mWebView = mActivity.findViewById(R.id.webView);

	@Test
	public void launchLoadsPortalAndHidesSplash() {
		WebSettings settings = mWebView.getSettings();
		// The lang query parameter comes from the default locale, so with an English default the
		// URL ends in ?lang=en.
		assertEquals("https://portal.example?lang=" + Locale.getDefault().getLanguage(), shadowOf(mWebView).getLastLoadedUrl());
		assertTrue(settings.getJavaScriptEnabled());
		assertTrue(settings.getDomStorageEnabled());
		assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
		View splash = mActivity.findViewById(R.id.splash);
		// The main looper's clock is advanced by hand: the splash is still shown at 1900 ms and
		// gone after 100 ms more, so its hide runs after more than 1900 ms and by 2000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(View.VISIBLE, splash.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.GONE, splash.getVisibility());
	}

	@Test
	public void pageTellsItsLanguage() {
		// Page scripts see this object under the name Android; onGetLanguage stores the code in
		// the activity's private languageCode field, which is read back here by reflection.
		MainActivity.WebAppInterface android = (MainActivity.WebAppInterface) shadowOf(mWebView).getJavascriptInterface("Android");
		android.onGetLanguage("de");
		assertEquals("de", ReflectionHelpers.getField(mActivity, "languageCode"));
	}

	@Test
	public void onlyVideoLinksOpenThePlayer() {
		WebViewClient client = shadowOf(mWebView).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(mWebView, "https://portal.example/videos/page.html"));
		assertFalse(client.shouldOverrideUrlLoading(mWebView, "https://portal.example"));
		// Nothing was started, which also leaves the started-activity queue empty for the check
		// below.
		assertNull(shadowOf(mActivity).getNextStartedActivity());

		// The .mp4 link is taken over (true) and handed to FullscreenVideoActivity with the same
		// URL and a subtitles extra.
		assertTrue(client.shouldOverrideUrlLoading(mWebView, "https://cdn.example/videos/clip.mp4"));
		Intent started = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(FullscreenVideoActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("https://cdn.example/videos/clip.mp4", started.getStringExtra(FullscreenVideoActivity.ARG_VIDEO_URL));
		assertTrue(started.hasExtra(FullscreenVideoActivity.ARG_SUBTITLES_URL));
	}
}
