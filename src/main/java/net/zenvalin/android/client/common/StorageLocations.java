/*
 * Supplies the fixed table of bookmark locations, display names for bookmark ids, and the
 * databases of the file info store. One shared instance holds a base directory, and the bookmark
 * and lookup databases are created in it. getDownloadPath reads the record stored under id
 * 0x4000003B through that instance. Name lookups go through a cache that is filled from the table
 * on first use.
 */
package net.zenvalin.android.client.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Hashtable;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.store.BookmarkLookupDb;
import net.zenvalin.store.FileInfo;
import net.zenvalin.store.BookmarkStore;
import net.zenvalin.store.FileInfoStore;

public class StorageLocations extends FileInfoStore {
	/**
	 * Created when the class loads; getInstance returns this same object every time.
	 */
	private static StorageLocations INSTANCE = new StorageLocations();

	/**
	 * Display paths are resolved from external storage when the class loads. The three extra
	 * storage entries have empty paths, and two entries share the Download folder under different
	 * ids and labels.
	 */
	static BookmarkEntry[] STORAGE_LOCATIONS = {
			new BookmarkEntry(
					0x40000000,
					StorageType.MAINSTORAGE,
					"/sdcard",
					Environment.getExternalStorageDirectory().getAbsolutePath(),
					R.string.bookmark_mainstorage
			),
			new BookmarkEntry(
					0x40000013,
					StorageType.EXTSTORAGE1,
					"", "", R.string.bookmark_extstorage1
			),
			new BookmarkEntry(
					0x40000014,
					StorageType.EXTSTORAGE2,
					"", "", R.string.bookmark_extstorage2
			),
			new BookmarkEntry(
					0x40000015,
					StorageType.EXTSTORAGE3,
					"", "", R.string.bookmark_extstorage3
			),
			
			new BookmarkEntry(
					0x4000003B,
					StorageType.NORMAL,
					"/sdcard/Download",
					new File(Environment.getExternalStorageDirectory(), "Download").getAbsolutePath(),
					R.string.bookmark_sfilelinkdownload
					),
					
			new BookmarkEntry(
					0x40000045,
					StorageType.NORMAL,
					"/sdcard/Download",
					new File(Environment.getExternalStorageDirectory(), "Download").getAbsolutePath(),
					R.string.bookmark_download
					),
			new BookmarkEntry(
					0x4000004F,
					StorageType.NORMAL,
					"/sdcard/DCIM", 
					new File(Environment.getExternalStorageDirectory(), "DCIM").getAbsolutePath(),
					R.string.bookmark_gallery
					),
			new BookmarkEntry(
					0x40000059,
					StorageType.NORMAL,
					"/sdcard/Music",
					new File(Environment.getExternalStorageDirectory(), "Music").getAbsolutePath(), 
					R.string.bookmark_music
					),
			new BookmarkEntry(
					0x40000063,
					StorageType.NORMAL,
					"/sdcard/Movies",
					new File(Environment.getExternalStorageDirectory(), "Movies").getAbsolutePath(),
					R.string.bookmark_movie
					),
			new BookmarkEntry(
					0x4000006D,
					StorageType.NORMAL,
					"/sdcard/Pictures/Screenshots", 
					new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots").getAbsolutePath(),
					R.string.bookmark_screenshot
					),
			new BookmarkEntry(
					0x40000077,
					StorageType.NORMAL,
					"/sdcard/KakaoTalkDownload",
					new File(Environment.getExternalStorageDirectory(), "KakaoTalkDownload").getAbsolutePath(),
					R.string.bookmark_kakaotalkdownload
					)					
	};
	
	/**
	 * Maps storage id to label resource id; it is filled once from the table and guarded by its
	 * own lock.
	 */
	static Hashtable nameCache = new Hashtable();
	
	public static String getBookmarkName(Context ctx, int bookMarkId) {
		String result = "";
		Integer resId = 0;
		
		do {
			// fast cache reading.
			synchronized (nameCache) {
				// Only an empty cache is filled, so the first caller builds it and later callers
				// reuse it.
				if ( nameCache.isEmpty() ) {
					for ( BookmarkEntry entry : STORAGE_LOCATIONS ) {
						if ( null == entry ) continue;
						nameCache.put(entry.storageId, entry.labelResId);
					}
				}
				
				// An unknown id gives 0, which makes the method return an empty string.
				resId = (Integer)nameCache.get(bookMarkId);
				if ( null == resId ) {
					resId = 0;
				}
			}
			
			// Without a context, or for an id with no label, the result stays empty.
			if ( null == ctx || null == resId || 0 == resId ) break;
			result = ctx.getString(resId);
		} while (false);
		return result;
	}
	
	public static BookmarkEntry[] getStorageEntries() {
		// Returns the shared array itself, not a copy.
		return STORAGE_LOCATIONS;
	}
	
	public static StorageLocations getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Holds an empty relative path until setBaseDirectory succeeds.
	 */
	private File baseDir = new File("");
	
	public boolean setBaseDirectory(File dir) {
		boolean result = false;
		
		do {
			// A null or non-directory argument returns false and keeps the previous base
			// directory.
			if ( null == dir || !dir.isDirectory() ) break;
			baseDir = dir;
			result = true;
		} while (false);
		
		return result;
	}

	@Override
	protected BookmarkStore newBookmarkStore() {
		
		// Uses baseDir as it is at call time, so setBaseDirectory has to run first for the
		// database file to land in that directory.
		return new BookMarkDb(baseDir);
	}

	@Override
	protected BookmarkLookupDb newLookupDb() {

		return new BookMarkLookupDb(baseDir);
	}
	
	public String getDownloadPath() {
		String ret="";
		
		FileInfo fileInfo = null;
		
		try {
			fileInfo = newRecord();
			// Loads through the shared instance, not this object. A failed load or an empty stored
			// name falls back to the Download folder on external storage.
			if ( ResultCode.MRET_SUCCESS == getInstance().load(0x4000003B, fileInfo) ) {
				ret = fileInfo.getName();
			}
			else {
				ret = "";
			}
			
			if ( null == ret || ret.isEmpty() ) {
				ret = new File(Environment.getExternalStorageDirectory(),
				"Download").getAbsolutePath();
			}
		}
		catch ( Exception e ) {
			// On an exception, the method returns the current value of ret, which is empty if
			// creating the record failed.
			e.printStackTrace();
		}
		
		return ret;
	}
}
