/*
 * Menu callback that dismisses the device menu and opens a dialog to edit one device's name and
 * description; it returns true only when that dialog is shown.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import app.archive.TextUtil;

import net.zenvalin.android.client.common.EditDeviceInfoDialog;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.SourceCache;
import net.zenvalin.android.client.common.SourceRegistry;
import net.zenvalin.response.DeviceInfo;

import net.zenvalin.android.clnt.R;

class DeviceInfoHandler implements MenuItemCallback
{
	final SFLUserDevListActivity activity;
	
	DeviceInfoHandler(final SFLUserDevListActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public boolean onSelected(MenuDialogItem menuItem)
	{
		
		activity.dismissDeviceDialog ();
		
		boolean handled = false;
		Resources res = activity.getResources();
		SourceCache cache = null;
		// A cache is looked up only when groupDevices is loaded and selectedDevice is 1, and then
		// always for the login id. Any other selection leaves cache null.
		if(activity.deviceListAdapter.groupDevices != null && 1 == activity.selectedDevice)
		{
			cache = SourceRegistry.getInstance().getSource(activity.getApp().getLoginId());
		}

		DeviceInfo devInfo = null;
		// selectedPosition must fall inside cache.items, so a position past the end of a shorter
		// list is skipped instead of throwing.
		if(null != cache && null != cache.items &&
				activity.selectedPosition >= 0 &&
				activity.selectedPosition < cache.items.size())
		{
			devInfo = (DeviceInfo)cache.items.get(activity.selectedPosition);
			EditDeviceInfoDialog nameDialog = new EditDeviceInfoDialog(activity);
			// menuCallback, which is also set as the dialog's left-button listener, receives the
			// device's upId and the dialog before it is shown.
			activity.menuCallback.setItem(devInfo.getUpId(), nameDialog);
			// Through TextUtil.defaultIfEmpty, the message chooses between device name and upId,
			// and the name field between display name and device name.
			nameDialog.setTitle(res.getString(R.string.moddevinfo)).
				setMessage(TextUtil.defaultIfEmpty(devInfo.getDevName(), devInfo.getUpId())).
				setNameHint(res.getString(R.string.devname_input_msg)).
				setNameText(TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName())).
				setDescHint(res.getString(R.string.devdesc_input_msg)).
				setDescText(devInfo.getDesc()).
				setLeftListener(activity.menuCallback).show();
			handled = true;
		}

		return handled;
	}

}
