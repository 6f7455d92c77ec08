/*
 * Handles Wi-Fi P2P connection info once a group has formed, and ignores info for an unformed
 * group. A client device needs the group owner's host address. Without it the activity is reset to
 * scanning and its state monitor restarted. Otherwise the address, left empty when this device
 * owns the group, is passed with connectPending to startScanTask.
 */
package net.zenvalin.android.client.view;

import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.widget.Toast;

import app.archive.TextUtil;

class GroupInfoListener implements WifiP2pManager.ConnectionInfoListener {
    final SFLNearDevSendActivity activity;

    GroupInfoListener(SFLNearDevSendActivity activity) {
        this.activity = activity;
    }

    public void onConnectionInfoAvailable(WifiP2pInfo wifip2pinfo) {

        if (wifip2pinfo.groupFormed) {
            String ownerAdress = "";
            if(!wifip2pinfo.isGroupOwner){

                // The failure path closes the dialog, empties the device list and returns to SCAN
                // unless the session is finishing. It then clears connectPending before restarting
                // wifiStateMonitor.
                if(wifip2pinfo == null || wifip2pinfo.groupOwnerAddress == null){

                    activity.dismissRequestDialog();
                    Toast.makeText(activity, "failt to get peer device.", Toast.LENGTH_LONG).show();
                    activity.deviceAdapter.clearItems();
                    activity.deviceAdapter.notifyDataSetChanged();
                    if(SendStep.FINISH != activity.stage)
                    {
                        activity.stage = SendStep.SCAN;
                        activity.refreshUi();
                    }
                    activity.connectPending = false;
                    activity.wifiStateMonitor.start();
                    return;
                }else
                    ownerAdress = TextUtil.nonNullOrDefault(wifip2pinfo.groupOwnerAddress.getHostAddress() , "", true);


                System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$ Server Address : " + wifip2pinfo.groupOwnerAddress.getHostAddress());
            }

            activity.startScanTask(activity.connectPending, ownerAdress, null);

        }
    }
}
