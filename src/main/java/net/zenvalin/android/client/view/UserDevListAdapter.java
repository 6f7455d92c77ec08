/*
 * Backs the expandable user/device list. Group rows are built from groupDevices, favorite rows
 * from StorageLocations records named by favoriteIds, and device rows from the SourceRegistry list
 * cached under the group's user id. Data is loaded lazily: every getChildrenCount call runs a
 * non-forced refreshGroup, which feeds BookmarkFetchThread for favorites and DevListThread for a
 * user's devices, each behind its own freshness check. Connect, disconnect and user-list refreshes
 * call setRequestMessage(null) and onPageLoadError on the activity, then start a daemon worker
 * thread. The constructor attaches the scroll, long-click, group-expand and child-click listeners,
 * all sharing this adapter as owner.
 */
package net.zenvalin.android.client.view;

import android.graphics.Color;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.ZenvaLinApplication;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.PinnedHeaderAdapter;
import net.zenvalin.android.client.common.PinnedHeaderExpandableListView;
import net.zenvalin.android.client.common.SourceCache;
import net.zenvalin.android.client.common.SourceRegistry;
import net.zenvalin.android.client.common.StorageLocations;
import net.zenvalin.response.DeviceInfo;
import net.zenvalin.response.UserInfo;
import net.zenvalin.store.FileInfo;

/**
 * Adapter for the user/device list. Group 0 shows favorites (bookmark ids), group 1 shows the
 * current user's own devices keyed by getLoginId(), and later groups show the devices of the
 * UserInfo at the same index in groupDevices. Children come from the SourceRegistry cache for that
 * key.
 */
