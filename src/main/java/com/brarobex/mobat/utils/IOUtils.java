package com.brarobex.mobat.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * General IO utilities
 */
public class IOUtils {
	/**
	 * Get a String response from an url
	 * @param url Url of resource
	 * @return String with contents at resource
	 * @throws IOException
	 */
	public static String getResponse(String url) throws IOException {

		URL siteURL = new URL(url);

		// The URL scheme decides the connection type, so http, https and file URLs all work.
		try (InputStream is = siteURL.openStream()) {
			return getInputStreamAsString(is);
		}
	}

	/**
	 * Generates a string with the contents of the input stream
	 * @param is InputStream to parse
	 * @return String with stream contents
	 * @throws IOException
	 */
	public static String getInputStreamAsString(InputStream is) throws IOException {

		byte[] buffer = new byte[1024];
		// collect all bytes first so multi-byte characters are not split between reads
		ByteArrayOutputStream total = new ByteArrayOutputStream();
		int r;
		// read returns -1 at the end of the stream. A zero-length read simply loops again.
		while ((r = is.read(buffer)) >= 0) {
			total.write(buffer, 0, r);
		}
		// The bytes are decoded with the platform default charset.
		return total.toString();
	}
}
