/*
 * Finishes a request to open a device's file list. A DeviceListResponse is handled like a
 * device-list refresh: it is cached per user, or on cancel the FGWORK task is cleared. For any
 * other result, the FGWORK task is cleared first. A successful PasswordKeyResponse is then
 * decrypted and cached as a CachedSession for the user. The device opens in
 * SFLPTPFSFileListActivity only if a session exists and the device counts as online. Failures end
 * the page load and show an alert, except a cancel, which returns silently.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.content.res.Resources;

import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.CachedSession;
import net.zenvalin.android.client.common.DeviceInfoCache;
import net.zenvalin.android.client.common.SourceCache;
import net.zenvalin.android.client.common.SourceRegistry;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.DeviceInfo;
import net.zenvalin.response.DeviceListResponse;

class DeviceOpenTask implements Runnable {
    final UserDevListAdapter owner;

    BaseResponse result = null;
    String userId = null;
    String userName = null;
    DeviceInfo devInfo = null;

    DeviceOpenTask(UserDevListAdapter owner, BaseResponse result, String userId, String userName, DeviceInfo devInfo) {
        this.owner = owner;
        this.result = result;
        this.userId = userId;
        this.userName = userName;
        this.devInfo = devInfo;
    }

    public void run() {
        if ((result != null) && (result instanceof DeviceListResponse)) {
            if (result.getResCode() == ResultCode.MRET_SUCCESS.getCode()) {
                String agentExeversion = null;
                if (owner.activity.getApp().getLoginId().equals(userId)) {
                    // insert my device
                    agentExeversion = AppPrefs.getDeviceId(owner.activity, userId);
                    ((DeviceListResponse) result).getDevices().add(0, SFLUserDevListActivity.deviceInfo);
                }
                SourceRegistry.getInstance().putSource(userId, new SourceCache(((DeviceListResponse) result).getDevices(), agentExeversion));
                owner.notifyDataSetChanged();
            } else if (ResultCode.MRET_ERR_CANCELED.getCode() == result.getResCode()) {
                synchronized (owner.activity.pageLocks[WorkType.FGWORK.getCode()]) {
                    owner.activity.pageTasks[WorkType.FGWORK.getCode()] = null;
                }
            } else {
                IoUtils.reportMessage(">>>>>>>>>$$$$$$$$$$$$$$$  3. Get PTPDeviceList failed....");
            }
        } else {
            // Cleared before the result is examined, so the finished request can no longer be
            // cancelled.
            synchronized (owner.activity.pageLocks[WorkType.FGWORK.getCode()]) {
                owner.activity.pageTasks[WorkType.FGWORK.getCode()] = null;
            }

            // store the device key, or report a failed request
            if (result != null) {
                // A PasswordKeyResponse that failed stores nothing but still falls through to the
                // open step. There, a missing session ends in the not-connected alert.
                if (result instanceof PasswordKeyResponse) {
                    PasswordKeyResponse rsp = (PasswordKeyResponse) result;
                    if (ResultCode.MRET_SUCCESS.getCode() == rsp.getResCode()) {
                        String strPvk = rsp.getEncKey();
                        // The encrypted key is decrypted with the device secret, the resulting
                        // text is hex-decoded, and the bytes become the session key through the
                        // platform default charset.
                        strPvk = TextUtil.cryptTextWithKey(strPvk, owner.activity.getApp().getDeviceSecret(), false);
                        byte[] plain = TextUtil.fromHexString(strPvk);
                        String sKey = new String(plain);
                        DeviceInfoCache.getInstance().put(userId, new CachedSession(sKey, rsp.getPeerEncKey(), rsp.getLastPwDispVer()));
                    }
                } else if (ResultCode.MRET_SUCCESS.getCode() != result.getResCode()) {
                    // Any other failing response stops here. A cancel returns without
                    // onPageLoadDone or an alert.
                    if (ResultCode.MRET_ERR_CANCELED.getCode() != result.getResCode()) {
                        owner.activity.onPageLoadDone(WorkType.FGWORK);
                        Resources res = owner.activity.getResources();
                        owner.activity.showAlert(res.getString(R.string.notify), res.getString(R.string.connect_fail_msg), 0, true);
                    }
                    return;
                }

                // open file listing
                if ((userId != null) && (devInfo != null)) {
                    // check if remote listener key exists
                    if (DeviceInfoCache.getInstance().get(userId) != null) {
                        // check if device is connected
                        if (devInfo.isOff() || (devInfo.getDormantTimeSec() >= AppPrefs.getInstance().getListLimit())) {
                            // retrieve fresher online info
                            SourceCache scache = SourceRegistry.getInstance().getSource(userId);
                            // Only a device that looks off, or dormant at or beyond the list
                            // limit, is looked up again. The cached entry with the same devId then
                            // replaces devInfo.
                            if ((scache != null) && (scache.items != null)) {
                                for (DeviceInfo dev : (java.util.List<DeviceInfo>) scache.items) {
                                    if (dev.getDevId().equals(devInfo.getDevId())) {
                                        devInfo = dev;
                                        break;
                                    }
                                }
                            }
                        }

                        // A push-capable device is opened even when dormant past the limit. Only a
                        // device marked off, or dormant without push support, is refused. For
                        // example, with a limit of 600 s, a device dormant for 900 s opens only if
                        // it supports push.
                        if (devInfo.isOff() || (!devInfo.isPushSupport() && (devInfo.getDormantTimeSec() >= AppPrefs.getInstance().getListLimit()))) {
                            // device is deemed to be off-line
                            owner.activity.onPageLoadDone(WorkType.FGWORK);

                            Resources res = owner.activity.getResources();
                            owner.activity.showAlert(res.getString(R.string.notify), res.getString(R.string.device_notconnected_msg), 0, true);
                        } else {
                            // This path does not call onPageLoadDone. The started activity
                            // receives the user id, the user name and the possibly refreshed
                            // devInfo.
                            Intent intent = new Intent(owner.activity, SFLPTPFSFileListActivity.class);
                            intent.putExtra("USERID", userId);
                            intent.putExtra("USERNAME", userName);
                            intent.putExtra("DEVINFO", devInfo);
                            owner.activity.startActivity(intent);
                        }
                    } else {
                        // no key for this user
                        owner.activity.onPageLoadDone(WorkType.FGWORK);

                        // No cached session exists for this user, so the device is reported as not
                        // connected.
                        Resources res = owner.activity.getResources();
                        owner.activity.showAlert(res.getString(R.string.notify), res.getString(R.string.device_notconnected_msg), 0, true);
                    }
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
