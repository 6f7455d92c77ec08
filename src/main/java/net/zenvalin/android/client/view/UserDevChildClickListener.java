/*
 * Handles taps on child rows of the user/device list and always consumes the click. A favorite row
 * loads its stored record and resolves a registry key from the record's mime field or the login
 * id. It then either warns that the device is not connected or asks refreshHelper to start listing
 * the record's path, with ConnectResultRunnable as the completion callback. A device row takes the
 * user id and name for its group and looks up the device in that user's cached list. It then opens
 * SFLLocalFSFileListActivity for a DefaultConnectionSettings entry or starts a daemon
 * FileDownloadThread for any other entry.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.List;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.SourceRegistry;
import net.zenvalin.android.client.common.StorageLocations;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.SourceCache;
import net.zenvalin.android.response.DefaultConnectionSettings;
import net.zenvalin.response.DeviceInfo;
import net.zenvalin.response.UserInfo;
import net.zenvalin.store.FileInfo;

class UserDevChildClickListener implements ExpandableListView.OnChildClickListener {
    final UserDevListAdapter owner;

	UserDevChildClickListener(UserDevListAdapter ownerParam){
		this.owner = ownerParam;
	}
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		SourceCache source;
		
		String userId = null;
		String userName = "";
		// favoriteIds holds Integer record ids; the cast below relies on that.
		List items = owner.favoriteIds;
		if (groupPosition == 0) { // bookmark
			// A missing list or a tap past its end is swallowed without action.
			if (items == null || childPosition >= items.size()) {
				return true;
			}
			FileInfo fileInfo = StorageLocations.getInstance().newRecord();
			// A record that fails to load is ignored the same way.
			if (ResultCode.MRET_SUCCESS != StorageLocations.getInstance()
					.load(((Integer) items.get(childPosition)).intValue(),
							fileInfo)) {
				return true;
			}
			// An empty mime falls back to the login id as registry key, e.g. mime "" resolves to
			// getLoginId(). The same choice is repeated below for startListing and for the
			// AppPrefs cache lookup, whose empty value falls back to the record's md5 field.
			source = SourceRegistry.getInstance()
					.getSource(fileInfo.getMime().isEmpty()
							? owner.activity.getApp().getLoginId()
							: fileInfo.getMime());
			// The alert fires only when the user's device list is cached and lacks the bookmarked
			// path; with no cached list at all, listing is still attempted.
			if (source != null
					&& source.getItem(fileInfo.getPath()) == null) {
				// if not found, notify to user
				Resources res = owner.activity.getResources();
				owner.activity.showAlert(res.getString(R.string.notify),
						res.getString(R.string.device_notconnected_msg), 0,
						true);
			} else if (this.owner.activity.refreshHelper.startListing(fileInfo.getPath(),
					fileInfo.getMime().isEmpty()
							? owner.activity.getApp().getLoginId()
							: fileInfo.getMime(),
					TextUtil.defaultIfEmpty(
							AppPrefs.getInstance().getCacheValue(
									fileInfo.getMime().isEmpty()
											? owner.activity.getApp()
													.getLoginId()
											: fileInfo.getMime()),
							fileInfo.getMd5()),
					fileInfo.getName(), new ConnectResultRunnable(this))) {
				// The loading state is entered only when startListing accepted the request.
				// ConnectResultRunnable later calls onPageLoadDone.
				owner.activity.setRequestMessage(null);
				owner.activity
						.onPageLoadError(WorkType.FGWORK);

			}
			return true;

		} else if (groupPosition == 1) {
			// Group 1 pairs the login id with currentUserId as the user name passed on below.
			userId = this.owner.activity.getApp().getLoginId();
			userName = this.owner.currentUserId;
		} else if (this.owner.groupDevices != null) {
			// Other groups take id and name from the UserInfo at the group's index; a null entry
			// leaves userId null and the tap does nothing.
			UserInfo info = (UserInfo) this.owner.groupDevices
					.get(groupPosition);
			if (info != null) {
				userId = info.getUserId();
				userName = info.getUserName();
			}
		}

		DeviceInfo deviceInfo = null;
		if (userId != null) {
			source = SourceRegistry.getInstance().getSource(userId);
			if (source != null && source.items != null) {
				// childPosition indexes the same cached list that getChildrenCount sized this
				// group from.
				deviceInfo = (DeviceInfo) source.items.get(childPosition);
				if (deviceInfo != null) {
					// DefaultConnectionSettings entries are browsed in SFLLocalFSFileListActivity,
					// which receives the user id, the name and the device object as extras.
					if(deviceInfo instanceof DefaultConnectionSettings){
						Intent intent = new Intent(this.owner.activity, SFLLocalFSFileListActivity.class);
						intent.putExtra("USERID", userId);
						intent.putExtra("USERNAME", userName);
						intent.putExtra("DEVINFO", deviceInfo);
						this.owner.activity.startActivity(intent);
					}else{
						// The activity calls run on the UI thread before the download work moves
						// to a daemon thread.
						this.owner.activity.setRequestMessage(null);
						this.owner.activity.onPageLoadError(WorkType.FGWORK);
						Thread worker = new FileDownloadThread(this.owner, userId, userName, deviceInfo);
						worker.setDaemon(true);
						worker.start();
					}
				}

			}
		}
		return true;
	}
}
