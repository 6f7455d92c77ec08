/*
 * Connects to a device picked from the device menu. It resolves an owner id from selectedDevice
 * and finds the device at selectedPosition in that owner's SourceCache. It then passes both to
 * deviceListAdapter.connectDevice and returns true only in that case.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.SourceCache;
import net.zenvalin.android.client.common.SourceRegistry;
import net.zenvalin.response.DeviceInfo;
import net.zenvalin.response.UserInfo;

class DeviceSelectHandler implements MenuItemCallback
{
	final SFLUserDevListActivity activity;
	
	DeviceSelectHandler(final SFLUserDevListActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public boolean onSelected(MenuDialogItem menuItem)
	{
		activity.dismissDeviceDialog ();
		// The connection-test dialog is shown first, whether or not a device is found below.
		activity.showDevConnTestDialog( );
		
		String upId = null;
		if(null != activity.deviceListAdapter.groupDevices)
		{
			// Index 1 is tested first and maps to the login id, so groupDevices.get(1) is never
			// read. Other indices must lie inside groupDevices, and anything else leaves upId
			// null.
			if(1 == activity.selectedDevice)
				upId = activity.getApp().getLoginId();
			else if(activity.selectedDevice >= 0  && 
					activity.selectedDevice < activity.deviceListAdapter.groupDevices.size())
				upId = ((UserInfo)activity.deviceListAdapter.groupDevices.get(activity.selectedDevice)).getUserId();
		}
		boolean handled = false;
		
		if(null != upId)
		{
			DeviceInfo devInfo = null;
			SourceCache cache = SourceRegistry.getInstance().getSource(upId);
			if(null != cache && null != cache.items && 
					activity.selectedPosition >= 0 && 
					activity.selectedPosition < cache.items.size())
			{
				devInfo = (DeviceInfo)cache.items.get(activity.selectedPosition);
				activity.deviceListAdapter.connectDevice(upId, devInfo);
				handled = true;
			}
		}
		return handled;
	}

}
