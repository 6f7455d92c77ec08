package net.zenvalin.android.client.common;

import app.archive.TextUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Stores thumbnail (small) images in a file cache directory
 * cache <br>
 * 
 * Last modified time of the thumbnail file is used to manage
 * removal of old objects (least recently used = LRU). 
 */
public class ThumbnailCache {
	
	private int version = 1;
	
	Object lock= new Object();
	
	// Added to file prefix to avoid name conflicts, and denote the tag
	// associated with this object
	private String prefix = "sfl_" + "thumbnail";	
	
	// Cache directory
	private File directory = null;
	
	/**
	 * Simple constructor. Sets location to "thumb" under "baseDir",
	 * and sets the given namespace.
	 * @param baseDir  Base directory
	 * @param namespace  Namespace for thumbnail (long enough and unique)
	 */
	public ThumbnailCache(File baseDir, String namespace) {
		setLocation(baseDir, namespace);
	}
	
	/**
	 * Trims accumulated thumbnails. Executes flushing of thumbnail cache
	 * if cache sum size is at least maxTotalSize. Never will delete any 
	 * files that are less than minAgeMsec milliseconds old. 
	 * @param cacheRootBase Base of the cache root
	 * @param maxTotalSize Maximum total size of files
	 * @param minAgeMsec Minimum age of an file before it can be deleted
	 */
	public static void trimCache(File cacheRootBase, long maxTotalSize, int minAgeMsec) {

		if (cacheRootBase == null)
			return;
		
		// Check thumbnail directory
		File thumbnailDir = new File(cacheRootBase, "thumb");

		if (! thumbnailDir.isDirectory())
			return;
		
		// Calculate the sum of cache size
		long cacheSize = 0;
		// The time is read once, so every file is aged against the same instant.
		long now = System.currentTimeMillis();
		
		// Scan cache directory
		// Any file found, that is at least minAgeMsec old, will be considered
		// for deletion
		File [] deleteCandidate = new File [100];
		// At most 100 old files are collected per run. Files beyond that still add to cacheSize
		// but wait for a later call.
		int deleteCount = 0;	// How many files in deleteCandidate		
		
		File []tentativeLst = thumbnailDir.listFiles();
		// Only names starting with "sfl_" count. That matches every prefix setLocation builds,
		// whatever the namespace, so one trim covers all namespaces in the directory.
		for (File tmp : tentativeLst) {
			
			if (tmp == null)
				continue;
			
			// Filter out non-cache files: missing cache prefix
			if (! tmp.getName().startsWith("sfl_"))
				continue;
			
			// Add to total cache size
			cacheSize+= tmp.length(); 
			
			// Add it as a deletion candidate
			if ((deleteCount < deleteCandidate.length) && 
					(minAgeMsec <= (now - tmp.lastModified())))
				deleteCandidate[deleteCount++] = tmp;
		}	

		// Has the cache reached maxTotalSize?
		if (cacheSize < maxTotalSize)
			return;

		// Do a best run to delete all accumulated candidates
		for (int pos = 0; pos < deleteCount; pos++)
			if (deleteCandidate[pos] != null)
				deleteCandidate[pos].delete();
	}
	
	/**
	 * Takes Tags and constructs a unique file name
	 * @param primaryTag  Primary tag
	 * @param uriString   File/web uri string
	 * @param secondaryTag Secondary tag
	 * @return Cache file name, or "null" if failed
	 */
	protected String buildFileName(String primaryTag, String uriString, String secondaryTag) {
		
		// Check URI 
		if (uriString == null)
			return null;
		
		// Null tags count as empty, so a null tag and an empty tag map to the same file.
		String pt = primaryTag;
		String st = secondaryTag;
		
		// Create missing tags
		if (pt == null)
			pt= "";
		if (st == null)
			st= "";
		
		StringBuffer tmpSb = new StringBuffer();
		
		// Hash string is used to create condensed tag, linked to the file path
		tmpSb.append(pt).append(uriString).append(st);		
		// The hash keeps both tags and the full path in the name while keeping it short. A
		// negative hash gives a leading '-'.
		int hashCode = tmpSb.toString().hashCode(); 
		
		// Keep only hash code and the filename, remove path
		tmpSb.delete(0, tmpSb.length());		
		tmpSb.append(hashCode);
		tmpSb.append(TextUtil.baseName(TextUtil.toNativeSeparators(uriString)));
		// Removes backslash, slash, dot, colon and space, so the name has no separators or
		// extension dot. For example, "-123pic.jpg" becomes "-123picjpg".
		String retval = tmpSb.toString().replaceAll("[\\\\/\\.: ]", ""); 
		
		return retval;
	}	
	
