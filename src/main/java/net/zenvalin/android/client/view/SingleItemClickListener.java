/*
 * On click, passes the password from the PasswordDialog set through setItem to
 * activity.verifyPasswordAndDelete. An empty password is still passed; only a null password or a
 * missing dialog stops it.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import net.zenvalin.android.client.common.PasswordDialog;

class SingleItemClickListener implements View.OnClickListener
{
	final SFLUserAccountSettingActivity activity;

	PasswordDialog item = null;
	
	SingleItemClickListener(final SFLUserAccountSettingActivity activity)
	{
		this.activity = activity;
	}
	
	void setItem(PasswordDialog item)
	{
		this.item = item;
	}

	@Override
	public void onClick(View v) 
	{
		if(null != item)
		{
			String userPwd = item.getPassword();
			if(null != userPwd)
			{
				activity.verifyPasswordAndDelete(userPwd, item);
			}
		}
	}
}
