/*
 * Background thread that logs in and then fetches a user's device list, running three requests in
 * turn over one TransferChannel. A seed request yields a session key, a login command uses it, and
 * a device list request follows. Each request is published in activity.dataSource under fileLock,
 * so RecvCancelListener can cancel it, and each is checked through the activity's taskListener.
 * Each outcome of a request is posted to the main handler as a MessageResultPoster, while a thrown
 * exception posts HideProgressTask instead.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.SeedRequest;
import net.zenvalin.android.clnt.command.DeviceListRequest;
import net.zenvalin.android.clnt.command.LoginCommand;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.clnt.service.SFLGCMIntentService;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

class MessageListLoader extends Thread {
	final SFLRecvMsgListActivity activity;
	String userId = "";
	long since = 0;

	MessageListLoader(final SFLRecvMsgListActivity act,
			final String uid, final long ms) {
		super();
		activity = act;
		userId = uid;
		since = ms;
	}

	@Override
	public void run() {
		TransferChannel tctmp = null;

		// if userId is empty, then the current logged in user will be used.
		String myUserId = userId;
		// A null or empty user id means the currently stored user.
		if (myUserId == null || myUserId.isEmpty()) {
			myUserId = AppPrefs.getInstance().getUserId();
		}

		try {

			// login first
			String userName = activity.getApp().getUserName();
			tctmp = new TransferChannel();
			tctmp.setRemoteAddress(activity.getApp().getServerHost(), activity
					.getApp().getServerPort());
			CancellableRequest logcmd = null;
			String skey = null;
			ValueResponse vr;
			AppStatusResponse asr;

			logcmd = new SeedRequest(tctmp);
			// Same lock RecvCancelListener takes before cancelling dataSource.
			synchronized (activity.fileLock) {
				activity.dataSource = logcmd;
			}

			logcmd.setCancelChecker(activity.taskListener);
			logcmd.execute();

			// A response of the wrong type throws ClassCastException, which ends in the catch
			// block below.
			vr = (ValueResponse) logcmd.getResult();
			if (ResultCode.MRET_SUCCESS.getCode() == vr
					.getResCode()) {
				skey = TextUtil.nonNullOrDefault(vr.getStrValue(), "", false);
			} else {
				// A failed seed is still posted, so the dialog closes and the next step runs.
				activity.mainHandler.post(new MessageResultPoster(this, vr,
						myUserId));
				if (tctmp != null) {
					tctmp.release();
					// Nulling the channel keeps the finally block from releasing it a second time.
					tctmp = null;
				}
				return;
			}

			logcmd = new LoginCommand(tctmp, userName, activity.getApp()
					.getPassword(), activity.getApp().getDeviceSecret(),
					AppPrefs.getDeviceId(activity, userName), skey);
			synchronized (activity.fileLock) {
				activity.dataSource = logcmd;
			}
			logcmd.setCancelChecker(activity.taskListener);
			logcmd.execute();

			asr = (AppStatusResponse) logcmd.getResult();
			if (ResultCode.MRET_SUCCESS.getCode() != asr.getResCode()) {
				// A failed login is posted the same way and the channel is released early.
				activity.mainHandler.post(new MessageResultPoster(this,
						(BaseResponse) logcmd.getResult(), myUserId));
				if (tctmp != null) {
					tctmp.release();
					tctmp = null;
				}
				return;
			}

			// Three values from the login status are stored in AppPrefs before the device list is
			// requested.
			AppPrefs.getInstance().setUserSalt(asr.getUrgentMsgId());
			AppPrefs.getInstance().setAltAddress(asr.getUrgentMsgUrl());
			AppPrefs.getInstance().setMainServerName(asr.getPostAction());

			// When the status reports device messages, SFLGCMIntentService is started with the
			// command "updatemsg:".
			if (asr.getDevMsgCount() > 0) {
				Intent broadcast = new Intent(activity,
						SFLGCMIntentService.class);
				broadcast.putExtra("SFLCOMMAND", "updatemsg:");

				activity.startService(broadcast);
			}

			// then query device list over the same channel
			CancellableRequest msglist = new DeviceListRequest(tctmp,
					myUserId, false);
			synchronized (activity.fileLock) {
				activity.dataSource = msglist;
			}
			msglist.setCancelChecker(activity.taskListener);
			msglist.execute();

			// Posted whatever the result code is. MessageResultPoster decides whether to cache it.
			activity.mainHandler.post(new MessageResultPoster(this,
					(BaseResponse) msglist.getResult(), myUserId));
		} catch (Exception e) {
			e.printStackTrace();

			// The exception path only closes the dialog, so the save-as dialog is not shown.
			activity.mainHandler.post(new HideProgressTask(this));
		} finally {
			// Clearing dataSource stops a later dialog cancel from reaching a finished request.
			synchronized (activity.fileLock) {
				activity.dataSource = null;
			}
			if (tctmp != null) {
				tctmp.release();
			}
		}
	}
}