	/**
	 * Sets the Thumbnail namespace. Can be called anytime, but must be 
	 * set to same namespace to retain previously stored thumbnails.
	 * @param baseDir Base directory for "thumb" subdirectory
	 * @param namespace String identifier for the caching. Used to identify
	 * possible cache files for cleanup. If null, the current prefix is kept. 
	 */
	public void setLocation(File baseDir, String namespace) {
		
		// Check file tag length. 
		if (namespace != null) {
			
			// Ideal file-tag length is at least 10 characters
			if (namespace.length() < 10) {
				// Namespaces shorter than 10 characters are padded with '#' up to 10. For example,
				// "abc" gives "sfl_abc#######".
				StringBuffer sb= new StringBuffer();

				sb.append("sfl_");
				sb.append(namespace);

				// pad tag to minimal length
				for (int ii= namespace.length(); ii < 10; ii++)
					sb.append('#');
				prefix= sb.toString();
			}
			else {
				prefix= "sfl_" + namespace;
			}
		}

		// Check and create default location
		if (baseDir == null) {
			// Without a baseDir the previous directory is kept. Only a first call without one
			// falls back to the working directory.
			if (directory == null)
				directory = new File(".");
		}
		else
			directory = new File(baseDir, "thumb");
			
		// Creation is best effort; save recreates the directory if a write fails.
		if (! directory.exists())
			directory.mkdirs();
	}	

	/**
	 * Saves a thumbnail. The id generation, allows tags, file name and
	 * a secondary tag. 
	 * @param primaryTag  Primary tag
	 * @param uriString   File/web uri string
	 * @param secondaryTag Secondary tag
	 * @param data Data to be stored
	 * @param override If TRUE, then an existing object will be overwritten
	 * @return true = success
	 */
	public boolean save(String primaryTag, String uriString, String secondaryTag, byte[] data, boolean override) {
		
		boolean retval= false;
		String fileTag = buildFileName(primaryTag, uriString, secondaryTag);
		FileOutputStream output= null;
		
		// Check filename
		if (fileTag == null)
			return retval;
		
		// The name is the namespace prefix plus the tag, so after a namespace change earlier files
		// are no longer found.
		File thumb = new File(directory, prefix + fileTag);
		
		// Check override
		if (thumb.exists())
			if (! override)
				return retval;
		
		// Try to write, retry while the directory has to be recreated
		for (int retry= 0; retry < 5; ++retry) {
			// Up to 5 attempts. Another attempt happens only when the directory has vanished and
			// was recreated.
			try {
				output= new FileOutputStream(thumb);
				// The finally block still closes the stream after the return below.
				output.write(data);
				
				// Success ! Close does not need be OK, if all the 
				// data is already written
				return true;
			}
			catch (Exception fail) {
				// Force close
				if (output != null) {
					try {
						output.close();
						// Nulled so the finally block does not close it a second time.
						output= null;
					}
					catch (Exception done) {
						// Do nothing
					}
				}
				
				// Failed. Remove the file and give up, or recreate
				// the missing directory and retry
				if (directory.exists()) {
					
					// Already exists. Remove file if exists
					if (thumb.exists())
						thumb.delete();
					// The directory exists, so recreating it would not help. Stop after removing
					// any partial file.
					break;
				}
				else {
					// Recreate dir
					directory.mkdirs();
				}
			}
			finally {
				// Close file, if required
				if (output != null) {
					try {
						output.close();
					}
					catch (Exception ioe) {
						// Do nothing
					}
				}
			}
		}

		return retval;
	}

	/**
	 * Loads a thumbnail from the cache. 
	 * @param primaryTag  Primary tag
	 * @param uriString   File/web uri string
	 * @param secondaryTag Secondary tag
	 * @return retrieved thumbnail, or null if does not exist or reading failed
	 */
	public byte [] load(String primaryTag, String uriString, String secondaryTag) {

		String fileTag = buildFileName(primaryTag, uriString, secondaryTag);
		byte [] retval= null;

		// Check filename
		if (fileTag == null)
			return retval;

		// Check and read file
		File thumb= new File(directory, prefix + fileTag);

		if (! thumb.exists())
			return retval;

		FileInputStream is= null;

		// Files over 2 MB are refused, which keeps the buffer bounded and the length within int
		// range. Touching the modified time marks the file as recently used, so trimCache's
		// minimum age check skips it.
		try {
			is = new FileInputStream(thumb);

			// Check max alloc size (2 MB)
			if ((thumb.length() < 0) || (thumb.length() > (2 * 1024 * 1024)))
				return retval;

			// Read data
			byte [] data= new byte [(int)thumb.length()];

			// Update date to retrieved. Best effort
			thumb.setLastModified(System.currentTimeMillis());	    

			FileUtils.readFully(is, data);
			retval= data;
		} 
		catch (Exception fail) {
			// return failed val
		} 
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception amDone) {
					// do nothing
				}
			}
		}

		return retval;
	}
	
	/**
	 * Checks if the thumbnail cache contains an uri
	 * @param primaryTag  Primary tag
	 * @param uriString   File/web uri string
	 * @param secondaryTag Secondary tag
	 * @return true if a cached thumbnail file exists
	 */
	public boolean contains(String primaryTag, String uriString, String secondaryTag) {
		
		String fileTag = buildFileName(primaryTag, uriString, secondaryTag);

		// Failed ? Check filename
		if (fileTag == null)
			return false;

		// Check file
		File thumb= new File(directory, prefix + fileTag);

		return thumb.exists();		
	}
}
