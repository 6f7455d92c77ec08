/*
 * Applies the outcome of a background request to the device list screen. A DeviceListResponse
 * counts as a device-list load. On success it is cached per user in SourceRegistry and the adapter
 * is redrawn; on cancel the FGWORK task slot is cleared. Any other non-null response counts as a
 * connection test, and its outcome is written into the result text of the connection test dialog.
 * A null result changes nothing.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.widget.TextView;

import java.util.Locale;

import app.archive.IoUtils;
import app.archive.ResultCode;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.SourceCache;
import net.zenvalin.android.client.common.SourceRegistry;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.response.IntValueResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.DeviceInfo;
import net.zenvalin.response.DeviceListResponse;

class ConnTestResultTask implements Runnable {

    final UserDevListAdapter owner;

    BaseResponse result = null;
    String userId = null;
    DeviceInfo devInfo = null;
    /**
     * directOk and relayOk decide whether each line shows a timing or "fail". isWifi picks the
     * network label.
     */
    boolean directOk = false;
    boolean relayOk = false;
    boolean isWifi = false;

    ConnTestResultTask(UserDevListAdapter owner,
                       BaseResponse result,
                       String userId,
                       DeviceInfo devInfo,
                       boolean directOk,
                       boolean relayOk,
                       boolean isWifi) {
        this.owner = owner;
        this.result = result;
        this.userId = userId;
        this.devInfo = devInfo;
        this.directOk = directOk;
        this.relayOk = relayOk;
        this.isWifi = isWifi;
    }

    public void run() {
        if ((result != null) && (result instanceof DeviceListResponse)) {
            if (result.getResCode() == ResultCode.MRET_SUCCESS.getCode()) {
                String agentExeversion = null;
                // When the list belongs to the logged-in user, the local device is inserted at
                // index 0, and its device id from AppPrefs is cached with the list.
                if (owner.activity.getApp().getLoginId().equals(userId)) {
                    // insert my device
                    agentExeversion = AppPrefs.getDeviceId(owner.activity, userId);
                    ((DeviceListResponse) result).getDevices().add(0, SFLUserDevListActivity.deviceInfo);
                }
                SourceRegistry.getInstance().putSource(userId, new SourceCache(((DeviceListResponse) result).getDevices(), agentExeversion));
                owner.notifyDataSetChanged();
            } else if (ResultCode.MRET_ERR_CANCELED.getCode() == result.getResCode()) {
                // Clears the FGWORK task slot under its page lock, so the cancelled command no
                // longer stays registered.
                synchronized (owner.activity.pageLocks[WorkType.FGWORK.getCode()]) {
                    owner.activity.pageTasks[WorkType.FGWORK.getCode()] = null;
                }
            } else {
                IoUtils.reportMessage(">>>>>>>>>$$$$$$$$$$$$$$$ ConnTestResultProcessor Get PTPDeviceList failed....");
            }
        } else {
            if (result != null) {
                Resources res = owner.activity.getResources();
                // On success, the dialog is filled only if it exists and is showing. The result is
                // read as an IntValueResponse: since time holds the direct connection time and
                // until time the relay time, both in milliseconds.
                if (ResultCode.MRET_SUCCESS.getCode() == result.getResCode()) {
                    if ((owner.activity.devConnTestDialog != null) && owner.activity.devConnTestDialog.isShowing()) {
                        IntValueResponse rsp = (IntValueResponse) result;
                        TextView tv = (TextView) owner.activity.devConnTestDialog.findViewById(R.id.devconntestdialog_resultdetails);
                        tv.setText(res.getString(R.string.network_f, (isWifi ? "wifi" : "3g/4g")));
                        tv.append("\n");
                        long dconnTime = rsp.getSinceTime();
                        // Splits milliseconds into whole seconds and a three-digit remainder. For
                        // example, 1234 gives "1.234 sec" and 5 gives "0.005 sec". Locale.US keeps
                        // the padded digits ASCII.
                        tv.append(res.getString(R.string.direct_connection_f, (directOk ? (new StringBuilder(String.valueOf(dconnTime / 1000))).append(".").append(String.format(Locale.US, "%03d", dconnTime % 1000)).append(" sec").toString() : "fail")));
                        tv.append("\n");
                        long rconnTime = rsp.getUntilTime();
                        tv.append(res.getString(R.string.relay_connection_f, (relayOk ? (new StringBuilder(String.valueOf(rconnTime / 1000))).append(".").append(String.format(Locale.US, "%03d", rconnTime % 1000)).append(" sec").toString() : "fail")));
                    }
                } else if (ResultCode.MRET_ERR_CANCELED.getCode() == result.getResCode()) {
                    // Cancel and failure reopen the dialog if it was dismissed, then replace its
                    // whole text with a single message.
                    if (!owner.activity.devConnTestDialog.isShowing()) owner.activity.showDevConnTestDialog();

                    TextView tv = (TextView) owner.activity.devConnTestDialog.findViewById(R.id.devconntestdialog_resultdetails);
                    tv.setText(res.getString(R.string.connection_test_canceled_msg));
                } else {
                    if (!owner.activity.devConnTestDialog.isShowing()) owner.activity.showDevConnTestDialog();

                    TextView tv = (TextView) owner.activity.devConnTestDialog.findViewById(R.id.devconntestdialog_resultdetails);
                    tv.setText(res.getString(R.string.connection_test_failed_msg));
                }
            }
        }
    }

}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:
