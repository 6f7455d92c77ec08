/*
 * Saves a new account name and password on a background thread. It runs the login chain of
 * EncKeyRequest, SeedRequest and LoginCommand on one TransferChannel, then sends ModUserCommand
 * with the new values. Each request is published as activity.sessionTask before it runs. Every
 * outcome, including an exception, is posted to activity.uiHandler as one
 * ModUserInfoResultRunnable carrying the new values and the caller's progress dialog.
 */
package net.zenvalin.android.client.view;

import android.app.Dialog;

import app.archive.ResultCode;
import app.archive.TextUtil;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.SeedRequest;
import net.zenvalin.android.clnt.command.LoginCommand;
import net.zenvalin.android.clnt.command.EncKeyRequest;
import net.zenvalin.android.clnt.command.ModUserCommand;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

class AccountUpdateThread extends Thread
{
	final SFLUserAccountSettingActivity activity;
	
	private String accountName = "";
	private String accountPassword = "";
	private Dialog progressDialog = null;

	/**
	 * accountName and accountPassword are the values to store; progressDialog is never used here
	 * and is only handed on to ModUserInfoResultRunnable.
	 */
	AccountUpdateThread(final SFLUserAccountSettingActivity activity, String accountName, String accountPassword, Dialog progressDialog)
	{
		super();
		this.activity = activity;
		// Both values pass through TextUtil.nonNullOrDefault with an empty default before they are
		// kept.
		this.accountName = TextUtil.nonNullOrDefault(accountName, "", false);
		this.accountPassword = TextUtil.nonNullOrDefault(accountPassword, "", false);
		this.progressDialog = progressDialog;
	}
	
	@Override
	public void run() 
	{
		String id = AppPrefs.getInstance().getUserId();
		String pwd = AppPrefs.getInstance().getPassword();

		// When the stored user id equals AppPrefs.getAppName(), no request is sent. A synthetic
		// MRET_SUCCESS is posted at once and the channel is never created.
		if(null != id && id.equals(AppPrefs.getAppName()) )
		{
			ValueResponse resp = new ValueResponse();
			resp.setResCode(ResultCode.MRET_SUCCESS.getCode());
			activity.uiHandler.post(new ModUserInfoResultRunnable(activity, resp, accountPassword, 
					accountName, progressDialog));
			return;
		}
		
		TransferChannel channel = new TransferChannel();
		try
		{
			channel.setRemoteAddress(activity.getApp().getServerHost(), activity.getApp().getServerPort());
			
			// login
			CancellableRequest loginReq = new EncKeyRequest(channel, id);
			// Each request is published as sessionTask under taskLock before it runs, so
			// another thread sees the step currently in progress.
			synchronized(activity.taskLock)
			{
				activity.sessionTask = loginReq;
			}

			loginReq.execute();
			NameFilter rawResp = loginReq.getResponse();
			// Each step returns early on failure, so ModUserCommand runs only after the key, seed
			// and login steps all report MRET_SUCCESS.
			if(!(rawResp instanceof PasswordKeyResponse))
			{
				activity.uiHandler.post(new ModUserInfoResultRunnable(activity, rawResp, accountPassword, 
						accountName, progressDialog));
				return;
			}
			
			PasswordKeyResponse resp = (PasswordKeyResponse)rawResp;
			if(ResultCode.MRET_SUCCESS.getCode() != resp.getResCode())
			{
				activity.uiHandler.post(new ModUserInfoResultRunnable(activity,
						rawResp, accountPassword, accountName, progressDialog));
				return;
			}
	
			// The key is derived as in AccountLoadThread: the stored password is encrypted with
			// the server key, and the hex result is decoded into the key string for LoginCommand.
			String pwdTok = resp.getEncKey();
			String encPwd = TextUtil.cryptTextWithKey(pwdTok, pwd, false);
			String key = new String(TextUtil.fromHexString(encPwd));
			
			loginReq = new SeedRequest(channel);
			synchronized(activity.taskLock)
			{
				activity.sessionTask = loginReq;
			}

			loginReq.execute();
			// A SeedRequest response that is not a ValueResponse throws ClassCastException here,
			// which ends as MRET_ERR_FAIL from the catch block.
			ValueResponse devListResp = (ValueResponse)loginReq.getResponse();
			if(ResultCode.MRET_SUCCESS.getCode() != devListResp.getResCode())
			{
				activity.uiHandler.post(new ModUserInfoResultRunnable(activity, devListResp, accountPassword,
						accountName, progressDialog));
				return;
			}
			
			String teams = TextUtil.nonNullOrDefault(devListResp.getStrValue(), "", false);
			loginReq = new LoginCommand(channel, id, pwd, key, null, teams);
			synchronized(activity.taskLock)
			{
				activity.sessionTask = loginReq;
			}

			loginReq.execute();
			rawResp = loginReq.getResponse();
			if(!(rawResp instanceof BaseResponse) ||
					ResultCode.MRET_SUCCESS.getCode() != ((BaseResponse)rawResp).getResCode())
			{
				activity.uiHandler.post(new ModUserInfoResultRunnable(activity, rawResp, accountPassword,
						accountName, progressDialog));
				return;
			}
			
			// The change targets activity.getApp().getLoginId(), not the AppPrefs user id used to
			// log in. Its response, successful or not, is posted unchanged.
			loginReq = new ModUserCommand(channel, activity.getApp().getLoginId(), accountName, accountPassword);
			synchronized(activity.taskLock)
			{
				activity.sessionTask = loginReq;
			}

			loginReq.execute();
			rawResp = loginReq.getResponse();
			activity.uiHandler.post(new ModUserInfoResultRunnable(activity, rawResp, accountPassword,
					accountName, progressDialog));
		}
		catch(Exception e)
		{
			// An exception at any step is reported as MRET_ERR_FAIL, still carrying the new values
			// and the progress dialog.
			ValueResponse resp = new ValueResponse();
			resp.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
			e.printStackTrace();
			activity.uiHandler.post(new ModUserInfoResultRunnable(activity, resp, accountPassword,
					accountName, progressDialog));
		}
		finally
		{
			channel.release();
		}
	}

}
