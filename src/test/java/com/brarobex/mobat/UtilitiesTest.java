/*
 * Tests IOUtils.getResponse by reading a body served by a local HTTP server, and SrtConverter by
 * turning a JSON cue list into SRT text or null.
 */
package com.brarobex.mobat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brarobex.mobat.subtitles.SrtConverter;
import com.brarobex.mobat.utils.IOUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	@Test
	public void getResponseReadsTheWholeBodyWithMultiByteCharacters() throws Exception {
		StringBuilder body = new StringBuilder();
		// Each é takes 2 UTF-8 bytes and € takes 3, so the body is 5000 bytes for 2000 characters;
		// exact equality fails if a character cut at a read boundary is decoded wrongly.
		for (int i = 0; i < 1000; i++) body.append("é€");
		HttpServer server = Host.startServer();
		server.createContext("/text", exchange -> Host.reply(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8)));
		try {
			assertEquals(body.toString(), IOUtils.getResponse(Host.url(server, "/text")));
		} finally {
			// Stopping in finally frees the server even when the assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void srtNumbersCuesAndFormatsTimes() {
		String json = "{\"subtitles\":[{\"start\":0,\"end\":999,\"text\":\"One\"},"
				+ "{\"start\":3725500,\"end\":3726000,\"text\":\"Two\"}]}";
		// 3725500 ms is 1 h, 2 min, 5.5 s, giving 01:02:05,500; cues are numbered from 1 and each
		// ends with a blank line.
		assertEquals("1\n00:00:00,000 --> 00:00:00,999\nOne\n\n2\n01:02:05,500 --> 01:02:06,000\nTwo\n\n",
				SrtConverter.getSrtSubtitles(json));
		// A cue lacking end or text yields null, and so does input that is not JSON.
		assertNull(SrtConverter.getSrtSubtitles("{\"subtitles\":[{\"start\":1}]}"));
		assertNull(SrtConverter.getSrtSubtitles("not json"));
	}
}
