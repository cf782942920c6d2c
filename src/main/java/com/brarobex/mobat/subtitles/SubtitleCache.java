/*
 * Writes subtitle text as UTF-8 files in a subtitles folder under the app's cache directory and
 * returns each file's absolute path.
 */
package com.brarobex.mobat.subtitles;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Keeps converted subtitles as files in a folder of the app's cache. The folder is their own, since
 * VideoStorage clears the files of the cache folder itself when it caches there.
 */
public class SubtitleCache {

	private static final String SUBTITLES_FOLDER = "subtitles";

	private Context mContext;

	public SubtitleCache(Context context) {
		mContext = context;
	}

	/**
	 * Writes the content to a file of the given name in the subtitles folder, replacing an older one
	 * @param content the subtitles; null writes nothing
	 * @param fileName name of the file
	 * @return the absolute path of the file, or null when there was no content
	 * @throws IOException
	 */
	public String writeToFile(String content, String fileName) throws IOException {
		if (content == null) {
			return null;
		}
		File folder = new File(mContext.getCacheDir(), SUBTITLES_FOLDER);
		// mkdirs returns false when the folder already exists, so its result is not needed. A
		// folder that cannot be made shows up as an IOException when the stream is opened.
		folder.mkdirs();
		File file = new File(folder, fileName);
		// Opening with append set to false truncates any earlier file of the same name.
		Writer writer = new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
		try {
			writer.write(content);
		} finally {
			// Closing in finally releases the file even when the write throws, and the exception
			// still propagates.
			writer.close();
		}
		return file.getAbsolutePath();
	}
}
