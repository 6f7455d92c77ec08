/*
 * Runs on the UI thread and applies one device-list response to the app state and the adapter. It
 * acts only on a successful DeviceListResponse. For the logged-in user's own list, it recomputes
 * the offline flag, may turn push off, rebuilds the main menu when the flag changes, and puts the
 * local device entry first. Every list is stored in SourceRegistry under the requested id. The own
 * list may also schedule the group to expand, and the adapter is refreshed unless the activity is
 * paused.
 */
package net.zenvalin.android.client.view;

import java.util.List;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.SourceCache;
import net.zenvalin.android.client.common.SourceRegistry;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.DeviceInfo;
import net.zenvalin.response.DeviceListResponse;

class DeviceListResultTask implements Runnable {
    final DevListThread fetcher;
    BaseResponse result = null;
    String deviceId = null;

    protected DeviceListResultTask(DevListThread f, BaseResponse resp, String id) {
        fetcher = f;
        result = resp;
        deviceId = id;
    }

    @Override
    public void run() {
        //------- TASK FOR ADDING DEVICE INFO TO ADAPTER FOR THE DEVICE --------------------//
        String tempDevId = null;
        boolean ownList = true;

        // Failed responses, and successful responses that are not device lists, change nothing.
        if (result.getResCode() == ResultCode.MRET_SUCCESS.getCode()) {
            if (result instanceof DeviceListResponse) {
                // The list counts as the user's own when the requested id equals the login id.
                if (fetcher.owner.activity.getApp().getLoginId().equals(this.deviceId)) {

                    tempDevId = AppPrefs.getDeviceId(fetcher.owner.activity, AppPrefs.getInstance().getUserId());

                    boolean previousState = fetcher.owner.activity.getApp().isOffline();
                    // Offline is rebuilt from scratch: set true, then cleared by any device with
                    // an empty type and a non-empty upId; for example, one entry with type "" and
                    // upId "x" makes the app online.
                    fetcher.owner.activity.getApp().setOffline(true); //default is true here.
                    if (tempDevId != null && !tempDevId.isEmpty() && AppPrefs.getInstance().isPushEnabled()) {
                        for (DeviceInfo dev : (List<DeviceInfo>) ((DeviceListResponse) result).getDevices()) {
                            if (dev != null) {

                                if (dev.getDevType().isEmpty() && !dev.getUpId().isEmpty()) {
                                    fetcher.owner.activity.getApp().setOffline(false);
                                }
                                // When the local device's entry (compared ignoring case) lacks
                                // push support, the push preference is turned off.
                                if (tempDevId.compareToIgnoreCase(dev.getDevId()) == 0) {
                                    if(!dev.isPushSupport()) {
                                        AppPrefs.getInstance().setPushEnabled(false);
                                    }
                                }
                            }
                        }
                    } else {
                        for (DeviceInfo dev : (List<DeviceInfo>) ((DeviceListResponse) result).getDevices()) {
                            if (dev != null && dev.getDevType().isEmpty() && !dev.getUpId().isEmpty()) {
                                fetcher.owner.activity.getApp().setOffline(false);
                            }
                        }
                    }

                    //visibility of the menu item will be updated
                    if (previousState != fetcher.owner.activity.getApp().isOffline() && fetcher.owner.activity.mainMenuAdapter != null) {
                        fetcher.owner.activity.mainMenuAdapter.buildItems();
                        if (!previousState) {
                            fetcher.owner.activity.mainMenuAdapter.notifyDataSetChanged();
                        } else {
                            fetcher.owner.activity.mainMenuAdapter.notifyDataSetInvalidated();
                        }
                    }

                    ((DeviceListResponse) result).getDevices().add(0, SFLUserDevListActivity.deviceInfo);
                } else {
                    tempDevId = null;
                    ownList = false;
                }

                // Stored under the requested id; tempDevId stays null for lists that are not the
                // user's own.
                SourceRegistry.getInstance().putSource(deviceId, new SourceCache(((DeviceListResponse) result).getDevices(), tempDevId));
                if (ownList) {
                    if (fetcher.owner.activity.expandOwnDevicesPending) {
                        // The group is expanded after 1200 ms, and only for the own list while
                        // expandOwnDevicesPending is set.
                        fetcher.owner.activity.uiHandler.postDelayed(new OwnDeviceGroupExpandTask(this), 1200);
                    }
                }

                // The adapter is not notified while the activity is paused.
                if (!fetcher.owner.activity.isPaused()) {
                    fetcher.owner.notifyDataSetChanged();
                }
            }
        }
    }
}
