/*
 * Menu callback that dismisses the device menu and binds to SFLFileSvrService only if it is
 * already running, starting a foreground page load first. It always reports the item as handled.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.clnt.service.SFLFileSvrService;

class ServiceBindHandler implements MenuItemCallback
{
	final SFLUserDevListActivity activity;
	
	ServiceBindHandler(final SFLUserDevListActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public boolean onSelected(MenuDialogItem menuItem)
	{
		
		activity.dismissDeviceDialog ();
		
		boolean isRunning = MediaUtils.isServiceRunning(activity, SFLFileSvrService.class.getName());
        if(isRunning)
        {
        	activity.setRequestMessage((String)null);
			activity.onPageLoadStart(WorkType.FGWORK);
			// Flags 0 leave out BIND_AUTO_CREATE, so this bind never creates the service itself.
			activity.bindService(activity.fileSvrIntent, activity.fileSvrConn, 0);
        }

		return true;
	}
}
