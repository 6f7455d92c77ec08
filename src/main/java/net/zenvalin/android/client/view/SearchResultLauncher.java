/*
 * A BackgroundTask whose getJob does no work. Its execute starts SFLLocalFSSearchResultActivity
 * with the stored search parameters passed as intent extras. setSearchParams must run before
 * execute for those extras to carry values. Null arguments keep the previous values, which default
 * to empty strings and a null DeviceInfo.
 */
package net.zenvalin.android.client.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.response.DeviceInfo;

class SearchResultLauncher extends BackgroundTask {

	String userId = "";
	String userName = "";
	String searchPath = "";
	String searchKeyword = "";
	DeviceInfo deviceInfo = null;
	
	SearchResultLauncher() {
		super();
	}
	

	@Override
	public ResultCode getJob() { 
		return ResultCode.MRET_SUCCESS;
	}
	
	@Override
	public boolean isReady() {
		return true;
	}

	void setSearchParams(String userId, String userName, String searchPath, String searchKeyword, DeviceInfo deviceInfo) {
		if(userId != null) {
			this.userId = userId;
		}
		if(userName != null) {
			this.userName = userName;
		}
		if(searchPath != null) {
			this.searchPath = searchPath;
		}
		if(searchKeyword != null) {
			this.searchKeyword = searchKeyword;
		}
		if(deviceInfo != null) {
			this.deviceInfo = deviceInfo;
		}
	}
	
	@Override
	public boolean execute(Handler mHandler, Context context, Runnable callback) {
		boolean callbackSet = true;
		// Returns false only when context is null. If the task is already running, it skips the
		// launch but still posts the callback.
		if(context == null) {
			callbackSet = false;
		} else if( this.isRunning() ) {
			if(callback != null) {
				mHandler.post(callback);
			}
		} else {
			Intent next = new Intent(context, SFLLocalFSSearchResultActivity.class);
			next.putExtra( "SEARCHPATH", searchPath );
			next.putExtra( "SEARCHKEYWORD", searchKeyword );
			next.putExtra( "USERID", userId );
			next.putExtra( "USERNAME", userName );
			next.putExtra( "DEVINFO", deviceInfo );
			context.startActivity(next);
			if(callback != null) {
				mHandler.post(callback);
			}
		}
		return callbackSet;
	}
}
