/*
 * Caches bitmaps as JPEG files on external storage and reads them back, either decoded or as a
 * shareable content URI. Each file is named by Util.getMD5String of its URL plus the .cache
 * suffix. Each constructor call points the shared static directory at the app's cache folder and
 * prunes it once. When the .cache files exceed 10 MB or free space falls under 10 MB, the oldest
 * 40% plus one of the entries are considered and those with the suffix are deleted. getImage
 * refreshes a file's modification time, so images that are read stay out of the oldest group.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class ImageFileCache {
	/**
	 * Static and reassigned by every constructor call, so all instances use the path set by the
	 * most recent construction.
	 */
	private static String CACHDIR = "TKGBlue";
	
	//存储文件的后缀名
	private static final String CACHE_SUFFIX=".cache";
	
	private static final int MB = 1024 * 1024;
	/**
	 * Both limits are in megabytes. They are compared with freeSpaceOnSd, which returns whole MB,
	 * and CACHE_SIZE is multiplied by MB for the byte total of the cached files.
	 */
	private static final int CACHE_SIZE = 10;
	private static final int FREE_SD_SPACE_NEEDED_TO_CACHE = 10;
	
	public ImageFileCache(Context context) {
		CACHDIR = "Android/data/" + getPackageName(context) + "/cache/TKGBlue";
		removeCache(getDirectory());
	}

	/**
	 * Returns an empty string if the lookup throws, which leaves an empty package segment in the
	 * cache path.
	 */
	private String getPackageName(Context context) {
		try {
			PackageInfo pi=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pi.packageName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	// 获得cache目录
	public File getDirectory() {
		// getSDPathFile returns null when storage is not mounted, and File(null, child) then
		// behaves like File(child), a relative path.
		File file = new File(getSDPathFile(), CACHDIR);
		return file;
	}
	
	public String getFileUri(Context context, File file) {
		if (file != null && file.exists()) {
			// A URI is produced only for an existing file; otherwise null is returned. The read
			// grant lets the named package open the URI without storage permission.
			Uri uri = FileProvider.getUriForFile(context, "com.gardera.ec2.fileprovider", file);
			context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			return uri.toString();
		}
		return null;
	}

	public String getFullPath(String url) {
		// Uses the same naming as saveBitmap and getImage, and returns the path whether or not the
		// file exists yet.
		String fileName = getDirectory() + "/" + Util.getMD5String(url) + CACHE_SUFFIX;
		return fileName;
	}

	public Bitmap getImage(String url) {
		String fileName = Util.getMD5String(url) + CACHE_SUFFIX;
		File file = new File(getDirectory(), fileName);
		if (file.exists()) {
			Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
			// A file that cannot be decoded is deleted, so the next lookup misses and the caller
			// can fetch and save the image again.
			if (bmp == null) {
				file.delete();
			} else {
				updateFileTime(file.getAbsolutePath());
				return bmp;
			}
		}
		return null;
	}

	private boolean removeCache(File cacheDir) {
		// listFiles returns null when the directory does not exist yet, so a fresh install reports
		// success without pruning.
		File[] files = cacheDir.listFiles();
		if (files == null) {
			return true;
		}
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}
		int dirSize = 0;
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().contains(CACHE_SUFFIX)) {
				dirSize += files[i].length();
			}
		}
		// Worked example with 10 files: removeFactor = min(10, (int)(4.0 + 1)) = 5. After the
		// oldest-first sort, the first five entries are candidates, and any without the suffix are
		// kept but still count toward the five.
		if (dirSize > CACHE_SIZE * MB || FREE_SD_SPACE_NEEDED_TO_CACHE > freeSpaceOnSd()) {
			int removeFactor = Math.min(files.length, (int) ((0.4 * files.length) + 1));
			Arrays.sort(files, new FileLastModifSort());
			for (int i = 0; i < removeFactor; i++) {
				if (files[i].getName().contains(CACHE_SUFFIX)) {
					files[i].delete();
				}
			}
		}
		// The result says whether more than CACHE_SIZE MB is still free after pruning. The
		// constructor does not read it.
		if (freeSpaceOnSd() <= CACHE_SIZE) {
			return false;
		}
		return true;
	}
	
	private class FileLastModifSort implements Comparator<File>{
		public int compare(File arg0, File arg1) {
			// Orders ascending by lastModified, so the least recently written or read files come
			// first.
			if (arg0.lastModified() > arg1.lastModified()) {
				return 1;
			} else if (arg0.lastModified() == arg1.lastModified()) {
				return 0;
			} else {
				return -1;
			}
		}
	}
	
	private File getSDPathFile() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);// 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
		}
		return sdDir;
	}
	
	private int freeSpaceOnSd() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath()); 
		// Available blocks times block size gives bytes, and dividing by MB then truncating gives
		// whole megabytes. For example, 2500 blocks of 4096 bytes is 10,240,000 bytes, about 9.77
		// MB, which returns 9.
		double sdFreeMB = ((double)stat.getAvailableBlocks() * (double)stat.getBlockSize()) / MB; 
		return (int) sdFreeMB;
	}
	
	public void saveBitmap(Bitmap bm,String url, int quality) {
		if (bm == null) {
			return;
		}
		// When free space is below the threshold, nothing is written and no pruning is attempted
		// here.
		if (FREE_SD_SPACE_NEEDED_TO_CACHE > freeSpaceOnSd()) {
			return;
		}
		String fileName = Util.getMD5String(url) + CACHE_SUFFIX;
		File dirFile = getDirectory();
		if (!dirFile.exists()) {
			boolean isCreated = dirFile.mkdirs();
			if (!isCreated) {
				return;
			}
		}
		File file = new File(dirFile, fileName);
		try {
			// createNewFile returns false for an existing file, and the FileOutputStream that
			// follows truncates it, so saving the same URL again overwrites the cached image.
			file.createNewFile();
			try (OutputStream outStream = new FileOutputStream(file)) {
				// Quality is passed to compress unchanged, on its 0 to 100 scale. JPEG output
				// drops any alpha channel.
				bm.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
				outStream.flush();
			}
		} catch (FileNotFoundException e) {
			Log.w("ImageFileCache", "FileNotFoundException");
		} catch (IOException e) {
			Log.w("ImageFileCache", "IOException");
		}
	}
	
	public void updateFileTime(String path) {
		File file = new File(path);
		long newModifiedTime = System.currentTimeMillis();
		file.setLastModified(newModifiedTime);
	}
}
