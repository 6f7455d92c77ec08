/*
 * Menu callback that dismisses the device menu and starts SFLFileSvrService through
 * activity.fileSvrIntent when MediaUtils reports it is not running. It returns true in both cases,
 * so the item always counts as handled.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.clnt.service.SFLFileSvrService;

class ServiceStartHandler implements MenuItemCallback
{
	final SFLUserDevListActivity activity;
	
	ServiceStartHandler(final SFLUserDevListActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public boolean onSelected(MenuDialogItem menuItem)
	{
		activity.dismissDeviceDialog ();
		
        boolean isRunning = MediaUtils.isServiceRunning(activity, SFLFileSvrService.class.getName());
        if(!isRunning)
        {
			activity.startService(activity.fileSvrIntent);
        }

		return true;
	}
}
