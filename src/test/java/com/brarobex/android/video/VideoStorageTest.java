/*
 * Checks VideoStorage's size trimming, its exclusive cache clearing, and the names and folders it
 * derives from a URL. The files are written in the Robolectric application's directories.
 */
package com.brarobex.android.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VideoStorageTest {

	private VideoStorage mStorage = new VideoStorage(RuntimeEnvironment.getApplication());

	private File video(String name, int size) throws Exception {
		// A stored-video file of the given size counts toward getCacheSize.
		File file = mStorage.getVideo(name);
		Files.write(file.toPath(), new byte[size]);
		return file;
	}

	@Test
	public void trimDeletesBiggestFirstUntilBelowTheLimit() throws Exception {
		File big = video("big", 50), middle = video("middle", 30), small = video("small", 20);
		// 100 bytes in total is below the limit of 101, so nothing is deleted.
		mStorage.trimToSize(101);
		assertEquals(100, mStorage.getCacheSize());
		// Against a limit of 50, the biggest file (50) goes first. That leaves 50, which is not
		// below the limit, so the middle file (30) goes too, leaving 20.
		mStorage.trimToSize(50);
		assertFalse(big.exists());
		assertFalse(middle.exists());
		assertTrue(small.exists());
		assertEquals(20, mStorage.getCacheSize());
		mStorage.clearVideos();
		assertEquals(0, mStorage.getCacheSize());
	}

	@Test
	public void clearCacheExclusiveKeepsOnlyTheGivenFile() throws Exception {
		File keep = mStorage.getCachedVideo("keep"), other = mStorage.getCachedVideo("other");
		Files.write(keep.toPath(), new byte[1]);
		Files.write(other.toPath(), new byte[1]);
		mStorage.clearCacheExclusive(keep);
		assertTrue(keep.exists());
		assertFalse(other.exists());
	}

	@Test
	public void hashedNamesHaveNoMinusAndSeparateFolders() {
		String url = "https://cdn.example/a.mp4";
		// The URL is chosen so that its hash is negative. Masking with 0xFFFFFFFF reads the hash
		// as unsigned before the base-36 conversion, so no minus sign appears.
		assertTrue(url.hashCode() < 0);
		assertEquals(Long.toString(url.hashCode() & 0xFFFFFFFFL, 36), mStorage.getEncryptedVideoName(url));
		assertFalse(mStorage.getEncryptedVideoName(url).contains("-"));
		// Stored and cached copies share a name but sit in different folders, and saved copies sit
		// in a third one.
		assertEquals(mStorage.getVideo(url).getName(), mStorage.getCachedVideo(url).getName());
		assertNotEquals(mStorage.getVideo(url).getParent(), mStorage.getSavedVideo(url).getParent());
		assertNotEquals(mStorage.getVideo(url).getParent(), mStorage.getCachedVideo(url).getParent());
	}
}
