/*
 * Stores bitmaps as JPEG files under a TKGBlue folder on external storage and keeps that folder
 * within limits. Each file is named by the MD5 of a caller key plus ".cache", so saveBitmap and
 * getCachePath agree on where a key lives. That lets ThirdPartyLoginHandler share a saved image by
 * its key. Constructing an instance sets the folder path and trims the folder once. Trimming
 * deletes the oldest entries when cached files pass 10 MB or free space drops below 10 MB.
 */
package com.gardera.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.unity3d.player.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class ImageFileCache {
 
	/**
	 * Static, so the path set by the latest constructor applies to every instance.
	 */
	private static String cacheFolder = "TKGBlue";

	public ImageFileCache(Context c) {
		cacheFolder = "Android/data/"+getAppPackageName(c)+"/cache/TKGBlue";
		trimCache( getCacheDir() );
	}
	
	private String getAppPackageName(Context context) {
	    try {
	        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
	    } catch (Exception ex){
	        ex.printStackTrace();
	    }
	    return "";
	}	
	
	/**
	 * Returns true when the folder can't be listed and false when external storage is not mounted.
	 * Otherwise it returns whether more than 10 MB stays free after trimming. The constructor
	 * ignores the result.
	 */
	private boolean trimCache(File f) {
		File[] files = f.listFiles();
		if( files==null ) {
			return( true );
		}
		
		// check mounted folder
	    if( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
	        return( false );
	    }
	    
	    // get max all allowed size
	    int gridCacheSizeMB	= 10;
	    int maxBytes 		= 1024 * 1024 * gridCacheSizeMB;
	    
	    // caclu the total size of old files
	    int totalSize = 0;
		for( int a=0 ; a<files.length ; a++ ) {
			if( files[a].getName().contains(".cache") ) {
				totalSize += files[a].length();
			}
		}
		
		// delete old files
		if( totalSize>maxBytes || 10>getFreeSpaceMb() ) {
			// Takes the oldest 40% of all entries plus one, e.g. 10 entries give 5, and none of an
			// empty folder. Only names containing ".cache" among them are removed, so fewer may go.
			int filesToDelete	= Math.min(files.length, (int)(files.length*0.4+1));
			// Sorted ascending by modification time, so the first filesToDelete entries are the
			// oldest.
			Arrays.sort( files, new FileAgeComparator() );
			for( int a=0 ; a<filesToDelete ; a++ ) {
				if( files[a].getName().contains(".cache") ) {
					files[a].delete();
				}
			}
		}
		
		return( getFreeSpaceMb()>10 );
	}
	
	private int getFreeSpaceMb() {
		StatFs stat = new StatFs( Environment.getExternalStorageDirectory().getPath() );
		// Available blocks times block size gives bytes. For example, 5000 blocks of 4096 bytes
		// give 20480000 bytes, which truncates to 19 MB.
		double sdAvailMb = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize();
		return( (int)(sdAvailMb/1048576) );
	}

	private File getExternalDir() {
		// check mounted folder
	    if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
	    	return( Environment.getExternalStorageDirectory() );
	    }
		return( null );
	}

	public File getCacheDir() {
		return( new File(getExternalDir(),cacheFolder) );
	}
	
	public String getCachePath( String filename ) {
		return( getCacheDir()+"/"+Util.getMD5String(filename)+".cache" );
	}
	
	private class FileAgeComparator implements Comparator {
		public int compare( Object o1, Object o2 ) {
			return( compareFiles( (File)o1, (File)o2 ) );
		}
		public int compareFiles( File f1, File f2  ) {
		    if( f1.lastModified()>f2.lastModified() ) {
		    	return( 1 );
		    } else if( f1.lastModified()==f2.lastModified() ) {
		    	return( 0 );
		    } else {
		    	return( -1 );
		    }
		}
	}
	
	//	save file into cache directory
	public void saveBitmap( Bitmap bitmap, String filename, int quality ) {
		if( bitmap==null )
			return;

	    // Saving is skipped, with no log, when under 10 MB is free; this is the same threshold
	    // trimCache uses.
	    if( 10>getFreeSpaceMb() ) {
	        return;
	    }
		
		String keyFN = Util.getMD5String(filename) + ".cache";
		File dir = getCacheDir();

	    if( !dir.exists() && !dir.mkdirs() )
	        return;
		
	    File file = new File( dir, keyFN );
	    try {
	        // The return value is ignored. FileOutputStream truncates any existing file, so saving
	        // the same key again replaces the earlier image.
	        file.createNewFile();
	        try( OutputStream outStream = new FileOutputStream( file ) ) {
	            // Always JPEG, whatever the key's extension; quality is on Bitmap.compress's 0 to
	            // 100 scale.
	            bitmap.compress( Bitmap.CompressFormat.JPEG, quality, outStream );
	            outStream.flush();
	        }
	        return;
			
	    } catch( FileNotFoundException e ) {
	        Log.w( "ImageFileCache","FileNotFoundException");
	    } catch( IOException e ) {
	        Log.w( "ImageFileCache","IOException");
	    }
	}
	
}
