/*
 * On a dialog's confirming click, finds the client id for the selected device group and the device
 * at the selected position in that client's cached source. It then asks the list adapter to
 * disconnect that device. State comes from the activity reached through the ShutdownConfirmHandler
 * owner; if no device can be resolved, a failure alert is shown instead.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;
import android.content.res.Resources;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.SourceCache;
import net.zenvalin.android.client.common.SourceRegistry;
import net.zenvalin.response.DeviceInfo;
import net.zenvalin.response.UserInfo;

class DevListDialogOpenListener implements DialogInterface.OnClickListener {

    final ShutdownConfirmHandler owner;

    DevListDialogOpenListener(ShutdownConfirmHandler owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        boolean success = false;
        String clientId = null;

        if (null != owner.activity.deviceListAdapter.groupDevices) {
            // selectedDevice 1 maps to the app's own login id and is checked first, so entry 1 of
            // groupDevices is never read here; other values index groupDevices after a bounds
            // check.
            if (1 == owner.activity.selectedDevice) {
                clientId = owner.activity.getApp().getLoginId();
            } else if (owner.activity.selectedDevice >=0 && owner.activity.selectedDevice< owner.activity.deviceListAdapter.groupDevices.size()) {
                clientId = ((UserInfo) owner.activity.deviceListAdapter.groupDevices.get(owner.activity.selectedDevice)).getUserId();
            }
        }

        if (null != clientId) {

            SourceCache filesrc2 = SourceRegistry.getInstance().getSource(clientId);
            // selectedPosition must index the cached items list; otherwise nothing is disconnected
            // and the alert below is shown.
            if (null!=filesrc2 &&
                    null != filesrc2.items &&
                    owner.activity.selectedPosition >=0 &&
                    owner.activity.selectedPosition< filesrc2.items.size()) {
                DeviceInfo info = (DeviceInfo) filesrc2.items.get(owner.activity.selectedPosition);
                owner.activity.deviceListAdapter.disconnectDevice(clientId, info);
                success = true;
            }
        }

        if (!success) {
            // alert user an error occurred
            Resources res = owner.activity.getResources();
            if (null != res) {
                owner.activity.showAlert(res.getString(R.string.fail), res.getString(R.string.shutdowndev_fail_msg), 0, true);
            }
        }
    }
}
