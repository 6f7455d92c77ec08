/*
 * Submits an edited account name and email. On click, it reads both from the UserInfoEditDialog
 * set through setEntry and passes them, with the dialog, to activity.updateAccountInfo. Without an
 * entry, a click does nothing.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import net.zenvalin.android.client.common.UserInfoEditDialog;

class DeviceClickListener implements View.OnClickListener
{
	final SFLUserAccountSettingActivity activity;

	UserInfoEditDialog entry = null;
	
	DeviceClickListener(final SFLUserAccountSettingActivity activity)
	{
		this.activity = activity;
	}
	
	void setEntry(UserInfoEditDialog item)
	{
		this.entry = item;
	}

	@Override
	public void onClick(View v) 
	{
		if(null != entry)
		{
			String name = entry.getName();
			String email = entry.getEmail();
			activity.updateAccountInfo(name, email, entry);
		}
	}


}
