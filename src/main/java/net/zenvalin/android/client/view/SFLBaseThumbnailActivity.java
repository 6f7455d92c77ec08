package net.zenvalin.android.client.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.ImageLoader;
import net.zenvalin.android.client.common.ThumbnailCache;
import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;

/**
 * Common class for the thumbnails
 *
 */

public abstract class SFLBaseThumbnailActivity extends SFLBaseLogOnActivity
{
  //**************************************************
  //* member variables
  //**************************************************
  
  /**
   * Define Empty byte[]
   */
  static final byte[]                 EMPTY_BYTES         = new byte[0];
  
  
  ImageLoader                     imageLoader           = new ImageLoader();

  //**************************************************
  //* e n d  member variables
  //**************************************************
  
  
  /**
   * Gets the icon resource for the entry.
   *
   * @param task - the entry [nullable]
   * @param sPath - the path
   * @return the icon resource
   */
  protected int getThumbnailType(FileEntryResponse task, String sPath)
  {
  	// A null entry is treated as a plain file: TYPE_FILE, empty MIME type, neither streaming nor
  	// shared.
  	FileType type             = null;
  	String   sMime            = "";
  	boolean  isStreaming      = false;
  	boolean  bShared          = false;
  	int      nLocked          = 0;
  	
  	if (null != task)
  	{
  		type = task.getState();
  		sMime = task.getMimeType();
  		isStreaming = task.isStreaming();
  		bShared = task.isShare();
  		
  		if (task instanceof DirectoryEntryResponse)
  		{
  			// Only directories supply a position. It is passed on as nLocked, so the marker set in
  			// onDirectoryChosen changes the icon.
  			nLocked = (((DirectoryEntryResponse)task).getPosition());
  		}
  	}
  	else
  	{
  		type = FileType.TYPE_FILE;
  	}  // end if-else (null != task)
  	
    return FileUtils.getFileIconRes(type, sMime, isStreaming, nLocked, bShared, sPath);
  }

 
  //**************************************************
  //* Member methods
  //**************************************************

  /**
   * Display a file icon.
   *
   * @param nResId - the icon resource
   * @param oFileIcon - the image view [nullable]
   */
	protected abstract void setFileIcon(int nResId, ImageView oFileIcon);


  /**
   * Display a thumbnail
   *
   * @param oBmpTemp - the bitmap to be shown
   * @param oFileIcon - the image view [nullable]
   */
  protected abstract void setThumbnail(Bitmap oBmpTemp, ImageView oFileIcon);


  /**
   * Cancel the thumbnail loading for the view.
   * 
   * @param oImageView - the ImageView
   */
  protected void releaseThumbnail(ImageView oImageView)
  {
  	// Cancels any pending load for this view.
  	imageLoader.cancelView(oImageView);
  }

  
  /**
   * Add the thumbnail to the queue list.
   * 
   * @param oFilePath - the path to the file
   * @param logicalDirPath - the logical directory path
   * @param oTargetURL - the target URL
   * @param sPassword - the password
   * @param nFileSize - The size of file. 
   * @param oImageView - the ImageView
   */
  protected boolean loadThumbnail(String oFilePath, String logicalDirPath, String oTargetURL, String sPassword, long nFileSize, ImageView oImageView)
  {
    return imageLoader.load(oFilePath, logicalDirPath, oTargetURL, sPassword, nFileSize,oImageView);
  }
  
  /**
   * Perform the download of the thumbnail data.
   *
   * @param sPath - the path to the cached store 
   * @param sUrlTemp - the file URL
   * @param sUsername - the username for the login [nullable]
   * @param sPassword - the password for the user
   * @return the thumbnail data 
   */
  protected abstract byte[] downloadThumbnail(String sPath, String sUrlTemp, String sUsername, String sPassword);
	
	protected abstract void onThumbnailChanged();
	
	protected void clearThumbnails()
	{
		// Drops pending loads; startSearch calls this before every new search.
		imageLoader.clearQueue();
	}
	
	protected final String getEmptyString()
	{
		return "";
	}

  protected ThumbnailCache getThumbnailTask(String sSourcePath, String sTargetURL)
  {
    return imageLoader.prepareDiskCache(sSourcePath, sTargetURL);
  }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		// The loader is set up here and its queue is stopped in onDestroy.
		imageLoader.init(this.getCacheDir(),2,new ThumbnailCallbacks(this));
	}  // end method onCreate


	/**
	 * Performs additional operations when the activity is resumed.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	  public void onDestroy()
	  {
	    super.onDestroy();
	    imageLoader.stopQueue();
	  }
}
