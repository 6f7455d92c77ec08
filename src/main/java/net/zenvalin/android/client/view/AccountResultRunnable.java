/*
 * Applies an account-loading result on the UI thread. The constructor turns any response into a
 * BaseResponse. run clears the activity's sessionTask under taskLock and dismisses the request
 * dialog. For a successful UserListResponse, it also stores and shows the first user's name and
 * email.
 */
package net.zenvalin.android.client.view;

import android.widget.TextView;

import app.archive.ResultCode;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.response.UserInfo;
import net.zenvalin.android.response.UserListResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

class AccountResultRunnable implements Runnable
{
	final SFLUserAccountSettingActivity activity;

	BaseResponse result = null;
	
	protected AccountResultRunnable(final SFLUserAccountSettingActivity activity, NameFilter rspHeader)
	{
		this.activity = activity;
		// Null or non-BaseResponse input becomes a ValueResponse with MRET_ERR_INVALID_MSG, so
		// result is never null after construction.
		if(rspHeader instanceof BaseResponse)
		{
			result = (BaseResponse)rspHeader;
		}
		else
		{
			ValueResponse dummyRsp = new ValueResponse();
			dummyRsp.setResCode(ResultCode.MRET_ERR_INVALID_MSG.getCode());
			result = dummyRsp;
		}
	}

	@Override
	public void run() 
	{
		synchronized(activity.taskLock)
		{
			activity.sessionTask = null;
		}

		activity.dismissRequestDialog();
		
		if(null != result && ResultCode.MRET_SUCCESS.getCode() == result.getResCode()
				&& result instanceof UserListResponse)
		{
			UserListResponse userList = (UserListResponse)result;
			// Only the first user is read; an empty list leaves the name and email fields
			// unchanged.
			if(userList.getLength() > 0)
			{
				UserInfo item = (UserInfo)userList.getUser(0);
				if(null != item)
				{
					// The user name is saved as the nickname in AppPrefs before the two views are
					// filled.
					AppPrefs.getInstance().setNickName(item.getUserName());
					((TextView)activity.findViewById(R.id.sfluseraccountsetting_username)).
						setText(item.getUserName());

					((TextView)activity.findViewById(R.id.sfluseraccountsetting_email)).
						setText(item.getEmailAddr());
				}
			}
		}

		activity.getResources();
		if(result.getResCode() != ResultCode.MRET_SUCCESS.getCode())
		{
			ResultCode.fromCode(result.getResCode());
		}
	}

}