class UserDevListAdapter extends PinnedHeaderAdapter implements
        AbsListView.OnScrollListener {

    /**
     * Owning activity; it supplies the login id, resources, netHelper, deviceListAdapter and the
     * request and page-load calls used around the workers.
     */
    final SFLUserDevListActivity activity;

	/**
	 * May be null, in which case the constructor attaches no listeners; UserDevLongClickListener
	 * reads it to unpack long-click positions.
	 */
	ExpandableListView expandableList = null;
	/**
	 * One UserInfo per group row, indexed by group position with rows 0 and 1 included; its size
	 * is the group count, so null shows no groups.
	 */
	List groupDevices = null;  // UserInfo class
	/**
	 * Integer record ids passed to StorageLocations.load; getChildView draws ids of zero or below
	 * as blank rows.
	 */
	List favoriteIds = new ArrayList();  //Book mark
	/**
	 * Placeholder headers added to groups by the constructor, favorites first; deviceGroup is
	 * named after currentUserId.
	 */
	net.zenvalin.android.response.UserInfo favoriteGroup = new net.zenvalin.android.response.UserInfo();  // favorite dummy user group
	net.zenvalin.android.response.UserInfo deviceGroup = new net.zenvalin.android.response.UserInfo();	// device dummy user group
	List groups = new ArrayList(); // fav/device
    /**
     * Starts as the default group name; it labels deviceGroup and is the user name passed on when
     * a group 1 device is tapped.
     */
    String currentUserId = ZenvaLinApplication.getDefaultGroupName();
    /**
     * Milliseconds of the last favorites enqueue; starting at 0 makes the first refresh always
     * pass the 90 second check.
     */
    long lastRefreshTime = 0;
	/**
	 * groupLoader fetches per-user device lists keyed by user id, and childLoader fetches
	 * favorites; both are built once per adapter.
	 */
	DevListThread groupLoader;
	BookmarkFetchThread childLoader;

	UserDevListAdapter(SFLUserDevListActivity activityParam,
			ExpandableListView expandableListParam) {
		activity = activityParam;
		groupLoader = new DevListThread(this);
		childLoader = new BookmarkFetchThread(this);

		this.favoriteGroup.setUserName("My Favorite");
		this.deviceGroup.setUserName(this.currentUserId);
		this.groups.add(this.favoriteGroup);
		this.groups.add(this.deviceGroup);
		
		this.expandableList = expandableListParam;
		if(this.expandableList != null){
			this.expandableList.setClickable(true);
			this.expandableList.setOnScrollListener(this);
			
	        // Only a PinnedHeaderExpandableListView gets a pinned header, inflated from the group
	        // cell layout without attaching it to the parent. Its default group indicator is
	        // removed because bindHeader and getGroupView draw their own arrow image.
	        if( this.expandableList instanceof PinnedHeaderExpandableListView){
                LayoutInflater inflater = LayoutInflater.from(activity);
                View v = inflater.inflate(R.layout.sfluserdevlistgrpcell, (ViewGroup)activity.findViewById(R.id.userdevlist_listlayout), false);
                ((PinnedHeaderExpandableListView)this.expandableList).setPinnedHeaderView(v);

                v.setBackgroundColor(Color.parseColor("#ffffffff"));
                v.setLayoutParams(new ActionBar.LayoutParams(
                      ViewGroup.LayoutParams.MATCH_PARENT,
                      ViewGroup.LayoutParams.WRAP_CONTENT));
                expandableListParam.setGroupIndicator( null );
	        }
			
			// Each listener keeps this adapter as owner and reaches the activity through it.
			this.expandableList.setOnItemLongClickListener( new UserDevLongClickListener(this));
			this.expandableList.setOnGroupExpandListener( new UserDevGroupExpandListener(this));
			this.expandableList.setOnChildClickListener( new UserDevChildClickListener(this));
		}
	}

	/**
	 * Queues a reload when a group's data is stale; force is true from UserDevGroupExpandListener
	 * and false from getChildrenCount.
	 */
	public void refreshGroup(int groupPosition, boolean force){
		String userId = null;
		if(groupPosition == 0){	// MyFavorite
                long now = System.currentTimeMillis();
                // refresh favorites at most every 90 seconds unless forced
                if(force || now - lastRefreshTime > 1000 * 90){
	                this.childLoader.enqueue("req");
	                lastRefreshTime = now;
                }
			return;
		}else if( 1 == groupPosition){
			userId = this.activity.getApp().getLoginId();  //device
		} else if(groupDevices != null){
			UserInfo info = (UserInfo) groupDevices.get(groupPosition);
			if(info != null){
				userId = info.getUserId();
			}
		}
		// A null user id, from a null groupDevices or a null entry, queues nothing.
		if(userId != null){
			SourceCache source = SourceRegistry.getInstance().getSource(userId);
			// A user's devices reload when uncached, when forced, when the cache still holds the
			// activity's shared deviceList object (an identity check), or once the entry is a
			// minute old. For example, an entry created at 10,000 ms reloads from 70,000 ms on.
			if(source == null || force || source.items == SFLUserDevListActivity.deviceList || source.createdAt + 1000 * 60 * 1 <= System.currentTimeMillis()){
				this.groupLoader.enqueue(userId);
			}
		}
	}
	@Override
	public void bindHeader(View headerView, int groupPosition, int topPosition) {
	    boolean isExpanded = expandableList.isGroupExpanded(groupPosition);
	    
	    RelativeLayout catLayout = (RelativeLayout)headerView.findViewById(R.id.userdevlist_grpcellllayout);
	    TextView textView = (TextView)headerView.findViewById(R.id.sfluserdevlistgrpcell_title);
	    ImageView photoImageView = (ImageView)headerView.findViewById(R.id.sfluserdevlistgrpcell_img);
	    ImageView arrowImg = (ImageView)headerView.findViewById(R.id.sfluserdevlistgrpcell_tag_img);

        if(groupPosition == 0) { // My Favorite
            catLayout.setBackgroundColor(Color.parseColor("#2a2a36"));
            textView.setTextColor(Color.parseColor("#FFFFFFFF"));
            photoImageView.setVisibility(View.GONE);

            if (isExpanded) {
                arrowImg.setImageResource(R.drawable.main01_uparrow_org_ic);
            } else {
                arrowImg.setImageResource(R.drawable.main01_downarrow_org_ic);
            }
        }
        else if(1 == groupPosition) { // my Devices
            catLayout.setBackgroundColor(Color.parseColor("#2a2a36"));
            textView.setTextColor(Color.parseColor("#FFFFFFFF"));
            photoImageView.setVisibility(View.GONE);

            if (isExpanded) {
                arrowImg.setImageResource(R.drawable.main01_uparrow_org_ic);
            } else {
                arrowImg.setImageResource(R.drawable.main01_downarrow_org_ic);
            }
        }
        else{
            catLayout.setBackgroundColor(Color.parseColor("#ede7f6"));
            textView.setTextColor(Color.parseColor("#FF555555"));
            photoImageView.setVisibility(View.VISIBLE);

            if (isExpanded) {
                arrowImg.setImageResource(R.drawable.main01_uparrow_bk_ic);
            } else {
                arrowImg.setImageResource(R.drawable.main01_downarrow_bk_ic);
            }
        }
        // The label is the trimmed user name followed by the id in parentheses, e.g. name "Home"
        // with id "u7" gives "Home(u7)"; a blank name shows just the id.
        if( this.groupDevices != null) {
            UserInfo groupData = (UserInfo)this.groupDevices.get(groupPosition);
            String name = groupData.getUserName().trim();
            if(name.isEmpty()){
                name = groupData.getUserId();
            } else {
                name += "(" + groupData.getUserId() + ")";
            }

            // Unlike getGroupView, setText is skipped when the label is unchanged.
            if( !textView.getText().toString().equals(name) ) {
                textView.setText(name);
            }

            // The photo is visible only for rows 2 and later; a non-empty picUrl is loaded into it
            // through netHelper, otherwise the default profile image is shown.
            if(photoImageView != null && photoImageView.getVisibility() == View.VISIBLE) {
                if( !groupData.getPicUrl().isEmpty() ) {
                    activity.netHelper.load("", groupData.getUserId(), groupData.getPicUrl(), "", 0L, photoImageView);
                } else {
                    photoImageView.setImageResource(R.drawable.profile_photo);
                }
            }
        }
	}
	/**
	 * Both device actions follow the same order: reset the request message, call onPageLoadError
	 * with FGWORK, then hand the work to a daemon thread off the UI thread.
	 */
	public void connectDevice(String userId, DeviceInfo deviceInfo){
		this.activity.setRequestMessage(null);
		this.activity.onPageLoadError(WorkType.FGWORK);
		Thread worker = new DeviceConnectThread(this, userId, deviceInfo);
		worker.setDaemon(true);
		worker.start();
	}
	/**
	 * stopLoading ignores this result and calls it only for what cancelRequest does.
	 */
	public boolean isGroupLoading(){
		return this.groupLoader.cancelRequest();
	}
	
	public void disconnectDevice(String userId, DeviceInfo deviceInfo){
		this.activity.setRequestMessage(null);
		this.activity.onPageLoadError(WorkType.FGWORK);
		Thread worker = new ShutdownThread(this, userId, deviceInfo);
		worker.setDaemon(true);
		worker.start();
	}
	
	public boolean isChildLoading(){
		return this.childLoader.clearQueue();
	}
	
	/**
	 * Pending work is cleared from both loaders, but only groupLoader is then stopped.
	 */
	public void stopLoading() {
		this.isGroupLoading();
		this.isChildLoading();

		this.groupLoader.stop();
	}

	/**
	 * user list
	 */
	public void refreshUserList(){
		// The user-list load uses the BGWORK_USERLIST work type rather than FGWORK.
		this.activity.setRequestMessage(null);
		this.activity.onPageLoadError(WorkType.BGWORK_USERLIST);
		Thread worker = new UserListLoader(this);
		worker.setDaemon(true);
		worker.start();
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Favorite children have no backing object here. Device children resolve the user id as
		// getChildrenCount does and return the cached entry at childPosition, or null when there
		// is no id or no cached list.
		if(groupPosition == 0 ){	// bookmark
			return null;
		}
		String userId = null;
		if( 1 == groupPosition){
			userId = this.activity.getApp().getLoginId();
		}else if( this.groupDevices != null){
			UserInfo info = (UserInfo) this.groupDevices.get(groupPosition);
			if(info != null){
				userId = info.getUserId();
			}
		}
		if(userId == null){
			return null;
		}
		SourceCache source = SourceRegistry.getInstance().getSource(userId);
		if(source == null || source.items == null ){
			return null;
		}else{
			return source.items.get(childPosition);
		}
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child shares id 0, consistent with hasStableIds returning false.
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
        SourceCache source = null;
        boolean isPhone = false;
        // A recycled row may carry the previous row's text and icon, so each branch below resets
        // the title, the description and the icon.
        if(convertView == null){
        	LayoutInflater inflater = LayoutInflater.from(this.activity);
            convertView = inflater.inflate(R.layout.sfluserdevlistcell, null);
        }
        String imgType;
        LinearLayout linearLayout = (LinearLayout)convertView.findViewById(R.id.sfluserdevlistcell_groupItem);
        
        ImageView photoImageView = (ImageView) convertView.findViewById(R.id.sfluserdevlistcell_img);
        // Only phones can reach level 1; the level picks the icon at the end of each branch.
        int isAvailable = 0; // 0: unavail 1:sleep 2:online
        if(groupPosition == 0 ){
            List items = this.favoriteIds;
            FileInfo fileInfo =StorageLocations.getInstance().newRecord();
            // A favorite renders fully only if its index is in range, its id is positive and its
            // record loads; otherwise the blank row below is drawn.
            if(items != null && childPosition < items.size() 
                    && ((Integer)items.get(childPosition)).intValue() > 0
                    && ResultCode.MRET_SUCCESS == StorageLocations.getInstance()
                        .load(((Integer)items.get(childPosition)).intValue(), fileInfo)){
                // An empty mime falls back to the login id as the registry key, matching
                // UserDevChildClickListener.
                String findId = fileInfo.getMime();;
                if (findId.isEmpty()) {
                    findId = this.activity.getApp().getLoginId();
                }
                if(findId != null){
                    source = SourceRegistry.getInstance().getSource(findId);
                }
                DeviceInfo deviceInfo = null;
                if(source != null){
                    deviceInfo = source.getItem(fileInfo.getPath());
                    if(deviceInfo != null){
                        imgType = deviceInfo.getDevType();
                        isPhone = (imgType.compareToIgnoreCase("phone") == 0);
                        // Example with listLimit 300: a device dormant 400 seconds gets level 1 if
                        // it is a phone and 0 otherwise; one dormant 300 or less gets 2; an off
                        // device is always 0.
                        if (deviceInfo.isOff()) {
                            isAvailable = 0;
                        } else if (deviceInfo.getDormantTimeSec() > AppPrefs.getInstance().getListLimit()) {
                            isAvailable = isPhone ? 1 : 0;
                        } else {
                            isAvailable = 2;
                        }
                    } else {
                        isAvailable = 0;
                        isPhone = false;
                    }
                } else if(source == null && findId != null && !findId.isEmpty()) {
                    this.groupLoader.enqueue(findId);
                }

                if (isLastChild) {
                    linearLayout.setBackgroundResource(R.drawable.userdevlist_item);
                } else {
                    linearLayout.setBackgroundResource(R.drawable.userdevlist_item);
                }

                if(isPhone) {
                    photoImageView.setImageResource(isAvailable > 1 ? R.drawable.main01_fphone_ic_on : (isAvailable > 0 ? R.drawable.main01_sleep_phone_favorite_ic : R.drawable.main01_fphone_ic_off));
                } else {
                    // Non-phones only get levels 0 and 2, so any positive level means on.
                    photoImageView.setImageResource(isAvailable > 0 ? R.drawable.main01_fpc_ic_on : R.drawable.main01_fpc_ic_off);
                }

                TextView textView = (TextView) convertView.findViewById(R.id.sfluserdevlistcell_title);
                StringBuffer sb = new StringBuffer();
                // The title prefers the record's note; with no note, a flagsHigh of 0 falls back
                // to StorageLocations.getBookmarkName and any other value to an empty string.
                sb.append(TextUtil.defaultIfEmpty(
                        fileInfo.getNote(),
                        fileInfo.getFlagsHigh() == 0 ?
                            StorageLocations.getBookmarkName(this.activity, fileInfo.getFileId()) : ""));
                // If the title is still empty, it is composed as "[label] device >name". The label
                // comes from the AppPrefs cache value or the md5 field, and the device from the
                // display name, the device name or the url, e.g. "[Home] Laptop >Docs".
                if(sb.length() <= 0) {
                    String deviceName = "";
                    SourceCache connectedSource
                            = SourceRegistry.getInstance().getSource(
                                fileInfo.getMime().isEmpty() ? this.activity.getApp().getLoginId() : fileInfo.getMime());
                    if (connectedSource != null) {
                        DeviceInfo connectedDeviceInfo = connectedSource.getItem(fileInfo.getPath());
                        if (connectedDeviceInfo != null) {
                            deviceName = TextUtil.defaultIfEmpty(
                                    connectedDeviceInfo.getDispName(),
                                    connectedDeviceInfo.getDevName());
                        }

                    }
                    sb.append("[").append(TextUtil.defaultIfEmpty(
                                    AppPrefs.getInstance().getCacheValue(
                                            fileInfo.getMime().isEmpty() ? this.activity.getApp().getLoginId() : fileInfo.getMime()),
                                    fileInfo.getMd5()
                                    ))
                            .append("] ")
                            .append(TextUtil.defaultIfEmpty(
                                    deviceName,
                                    fileInfo.getUrl())).append(" >").append(fileInfo.getName());
                }
                textView.setText(sb.toString());
    
                TextView descView = (TextView) convertView.findViewById(R.id.sfluserdevlistcell_desc);
                // INVISIBLE keeps the description's space, unlike the GONE used for device rows
                // without a description.
                descView.setText("");
                descView.setVisibility(View.INVISIBLE);

                return convertView;
            }
            // bookmark not loaded or invisible
            photoImageView.setImageDrawable(null);
            ((TextView) convertView.findViewById(R.id.sfluserdevlistcell_title)).setText("");
            TextView descView = (TextView) convertView.findViewById(R.id.sfluserdevlistcell_desc);
            descView.setText("");
            descView.setVisibility(View.INVISIBLE);

            if (isLastChild) {
                linearLayout.setBackgroundResource(R.drawable.userdevlist_item);
            } else {
                linearLayout.setBackgroundResource(R.drawable.userdevlist_item);
            }

            return convertView;
        }        
        // Device rows resolve the user id the same way as getChild and getChildrenCount.
        String userId = null;
        if( 1 == groupPosition){
            userId = this.activity.getApp().getLoginId();
        }else if( this.groupDevices != null){
            UserInfo info = (UserInfo) this.groupDevices.get(groupPosition);
            if(info != null){
                userId = info.getUserId();
            }
        }
        if(userId != null){
            source = SourceRegistry.getInstance().getSource(userId);
        }
        
        
        // The range check means a cached list that changed since the count was taken draws a blank
        // row instead of being indexed out of range.
        if (source != null && source.items != null && childPosition >= 0 && childPosition < source.items.size() ){
            DeviceInfo info = (DeviceInfo) source.items.get(childPosition);
            String devDesc = "";
            TextView descView = (TextView) convertView.findViewById(R.id.sfluserdevlistcell_desc);
            if(info != null){
                imgType = info.getDevType();
                isPhone = (imgType.compareToIgnoreCase("phone") == 0);
                if (info.isOff()) {
                    isAvailable = 0;
                } else if (info.getDormantTimeSec() > AppPrefs.getInstance().getListLimit()) {
                    isAvailable = isPhone ? 1 : 0;
                } else {
                    isAvailable = 2;
                }
                ((TextView) convertView.findViewById(R.id.sfluserdevlistcell_title)).setText(TextUtil.defaultIfEmpty(info.getDispName(), info.getDevName()));
                descView = (TextView) convertView.findViewById(R.id.sfluserdevlistcell_desc);
                // devDesc stays empty for a null entry, which hides the description below.
                devDesc = info.getDesc();
            } else {
                ((TextView) convertView.findViewById(R.id.sfluserdevlistcell_title)).setText("");
                isAvailable = 0;
                isPhone = false;
            }
            // GONE collapses the description line when there is nothing to show.
            if(!TextUtils.isEmpty(devDesc)){
                descView.setText(devDesc);
                descView.setVisibility(View.VISIBLE);
            }else{
                descView.setVisibility(View.GONE);
            }
            if (childPosition + 1 >= source.items.size() ) {
                linearLayout.setBackgroundResource(R.drawable.userdevlist_item);
            } else {
                linearLayout.setBackgroundResource(R.drawable.userdevlist_item);
            }
        } else {
            ((TextView) convertView.findViewById(R.id.sfluserdevlistcell_title)).setText("");
            TextView descView = (TextView) convertView.findViewById(R.id.sfluserdevlistcell_desc);
            descView.setText("");
            descView.setVisibility(View.INVISIBLE);
            
            if (1 == groupPosition) {
                linearLayout.setBackgroundResource(R.drawable.userdevlist_item);
            } else {
                linearLayout.setBackgroundResource(R.drawable.userdevlist_item);
            }
        }
        // This uses the same mapping as favorites but with the plain device icons: phones show on,
        // sleep or off by level.
        if(isPhone) {
            photoImageView.setImageResource(isAvailable > 1 ? R.drawable.main01_phone_ic_on : (isAvailable > 0 ? R.drawable.main01_sleep_phone_ic : R.drawable.main01_phone_ic_off));
        } else {
            photoImageView.setImageResource(isAvailable > 0 ? R.drawable.main01_pc_ic_on : R.drawable.main01_pc_ic_off);
        }
        return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every count query runs a non-forced refreshGroup through the activity's
		// deviceListAdapter, so laying out a group can queue a load, subject to refreshGroup's
		// freshness checks.
		if(this.activity.deviceListAdapter != null){
			this.activity.deviceListAdapter.refreshGroup(groupPosition, false);
		}
		if(groupPosition == 0 ){	//favorite
			return this.favoriteIds == null ? 0 : this.favoriteIds.size();
		}
		String userId = null;
		if( 1 == groupPosition){
			userId = this.activity.getApp().getLoginId();
		}else if( this.groupDevices != null){
			UserInfo info = (UserInfo) this.groupDevices.get(groupPosition);
			if(info != null){
				userId = info.getUserId();
			}
		}
		SourceCache source = null;
		if(userId != null){
			source = SourceRegistry.getInstance().getSource(userId);
		}
		// A missing cache entry or list counts as zero children.
		int count = ( source == null || source.items == null ) ? 0 : source.items.size();
		return count;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// There are no group objects; group data is read from groupDevices by position.
		return null;
	}

	@Override
	public int getGroupCount() {
		// groupDevices supplies every row, rows 0 and 1 included.
		return (groupDevices == null) ? 0 : groupDevices.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
        // The styling rules match bindHeader, but here the label is always set.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.activity);
            convertView = inflater.inflate(R.layout.sfluserdevlistgrpcell, null);
        }

        RelativeLayout catLayout = (RelativeLayout)convertView.findViewById(R.id.userdevlist_grpcellllayout);
        TextView textView = (TextView)convertView.findViewById(R.id.sfluserdevlistgrpcell_title);
        ImageView photoImageView = (ImageView)convertView.findViewById(R.id.sfluserdevlistgrpcell_img);
        ImageView arrowImg = (ImageView)convertView.findViewById(R.id.sfluserdevlistgrpcell_tag_img);

        if(groupPosition == 0) { // My Favorite
            catLayout.setBackgroundColor(Color.parseColor("#2a2a36"));
            textView.setTextColor(Color.parseColor("#FFFFFFFF"));
            photoImageView.setVisibility(View.GONE);

            if (isExpanded) {
                arrowImg.setImageResource(R.drawable.main01_uparrow_org_ic);
            } else {
                arrowImg.setImageResource(R.drawable.main01_downarrow_org_ic);
            }
        }
        else if(1 == groupPosition) { // my Devices
            catLayout.setBackgroundColor(Color.parseColor("#2a2a36"));
            textView.setTextColor(Color.parseColor("#FFFFFFFF"));
            photoImageView.setVisibility(View.GONE);

            if (isExpanded) {
                arrowImg.setImageResource(R.drawable.main01_uparrow_org_ic);
            } else {
                arrowImg.setImageResource(R.drawable.main01_downarrow_org_ic);
            }
        }
        else{
            catLayout.setBackgroundColor(Color.parseColor("#ede7f6"));
            textView.setTextColor(Color.parseColor("#FF555555"));
            photoImageView.setVisibility(View.VISIBLE);

            if (isExpanded) {
                arrowImg.setImageResource(R.drawable.main01_uparrow_bk_ic);
            } else {
                arrowImg.setImageResource(R.drawable.main01_downarrow_bk_ic);
            }
        }
        if( this.groupDevices != null) {
            UserInfo groupData = (UserInfo)this.groupDevices.get(groupPosition);
            String name = groupData.getUserName().trim();
            if(name.isEmpty()){
                name = groupData.getUserId();
            } else {
                name += "(" + groupData.getUserId() + ")";
            }
            textView.setText(name);

            if(photoImageView != null && photoImageView.getVisibility() == View.VISIBLE) {
                if( !groupData.getPicUrl().isEmpty() ) {
                    activity.netHelper.load("", groupData.getUserId(), groupData.getPicUrl(), "", 0L, photoImageView);
                } else {
                    photoImageView.setImageResource(R.drawable.profile_photo);
                }
            }
        }
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Keeps the pinned header in step with the first visible row on every scroll event.
		if (view instanceof PinnedHeaderExpandableListView){
			((PinnedHeaderExpandableListView)view).updateHeader(firstVisibleItem);
        }
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}


}
