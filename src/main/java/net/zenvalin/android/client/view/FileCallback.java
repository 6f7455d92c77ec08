/*
 * Handles a pick from the save-as device menu. It closes the dialog and requires a DeviceInfo tag,
 * a nonzero task id and a peer protocol version of 2 or more. It then lets the activity process
 * the task result and starts a listing on that device, which finishes in a FileCallbackRunnable
 * holding this object.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.TaskHolder;
import net.zenvalin.response.DeviceInfo;

class FileCallback 
	implements MenuItemCallback
{
	final SFLRecvMsgListActivity activity ;
	String fileName ;
	/**
	 * Zero means unset: onSelected returns false until setTaskId stores a nonzero id.
	 */
	long	taskId ;
	
	FileCallback(SFLRecvMsgListActivity activity, String fileName)
	{
		this.activity = activity ;
		this.fileName = "" ;
		
		this.taskId = 0 ;
		
		// A null name becomes empty, so the cache lookup and the listing never receive null.
		this.fileName = fileName ;
		if (null == this.fileName)
		{
			this.fileName = "" ;
		}	
	}
	
	public void setTaskId(long taskId)
	{
		this.taskId = taskId ;
	}
	
	@Override
	public boolean onSelected(MenuDialogItem item)
	{
		// Runs before any check, so the dialog closes even when the pick is then rejected.
		activity.dismissSaveAsDialog() ;	
				
		if (item == null)
		{
			return false ;
		}

		Object tag = item.getTag() ;
		if ((tag == null) || !(tag instanceof DeviceInfo))
		{
			return false ;
		}
	
		if (0 == taskId)
		{
			return false ;
		}
		
		DeviceInfo devInfo = (DeviceInfo)tag ;
		
		// the peer's protocol version is too old for this request
		if (devInfo.getProtoVerCode() < 2)
		{
			Resources res = activity.getResources() ;
			if (null != res)
			{
				String infoMsg = res.getString(R.string.upgrade_svr_msg) ;
				activity.showAlert(res.getString(R.string.notify), infoMsg, 0, true) ;
			}
			
			return false ;
		}

		if (!activity.processResult(taskId, activity.session))
		{
			return false ;
		}

		// The display name is the cached value for fileName, or fileName itself when the cache has
		// none.
		if (activity.msgLoader.startListing(devInfo.getUpId(), 
				fileName, 
				TextUtil.nonNullOrDefault(AppPrefs.getInstance().getCacheValue(fileName), fileName, false), 
				"",
				new FileCallbackRunnable(this)))
		{
			Resources res = activity.getResources() ;
			activity.setRequestMessage(res.getString(R.string.processing)) ;
			activity.beginCancelableRequest() ;
		}
		else
		{
			// If the listing does not start, the TaskHolder task is cleared, yet the method still
			// returns true.
			TaskHolder.getInstance().clearTask() ;
		}
		
		return true ;
	}
}
