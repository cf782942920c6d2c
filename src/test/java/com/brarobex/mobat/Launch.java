/*
 * Starts MainActivity and lets two seconds of looper time pass. It then prints the URL the WebView
 * last loaded and whether the splash view is GONE, asserting nothing.
 */
package com.brarobex.mobat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app in its host, Robolectric: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		WebView webView = activity.findViewById(R.id.webView);
		System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
		// Prints true only when the splash view's visibility is exactly GONE.
		System.out.println("Splash gone: " + (activity.findViewById(R.id.splash).getVisibility() == View.GONE));
	}
}
