/*
 * Loads the current account's profile on a background thread through a chain of four requests on
 * one TransferChannel: EncKeyRequest for a key, SeedRequest for a team string, LoginCommand, then
 * GetUserInfoCommand for the login id. Each request is stored in activity.sessionTask under
 * taskLock, and AccountResultRunnable clears it again on the UI thread. Each outcome of the chain,
 * including an exception, posts one AccountResultRunnable to activity.uiHandler. The channel is
 * released in finally.
 */
package net.zenvalin.android.client.view;

import java.util.ArrayList;
import java.util.List;

import app.archive.ResultCode;
import app.archive.TextUtil;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.SeedRequest;
import net.zenvalin.android.clnt.command.GetUserInfoCommand;
import net.zenvalin.android.clnt.command.LoginCommand;
import net.zenvalin.android.clnt.command.EncKeyRequest;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

class AccountLoadThread extends Thread
{
	final SFLUserAccountSettingActivity activity;
	
	AccountLoadThread(final SFLUserAccountSettingActivity activity)
	{
		super();
		this.activity = activity;
	}
	
	@Override
	public void run() 
	{
		// Credentials come from AppPrefs; the password feeds both the key derivation below and
		// LoginCommand.
		String id = AppPrefs.getInstance().getUserId();
		String pwd = AppPrefs.getInstance().getPassword();

		TransferChannel channel = new TransferChannel();
		try
		{
			channel.setRemoteAddress(activity.getApp().getServerHost(), activity.getApp().getServerPort());
			
			// login
			CancellableRequest loginReq = new EncKeyRequest(channel, id);
			synchronized(activity.taskLock)
			{
				// Published under taskLock before each execute, so the step in progress can be
				// reached from other threads.
				activity.sessionTask = loginReq;
			}

			loginReq.execute();
			NameFilter rawResp = loginReq.getResponse();
			// A response of another type, including null, is posted as is, and
			// AccountResultRunnable turns it into MRET_ERR_INVALID_MSG.
			if(!(rawResp instanceof PasswordKeyResponse))
			{
				activity.uiHandler.post(new AccountResultRunnable(activity, rawResp));
				return;
			}
			
			PasswordKeyResponse resp = (PasswordKeyResponse)rawResp;

			if(ResultCode.MRET_SUCCESS.getCode() != resp.getResCode())
			{
				activity.uiHandler.post(new AccountResultRunnable(activity, rawResp));
				return;
			}

			// The session key is the stored password encrypted with the server's key; the hex
			// result is decoded to bytes and built into a String with the platform charset.
			String pwdTok = resp.getEncKey();
			String encPwd = TextUtil.cryptTextWithKey(pwdTok, pwd, false);
			String key = new String(TextUtil.fromHexString(encPwd));
			
			loginReq = new SeedRequest(channel);
			synchronized(activity.taskLock)
			{
				activity.sessionTask = loginReq;
			}

			loginReq.execute();
			rawResp = loginReq.getResponse();
			
			// The cast expects a ValueResponse; any other type throws ClassCastException, which
			// the catch turns into MRET_ERR_FAIL.
			ValueResponse devListResp = (ValueResponse)rawResp;
			// A failed seed or login step does not return early: rawResp keeps that failing
			// response, and it is what the final post carries.
			if(ResultCode.MRET_SUCCESS.getCode() == devListResp.getResCode())
			{
				String teams = TextUtil.nonNullOrDefault(devListResp.getStrValue(), "", false);
				loginReq = new LoginCommand(channel, id, pwd, key, null, teams);
				synchronized(activity.taskLock)
				{
					activity.sessionTask = loginReq;
				}
	
				loginReq.execute();
				rawResp = loginReq.getResponse();
				if(rawResp instanceof BaseResponse &&
						ResultCode.MRET_SUCCESS.getCode() == ((BaseResponse)rawResp).getResCode())
				{
					List users = new ArrayList();
					users.add(activity.getApp().getLoginId());
					loginReq = new GetUserInfoCommand(channel, users, null);
					synchronized(activity.taskLock)
					{
						activity.sessionTask = loginReq;
					}
		
					loginReq.execute();
					rawResp = loginReq.getResponse();
				}
			}

			activity.uiHandler.post(new AccountResultRunnable(activity, rawResp));
		}
		catch(Exception e)
		{
			ValueResponse resp = new ValueResponse();
			resp.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
			e.printStackTrace();
			activity.uiHandler.post(new AccountResultRunnable(activity, resp));
		}
		finally
		{
			channel.release();
		}
	}

}
