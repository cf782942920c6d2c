package com.brarobex.android.video;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Manage the allowed saving directories for the video caching.
 */

public class VideoStorage {
	private File mVideoStorage; 
	private File mSavedStorage;
	private File mVideoCache;
	
	public VideoStorage (Context context){
		
		// Videos and saved files always go under the external storage root, even when it is not
		// mounted. Only the cache falls back to the app's internal cache directory.
		mVideoStorage = new File(Environment.getExternalStorageDirectory(), "/Android/data/"+ context.getPackageName()+"/files/videos/");
		mSavedStorage = new File(Environment.getExternalStorageDirectory(), "/Android/data/"+ context.getPackageName()+"/files/saved/");
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			mVideoCache = new File(Environment.getExternalStorageDirectory(),"/Android/data/"+ context.getPackageName()+"/files/cache/");
		else mVideoCache = context.getCacheDir();
		if(!mVideoStorage.exists()) mVideoStorage.mkdirs();
		if(!mSavedStorage.exists()) mSavedStorage.mkdirs();
		// Uses mkdir, which does not create missing parents. When external storage is mounted, the
		// shared files/ parent was already made by the mkdirs calls above.
		if(!mVideoCache.exists()) mVideoCache.mkdir();
	}
	
	/**
	 * Get a temporary file. The cached video is rewritten every time
	 * @return a file representing the cached video
	 */
	public File getCachedVideo(String videoName){
		return new File(mVideoCache, getEncryptedVideoName(videoName));
	}
	
	public String getEncryptedVideoName(String videoName) {
		// The mask turns a negative hash into its unsigned value, so a name never has a minus
		// sign. For example, hash -1 gives 4294967295, written as "1z141z3". Names with equal
		// hashes map to the same file.
		return Long.toString(videoName.hashCode()  & 0xFFFFFFFFL,36);
	}
	
	/**
	 * Get the complete video reference
	 * @return a file in the video storage directory for the given url
	 */
	public File getVideo(String videoName){
		return new File(mVideoStorage, getEncryptedVideoName(videoName));
	}

	public File getSavedVideo(String videoName){
		return new File(mSavedStorage, getEncryptedVideoName(videoName));
	}
	
	public void clearVideos(){
		File[] files = mVideoStorage.listFiles();
		if(files != null) for(File file : files) file.delete();
	}
	
	public void clearCacheExclusive(File video){
		File[] files = mVideoCache.listFiles();
		// Deletes every cache file except the given one. Files are matched by absolute path.
		if(files != null) for(File file : files) if(!file.getAbsolutePath().equals(video.getAbsolutePath())) file.delete();
	}
	/**
	 * Transfer the data from the cache storage to a new file on the supplied storage path
	 * @param cache - the cache file
	 * @param output - the file used to transfer the content of the cache and to handle the video from now
	 */
	protected boolean transferCacheToStorage(File cache, File output){
		boolean transferred = false;
    	try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(cache));
			BufferedOutputStream bus = new BufferedOutputStream (new FileOutputStream (output))) {
	    	byte[] buffer = new byte[1024];
			int read;
			while((read = bis.read(buffer)) != -1) bus.write(buffer, 0, read);
			bus.flush();
			transferred = true;
		} catch (Exception e) { }
    	return transferred;
	}
	

	/**
	 * Calculates the total size occupied by the videos in the saving directory
	 * @return the size in bytes
	 */
	public long getCacheSize(){
		File[] files = mVideoStorage.listFiles();
		long size = 0;
		// Counts only the video storage directory, not the cache or saved directories.
		if(files != null) for(File file : files) size += file.length();
		return size;
	}
	
	/**
	 * Trim the saving cache directory to a size, deleting the biggest files first
	 * @param maxCacheSize
	 */
	public void trimToSize(long maxCacheSize){
		File[] files = mVideoStorage.listFiles();
		if(files != null){
			Arrays.sort(files, new FileSizeComparator());
			long current_size = getCacheSize();
			for(File file : files){
				// Stops only once the total is strictly below the limit. Example with files of 50,
				// 30 and 20 bytes and a limit of 50: deleting the 50-byte file brings the total
				// from 100 to 50, which is not below the limit, so the 30-byte file is deleted
				// too, leaving 20.
				if(current_size<maxCacheSize) break;
				current_size -= file.length();
				file.delete();
			}						
		}
	}
	
	/**
	 * A comparison to order the cache. The top entry is the greater
	 */
	private final class FileSizeComparator implements Comparator<File>{
		@Override
		public int compare(File file1, File file2) {
			// Sorts by descending length, so trimToSize deletes the biggest file first.
			return (file1.length()>file2.length())?-1:(file1.length()<file2.length())?1:0;
		}
	}
	
	
}
