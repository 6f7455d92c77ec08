/*
 * Asks one remote device to shut down, on a background thread, and always reports the result
 * through ShutdownNotifier. It checks that a device is present and has a non-empty upId. It then
 * opens a FileTransferChannel to that upId through the broker, logs in with Connector and runs
 * ShutdownCommand, keeping the command in the activity's FGWORK slot. The outcome is collected in
 * a ResultHolder, which the outer finally posts to the handler.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.ShutdownCommand;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.Connector;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.DeviceInfo;
import net.zenvalin.store.ResultHolder;

class ShutdownThread extends Thread {

    final UserDevListAdapter owner;
    private String name = "";
    private DeviceInfo device = null;

    ShutdownThread(UserDevListAdapter owner, String nm, DeviceInfo dev) {
        super();
        this.owner = owner;
        this.name = TextUtil.nonNullOrDefault(nm, "", false);
        this.device = dev;
    }

    @Override
    public void run() {
        FileTransferChannel channel = null;
        ResultHolder resV = new ResultHolder();

        try {
            String upId;
            // The constructor turns a null name into "", so in practice only a missing device
            // causes MRET_ERR_INVALID_PARM here.
            if (null != name && null != device) {
                resV.result = ResultCode.MRET_SUCCESS;
            } else {
                resV.result = ResultCode.MRET_ERR_INVALID_PARM;
                return;
            }

            if (ResultCode.MRET_SUCCESS != resV.result) {
                return;
            }

            upId = device.getUpId();

            net.zenvalin.http.ResultHolder resHolder = new net.zenvalin.http.ResultHolder();
            // A device without an upId cannot be reached through the broker, so it is reported as
            // MRET_ERR_NOT_SUPPORT.
            if (upId.isEmpty()) {
                resV.result = ResultCode.MRET_ERR_NOT_SUPPORT;
                return;
            }

            // The http ResultHolder is a different type from resV and is used only by this create
            // call.
            channel = FileTransferChannel.create(AppPrefs.getInstance().getBrokerAddress(), AppPrefs.getInstance().getBrokerPort(), upId, null, resHolder);

            CancellableRequest workerCmd = null;
            try {
                Connector connector = new Connector(name, false);
                connector.setMobileAllowed(true);

                //------------------- LOGIN OPERATION ------------------------
                resV.result = connector.connect(channel, owner.activity.pageCreators[WorkType.FGWORK.getCode()]);
                if (ResultCode.MRET_SUCCESS == resV.result) {
                    //--------------------------------------------------------------

                    workerCmd = new ShutdownCommand(channel);
                    synchronized (owner.activity.pageLocks[WorkType.FGWORK.getCode()]) {
                        owner.activity.pageTasks[WorkType.FGWORK.getCode()] = workerCmd;
                    }
                    workerCmd.attach(owner.activity.pageCreators[WorkType.FGWORK.getCode()]);
                    workerCmd.execute();
                    // The response code is turned back into a ResultCode so the notifier can
                    // compare it by identity.
                    resV.result = ResultCode.fromCode(((BaseResponse) workerCmd.getResult()).getResCode());
                }

            } catch (Exception x) {
                // Any exception during the login or the command is reported as MRET_ERR_FAIL.
                resV.result = ResultCode.MRET_ERR_FAIL;
            } finally {
                if (null != channel) {
                    channel.release();
                }
                channel = null;
            }

        } finally {
            synchronized (owner.activity.pageLocks[WorkType.FGWORK.getCode()]) {
                owner.activity.pageTasks[WorkType.FGWORK.getCode()] = null;
            }

            // Posted on every exit path, including the early returns above, so the UI always gets
            // a result.
            owner.activity.getHandler().post(new ShutdownNotifier(this, resV));
        }
    }
}
