/*
 * Handles a password change. On click, it reads the new password and its confirmation from the
 * PasswordDialog set through setItem and calls activity.changePassword.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import net.zenvalin.android.client.common.PasswordDialog;

class PairItemClickListener implements View.OnClickListener

{
	final SFLUserAccountSettingActivity activity;

	PasswordDialog item = null;

	PairItemClickListener(final SFLUserAccountSettingActivity activity)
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
		if (null != item)
		{
			String userPwd = item.getPassword();
			String userConfirmPwd = item.getConfirmPassword();

			// Only a non-null, non-empty password is passed on; the confirmation is passed as
			// read, with no check here.
			if(userPwd != null && !userPwd.isEmpty())
				activity.changePassword(userPwd, userConfirmPwd, item);
		}
	}


}
