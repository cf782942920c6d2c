/*
 * Holds the helpers the Robolectric tests share. They provide a loopback HTTP server on a free
 * port with a reply helper, a handler that breaks one download so resuming can be tested, fake
 * surface creation and destruction, and a loop that idles the main looper while polling for
 * background results. knowAllMedia makes every shadow player accept any source with a length of
 * DURATION.
 */
package com.brarobex.mobat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests: a local HTTP server, the surface the system would create, media
 * the shadow player knows, and waiting for background work.
 */
public class Host {

	/** Every video lasts 120 s for the shadow player. */
	public static final int DURATION = 120000;

	/** 1,500,000 bytes in a pattern, so a part written at the wrong place shows. */
	public static final byte[] LONG_VIDEO = new byte[1500000];
	static {
		for (int i = 0; i < LONG_VIDEO.length; i++) LONG_VIDEO[i] = (byte) i;
	}

	public static void knowAllMedia() {
		// The second argument is the preparation delay; with 0, preparing completes as soon as the
		// looper runs.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
	}

	public static HttpServer startServer() throws IOException {
		// Port 0 lets the system pick a free port, which url reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
		// A length of -1 tells the server no body follows; any other length is sent as a fixed
		// Content-Length.
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * Serves LONG_VIDEO at path and records each request's Range. The first reply announces the
	 * whole video and breaks off after 500,000 bytes; later ones honour the Range with 206.
	 */
	public static void serveBreakingOnce(HttpServer server, String path, List<String> ranges) {
		AtomicBoolean broken = new AtomicBoolean();
		server.createContext(path, exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			ranges.add(String.valueOf(range));
			if (!broken.getAndSet(true)) {
				// The full length is announced but the connection closes after 500,000 bytes, so
				// the client sees a short read.
				exchange.sendResponseHeaders(200, LONG_VIDEO.length);
				exchange.getResponseBody().write(LONG_VIDEO, 0, 500000);
				exchange.close();
				return;
			}
			// The Range's digits give the start, for example "bytes=500000-" gives 500000. The
			// reply is the rest of LONG_VIDEO from there, sent with 206.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			reply(exchange, range == null ? 200 : 206, Arrays.copyOfRange(LONG_VIDEO, from, LONG_VIDEO.length));
		});
	}

	public static void createSurface(SurfaceView view) {
		// Calls each registered callback directly, in place of the system creating the surface.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	public static void destroySurface(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
	}

	/** Runs the main looper until the condition holds, while background threads work. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 1000 rounds with a 10 ms sleep, roughly 10 s, before failing. Idling before each
		// check lets main-thread callbacks run.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}
}
