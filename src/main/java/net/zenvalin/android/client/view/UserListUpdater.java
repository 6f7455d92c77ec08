/*
 * Runnable that applies a fetched user list to the device list adapter on the UI thread. It first
 * ends the BGWORK_USERLIST page load, clears that task slot and makes sure the source registry
 * holds an entry for the logged-in user. On success with a UserListResponse, the users become the
 * adapter's groups with the favorite and device groups in front, the name cache is updated and the
 * activity is flagged for a page switch. A failure code only notifies the adapter, and a success
 * that is not a UserListResponse changes nothing further.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.SourceCache;
import net.zenvalin.android.client.common.SourceRegistry;
import net.zenvalin.android.response.UserListResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.UserInfo;

import java.util.List;

/** background user list refresh helper */
class UserListUpdater implements Runnable {
    final UserDevListAdapter owner;

    /** response from server */
    BaseResponse response = null;

    protected UserListUpdater(UserDevListAdapter owner, BaseResponse response) {
        this.owner = owner; this.response = response;
    }

    @Override
    public void run() {
        owner.activity.onPageLoadDone(WorkType.BGWORK_USERLIST);
        synchronized (owner.activity.pageLocks[WorkType.BGWORK_USERLIST.getCode()]) {
            owner.activity.pageTasks[WorkType.BGWORK_USERLIST.getCode()] = null;
        }

        //restore self cache item
        if (null == SourceRegistry.getInstance().getSource(owner.activity.getApp().getLoginId())) {
            // A SourceCache over the activity's static deviceList is registered under the login id
            // only when none exists, so an existing entry is kept.
            SourceRegistry.getInstance().putSource(owner.activity.getApp().getLoginId(), new SourceCache(SFLUserDevListActivity.deviceList, null));
        }

        // groupDevices falls back to groups when unset, so the adapter still has a list when the
        // response is rejected.
        if (null == owner.groupDevices) {
            owner.groupDevices = owner.groups;
        }
        if (this.response.getResCode() == ResultCode.MRET_SUCCESS.getCode()) {
            if (this.response instanceof UserListResponse) {
                owner.groupDevices = ((UserListResponse) this.response).getUsers();
                // Inserting at 0 and then 1 puts favorites first and devices second: users [A, B]
                // become [favorite, device, A, B]. The list returned by getUsers is changed in
                // place.
                owner.groupDevices.add(0, owner.favoriteGroup);
                owner.groupDevices.add(1, owner.deviceGroup);
                owner.notifyDataSetChanged();

                //update name cache
                for (final UserInfo item : (List<UserInfo>) owner.groupDevices) {
                    // The favorite group adds no cache entry. The device group maps the stored
                    // user id to the adapter's currentUserId, and every other user maps its id to
                    // its name.
                    if (item == owner.favoriteGroup) {
                        continue;
                    } else if (item == owner.deviceGroup) {
                        AppPrefs.getInstance().putCacheValue(AppPrefs.getInstance().getUserId(), owner.currentUserId);
                    } else {
                        AppPrefs.getInstance().putCacheValue(item.getUserId(), item.getUserName());
                    }
                }

                // pendingRefresh is cleared because the list was just loaded, so
                // UserDevPagerAdapter will not reload it when page 1 is selected.
                owner.activity.pendingPageSwitch = true;
                owner.activity.pendingRefresh = false;
            }
        } else {
            owner.notifyDataSetChanged();
        }
    }
}
