/*
 * Changes a device's name and description on the server from a worker thread and reports the
 * outcome to the device-list screen. Before each of the three commands runs, it is stored in the
 * activity's foreground task slot under that slot's lock and given the foreground cancel checker.
 * This lets the screen see and cancel whichever step is current. Every exit path posts an
 * ExecResultRunnable for the UI thread, and the finally block releases the channel and clears the
 * slot.
 */
package net.zenvalin.android.client.view;

import android.app.Dialog;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.CommandTask;
import net.zenvalin.android.clnt.command.SeedRequest;
import net.zenvalin.android.clnt.command.LoginCommand;
import net.zenvalin.android.clnt.command.ModDevInfoCommand;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

/**
 * Runs the key fetch, login and device-info change in that order over one channel. It stops at the
 * first failing step and posts each outcome to uiHandler.
 */
class ExchangeThread extends Thread
{
    final SFLUserDevListActivity activity;
    private String upid = "";
    private String devname = "";
    private String devdesc = "";
    private Dialog dialog = null;

    ExchangeThread(SFLUserDevListActivity act, String targetupid, String targetname, String target,
                          Dialog dlog)
    {
        activity = act;
        // upid also serves as the message that ExecResultRunnable passes to onMessageReceived when
        // the list is refreshed.
        upid = TextUtil.nonNullOrDefault(targetupid, "", true);
        devname = TextUtil.nonNullOrDefault(targetname, "", false);
        devdesc = TextUtil.nonNullOrDefault(target, "", false);
        dialog = dlog;
    }

    @Override
    public void run()
    {
        TransferChannel xchgChannel = new TransferChannel();
        int resultCode = ResultCode.MRET_SUCCESS.getCode();
        CommandTask request = null;
        BaseResponse response = null;

        try
        {
            xchgChannel.setRemoteAddress(activity.getApp().getServerHost(),
                activity.getApp().getServerPort());

            request = new SeedRequest(xchgChannel);
            // Publishing the task under the page lock lets other threads read the current
            // foreground task consistently. The same pattern repeats before each later step.
            synchronized (activity.pageLocks[WorkType.FGWORK.getCode()])
            {
                activity.pageTasks[WorkType.FGWORK.getCode()] = request;
            }
            request.setCancelChecker(activity.pageCreators[WorkType.FGWORK.getCode()]);
            request.execute();
            response = (BaseResponse)request.getResponse();

            // The seed response is read as a ValueResponse, and its string value is passed as the
            // last argument of the login command.
            ValueResponse valueRsp = (ValueResponse) response;
            if (ResultCode.MRET_SUCCESS.getCode() != valueRsp.getResCode())
            {
                //Failed
                activity.uiHandler.post(
                    new ExecResultRunnable(activity, response, upid, dialog, false));
                return;
            }

            String deviceSecret = TextUtil.nonNullOrDefault(valueRsp.getStrValue(), "", false);
            request = new LoginCommand(xchgChannel, activity.getApp().getLoginId(),
                activity.getApp().getPassword(), activity.getApp().getDeviceSecret(), null, deviceSecret);
            synchronized (activity.pageLocks[WorkType.FGWORK.getCode()])
            {
                activity.pageTasks[WorkType.FGWORK.getCode()] = request;
            }
            request.setCancelChecker(activity.pageCreators[WorkType.FGWORK.getCode()]);
            request.execute();
            response = (AppStatusResponse)request.getResponse();
            AppStatusResponse statusRsp = (AppStatusResponse) response;
            if (ResultCode.MRET_SUCCESS.getCode() != statusRsp.getResCode())
            {
                //Failed
                activity.uiHandler.post(
                    new ExecResultRunnable(activity, response, upid, dialog, false));
                return;
            }
            else //Success
            {
                // On login success the device list is refreshed over the same channel, with the
                // same cancel checker, before the preferences are updated.
                activity.refreshDeviceList(xchgChannel, null,
                    activity.pageCreators[WorkType.FGWORK.getCode()]);

                // Three values from the login status are stored in AppPrefs, the same three that
                // RegisterIdRunnable stores after its own login.
                AppPrefs.getInstance().setUserSalt(statusRsp.getUrgentMsgId());
                AppPrefs.getInstance().setAltAddress(statusRsp.getUrgentMsgUrl());
                AppPrefs.getInstance().setMainServerName(statusRsp.getPostAction());
            }

            request = new ModDevInfoCommand(xchgChannel, upid, devname, devdesc);
            synchronized (activity.pageLocks[WorkType.FGWORK.getCode()])
            {
                activity.pageTasks[WorkType.FGWORK.getCode()] = request;
            }
            request.setCancelChecker(activity.pageCreators[WorkType.FGWORK.getCode()]);
            request.execute();
            resultCode = ((BaseResponse)request.getResponse()).getResCode();

            // A canceled change still counts as reloaded, so the list is refreshed and the cancel
            // notice is shown. For example, MRET_ERR_CANCELED gives isReloaded true, while any
            // other failure code gives false.
            boolean isReloaded = ResultCode.MRET_SUCCESS.getCode() == resultCode;
            if (!isReloaded && ResultCode.MRET_ERR_CANCELED.getCode() == resultCode)
            {
                isReloaded = true;
            }
            activity.uiHandler.post(new ExecResultRunnable(activity,
                (BaseResponse)request.getResponse(), upid, dialog, isReloaded));
        }
        catch (Exception ex)
        {
            // Any exception, including a failed response cast, becomes an MRET_ERR_FAIL
            // ValueResponse carrying the exception message, so the UI shows the failure alert
            // without refreshing.
            ex.printStackTrace();
            response = new ValueResponse();
            response.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
            response.setResult(ex.getMessage());
            activity.uiHandler.post(
                new ExecResultRunnable(activity, response, upid, dialog, false));
        }
        finally
        {
            // This runs on every path, including the early returns after a failed seed or login.
            xchgChannel.release();
            synchronized (activity.pageLocks[WorkType.FGWORK.getCode()])
            {
                // Clearing the slot under the lock shows that no foreground task is in progress
                // any more.
                activity.pageTasks[WorkType.FGWORK.getCode()] = null;
            }
        }
    }
}
