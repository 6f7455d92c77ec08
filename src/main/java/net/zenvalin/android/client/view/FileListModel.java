/*
 * Holds session and media settings for the local content list screen and, when executed, starts
 * SFLLocalContentListActivity with them as intent extras. Callers set values through setSession
 * and setMediaInfo before execute, which reads them only when it builds the intent. isReady and
 * getJob report readiness and success unconditionally.
 */
package net.zenvalin.android.client.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.IntentCallback;
import net.zenvalin.response.DeviceInfo;

class FileListModel extends BackgroundTask {
	String userId = "";
	String userName = "";
	String mediaType = "";
	String albumId = "";
	/**
	 * filter starts as null, unlike the string fields above, so it is sent as a null extra until
	 * setSession gives it a value.
	 */
	String filter = null;
	SendType fileHandleMode = null;
	IntentCallback intentCallback = null;
	DeviceInfo devInfo = null;
	
	@Override
	public boolean isReady() {
		return true;
	}
	
	@Override
	public ResultCode getJob() {
		return ResultCode.MRET_SUCCESS;
	}
	
	/**
	 * Set local media type and album id
	 * 
	 * @param mediaType The media type
	 * @param albumId The album id of the media type
	 */
	public void setMediaInfo(final String mediaType, final String albumId) {
    	// A null or empty argument leaves the earlier value in place, so each field can be updated
    	// on its own.
    	if(null != mediaType && !mediaType.isEmpty()) {
    		this.mediaType = mediaType;
    	}
    	
    	if(null != albumId && !albumId.isEmpty()) {
    		this.albumId = albumId;
    	}
    }
	
	/**
	 * Set user profile information for next task run
	 */
	void setSession(final String userId,
			        final String userName,
			        final String filter,
			        final SendType fileHandleMode,
			        final DeviceInfo devInfo) {
		if(null != userId){
			this.userId = userId;
		}
		if(null != userName){
			this.userName = userName;
		}
		if(null != devInfo){
			this.devInfo = devInfo;
		}
		// Unlike the three fields above, filter and fileHandleMode are overwritten even with null.
		this.filter = filter;
		this.fileHandleMode = fileHandleMode;
	}

	@Override
	public boolean execute(final Handler handler, final Context context, final Runnable callback) {
	    if(null == context){
			return false;
		}
	    
	    // While the task is running, no activity is started, but the callback is still posted and
	    // true is returned.
	    if(this.isRunning())
	    {
	    	if(null != callback){
				handler.post(callback);
			}
			return true;
	    }

		if(null != context){
			if(this.isRunning())
		    {
		    	if(null != callback){
					handler.post(callback);
				}
				return true;
		    }
			
			// Launch file browser activity directly
			Intent i = new Intent(context, SFLLocalContentListActivity.class);
            i.putExtra("USERID", this.userId);
            i.putExtra("USERNAME", this.userName);
            i.putExtra("FILTER", this.filter);
            i.putExtra("FILEHANDLEMODE", this.fileHandleMode);
            i.putExtra("DEVINFO", this.devInfo);
            
            i.putExtra("MEDIATYPE", this.mediaType);
            i.putExtra("ALBUMID", this.albumId);
            
            context.startActivity(i);
            
            // The callback is posted only after startActivity has been called.
            if(null != callback){
				handler.post(callback);
			}
		}
		return true;
	}
}
