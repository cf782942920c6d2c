/*
 * Shows the site in a WebView, in the device language, behind a splash layer that is hidden after
 * two seconds. Links whose last path segment contains ".mp4" are not loaded in the page. They open
 * FullscreenVideoActivity instead. When that activity closes, a local broadcast receiver takes the
 * watched percentage and URL and passes them to the page by calling its native_video_closed
 * JavaScript function. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.brarobex.mobat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brarobex.mobat.utils.DoubleUtils;

import org.json.JSONObject;

import java.util.Locale;

public class MainActivity extends Activity {
	
	private static final String DEMO_SUBTITLES_URL = "https://api.portal.example/test_site/subtitles.json";

	public static final String TAG = MainActivity.class.getSimpleName();
	
	private static final String HOST      = "https://portal.example";
	/**
	 * The language code is appended as the query value, e.g. "en" gives BASE_URL followed by "en".
	 */
	private static final String BASE_URL  = "https://portal.example?lang=";

	/**
	 * Milliseconds the splash layer stays visible.
	 */
	private static final int SPLASH_DURATION = 2000;
	private WebView mWebView;
	private View splashLayer;
	private String languageCode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		showSplash();
		
		mWebView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Page scripts reach the bridge object as "Android"; only its methods marked
		// @JavascriptInterface can be called.
		mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
		// The page is always fetched from the network instead of the WebView cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDomStorageEnabled(true);
		mWebView.setWebViewClient(new MyWebViewClient());
		
		String locale = Locale.getDefault().getLanguage();
		String localURL = BASE_URL+locale;
		System.out.println("Load url: "+localURL);
		mWebView.loadUrl(localURL);
		
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
		bm.registerReceiver(watchedPercentageReceiver, new IntentFilter(FullscreenVideoActivity.INTENT_ATION_MEDIA_CLOSED));
	}
	
	BroadcastReceiver watchedPercentageReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing percentage extra reads as 0.
			double percentage = intent.getDoubleExtra(FullscreenVideoActivity.ARG_PERCENTS, 0);
			String videoUrl   = intent.getStringExtra(FullscreenVideoActivity.ARG_VIDEO_URL);
			
			
			percentage = DoubleUtils.round(percentage, 1);
			//report the watched percentage of the closed video to the web page
			mWebView.loadUrl("javascript:native_video_closed(" + JSONObject.quote(videoUrl) + ", " + percentage + ")");
			Log.i(TAG, "Sending statistic: "+videoUrl+"  "+percentage);
		}
		
	};
	
	/**
	 * The delayed runnable is not cancelled, so it still fires if the activity goes away before
	 * SPLASH_DURATION has passed.
	 */
	private void showSplash() {
		splashLayer = findViewById(R.id.splash);
		splashLayer.setVisibility(View.VISIBLE);
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				splashLayer.setVisibility(View.GONE);
			}
		}, SPLASH_DURATION);
		
	}

	private void startVideoActivity(String url){
		Intent intent = new Intent(this, FullscreenVideoActivity.class);
		intent.putExtra(FullscreenVideoActivity.ARG_VIDEO_URL, url);
		intent.putExtra(FullscreenVideoActivity.ARG_SUBTITLES_URL, DEMO_SUBTITLES_URL);
		startActivity(intent);
	}
	
	private boolean containsVideo(String url){
		String lastSegment = Uri.parse(url).getLastPathSegment();
		return lastSegment!=null?lastSegment.contains(".mp4"):false;
	}
	
	private class MyWebViewClient extends WebViewClient {
		
		boolean initialPageLoaded;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only video links return true, which stops the WebView from loading them; every other
			// URL, on this host or any other, returns false and loads in the WebView.
			boolean handled = false;
			
			if(containsVideo(url)){
				startVideoActivity(url);
				handled = true;
			} else
			if(Uri.parse(HOST).getHost().equals(Uri.parse(url).getHost())){
				// This is my web site, so do not override; let my WebView load the page
			}
			
			return handled;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			
			
			if(!initialPageLoaded){
				initialPageLoaded = true;
			}
			
			super.onPageFinished(view, url);
		}
	}

  	/**
  	 * WebView calls the annotated method on its own bridge thread, not the main thread.
  	 */
  	public class WebAppInterface {
  	    
  		Context mContext;

  		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
  	        mContext = c;
  	    }
		
		/**
		 * Called from JavaScript to set the language code on native
		 * @param lang - the language code from JavaScript
		 */
  	    @JavascriptInterface
  	    public void onGetLanguage(String lang) {
  	    	languageCode = lang;
  	    }
  	}
  	
  	@Override
  	protected void onDestroy() {
  		// Unregistering here matches the registration in onCreate, so the receiver does not
  		// outlive the activity.
  		super.onDestroy();
  		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
  		bm.unregisterReceiver(watchedPercentageReceiver);
  	}
}
