package net.zenvalin.android.client.common;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.ZenvaLinApplication;
import net.zenvalin.response.DeviceInfo;
import net.zenvalin.response.UserInfo;
import net.zenvalin.store.FileInfo;

/**
 * Groups: 0 is favorites, 1 is own devices, and n >= 2 maps to dlg.devices[n-2]. Every method here
 * must keep this mapping.
 */
class UserDevListAdapter extends BaseExpandableListAdapter
		  implements AbsListView.OnScrollListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupExpandListener  {
	
	final UserDevListDialog dlg;
	LayoutInflater mInflater = null;
	ExpandableListView listView = null;
	/**
	 * One shared record is refilled by each loadRecord, so its fields only describe the row loaded
	 * last.
	 */
	FileInfo session = StorageLocations.getInstance().newRecord();
	
	UserDevListAdapter(final UserDevListDialog dlg, ExpandableListView listView){
		this.dlg = dlg;
		this.listView = listView;
		
		mInflater = (LayoutInflater) dlg.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (this.listView != null){
			this.listView.setAdapter(this);
			this.listView.setClickable(true);
			this.listView.setOnGroupExpandListener(this);
			this.listView.setOnChildClickListener(this);
		}
	} 

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		// Recycled views may come from another group, so every branch below resets the colours and
		// the arrow.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.sfluserdevlistdlggrpcell, null);
		}
			

		RelativeLayout relativeLayout = (RelativeLayout)convertView.findViewById(R.id.userdevlist_grpcellllayout);
		TextView title = (TextView)convertView.findViewById(R.id.sfluserdevlistgrpcell_title);
		ImageView icon = (ImageView)convertView.findViewById(R.id.sfluserdevlistgrpcell_img);
		ImageView arrow = (ImageView)convertView.findViewById(R.id.sfluserdevlistgrpcell_tag_img);
		if (groupPosition==0){
			relativeLayout.setBackgroundColor(Color.parseColor("#2a2a36"));
			title.setTextColor(Color.parseColor("#FFFFFFFF"));
			
			if (isExpanded)
			{
				arrow.setImageResource(R.drawable.main01_uparrow_org_ic);
			} else {
				arrow.setImageResource(R.drawable.main01_downarrow_org_ic);
			}
		}else if (groupPosition == 1){
			relativeLayout.setBackgroundColor(Color.parseColor("#2a2a36"));
			title.setTextColor(Color.parseColor("#FFFFFFFF"));
			
			if (isExpanded)
			{
				arrow.setImageResource(R.drawable.main01_uparrow_org_ic);
			} else {
				arrow.setImageResource(R.drawable.main01_downarrow_org_ic);
			}
		}else{
			relativeLayout.setBackgroundColor(Color.parseColor("#ede7f6"));
			title.setTextColor(Color.parseColor("#FF555555"));
			
			if (isExpanded)
			{
				arrow.setImageResource(R.drawable.main01_uparrow_bk_ic);
			} else {
				arrow.setImageResource(R.drawable.main01_downarrow_bk_ic);
			}
		}
		
		
		if (groupPosition <= 0){
			title.setText("My Favorites");
		} else if (groupPosition <= 1){
			title.setText(ZenvaLinApplication.getDefaultGroupName());
		} else if (dlg.devices != null) {
			// The index is in range because getGroupCount counts exactly dlg.devices.size() extra
			// groups.
			UserInfo ui = (UserInfo)dlg.devices.get(groupPosition - 2);
			
			String name = ui.getUserName().trim();
			// A blank name shows the id alone. Otherwise it shows "name(id)".
			title.setText((name.isEmpty() ? ui.getUserId() : name + "(" + ui.getUserId() + ")"));
		}
		
		return convertView;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public int getGroupCount() {
		// The two fixed groups are counted even when devices is null.
		return(2 + (dlg.devices != null ? dlg.devices.size() : 0));
	}

	@Override
	public Object getGroup(int groupPosition) {
		Object result = null;
		if (groupPosition <= 0){
			result = "My Favorites";
		} else if (groupPosition <= 1){
			result = "My Devices";
		} else {
			try {
				// index 0 = favorite, index 1 = device
				if (dlg.devices != null && (groupPosition-2) < dlg.devices.size()) {
					result = dlg.devices.get(groupPosition-2);
				}
			} catch (Exception e) { }
		}
		return result;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.sfluserdevlistdlgcell, null);
		}
		
		LinearLayout groupItem = (LinearLayout)convertView.findViewById(R.id.sfluserdevlistcell_groupItem);
		
		ImageView icon = (ImageView)convertView.findViewById(R.id.sfluserdevlistcell_img);
		int iconInfo = 0;
		boolean phone = false;
		if (groupPosition <= 0){
			// favorite group
			DeviceInfo item = null;
			List listFavoriteItem = dlg.favoriteIds;
			if (listFavoriteItem != null && childPosition < listFavoriteItem.size() ){
				
				// Only positive storage ids are looked up. Zero or negative ids fall through to a
				// blank row.
				int storageID = ((Integer)listFavoriteItem.get(childPosition)).intValue() ;
				if(storageID > 0){
					if(ResultCode.MRET_SUCCESS == StorageLocations.getInstance().load(storageID, session)){
						
						// An empty mime stands for the own account, so the user id becomes the
						// source key. The same rule is repeated for every later lookup.
						String md5 = session.getMime();
						if(md5.isEmpty()){
							md5 = AppPrefs.getInstance().getUserId();
						}
						SourceCache s = null;
						if(md5 != null){
							s = SourceRegistry.getInstance().getSource(md5);
						}
						
						if(s != null){
							item = s.getItem(session.getPath());
							if(item != null){
								
								// iconInfo is 0 for off, 1 for a dormant phone and 2 for active. A
								// PC dormant longer than the list limit is shown as off.
								phone = (item.getDevType().compareToIgnoreCase("phone") == 0);
									
								if(item.isOff()){
									iconInfo = 0;
								}else{
									long dorm = item.getDormantTimeSec();
									if(dorm > AppPrefs.getInstance().getListLimit()){
										if (phone){
											iconInfo = 1;
										}else{
											iconInfo = 0; // pc icon off
										}
									}else{
										iconInfo = 2;
									}
								}	
							}
						}
						
						if(s == null && md5 != null){
							md5.isEmpty();
						}

						if(isLastChild){
							groupItem.setBackgroundResource(R.drawable.userdevlist_item);
						}else{
							groupItem.setBackgroundResource(R.drawable.userdevlist_item);
						}
						
						// PCs only ever get 0 or 2, so any value above 0 means on.
						if (phone){
							if(iconInfo >1){
								icon.setImageResource(R.drawable.main01_fphone_ic_on);	
							}else if(iconInfo > 0){
								icon.setImageResource(R.drawable.main01_sleep_phone_favorite_ic);
							}else{
								icon.setImageResource(R.drawable.main01_fphone_ic_off);
							}
						}else{
							if(iconInfo >0){
								icon.setImageResource(R.drawable.main01_fpc_ic_on);
							}else{
								icon.setImageResource(R.drawable.main01_fpc_ic_off);
							}
						}
						
						final TextView title = (TextView)convertView.findViewById(R.id.sfluserdevlistcell_title);
						StringBuffer sb = new StringBuffer();
						// The label is the note if set. Otherwise it is the bookmark name, but
						// only when the high flags are 0. Otherwise it is built below as "[cache
						// value or md5] device name or url >name".
						sb.append(TextUtil.defaultIfEmpty(session.getNote(), (0 == session.getFlagsHigh()) ? StorageLocations.getBookmarkName(dlg.getContext(), session.getFileId()): "" ));

						if(sb.length() <= 0){
							SourceCache src = SourceRegistry.getInstance().getSource(session.getMime().isEmpty() ? AppPrefs.getInstance().getUserId() : session.getMime()) ;
							String devName = "";
							if(src != null){
								DeviceInfo items = src.getItem( session.getPath());
								if(items != null){
									devName = TextUtil.defaultIfEmpty(items.getDispName(), items.getDevName());
								}
							}

							sb.append("[").append( TextUtil.defaultIfEmpty(AppPrefs.getInstance().getCacheValue((session.getMime().isEmpty() ? AppPrefs.getInstance().getUserId() : session.getMime())), session.getMd5()));
							sb.append("] ").append(TextUtil.defaultIfEmpty(devName, session.getUrl())).append( " >").append( session.getName());
						}

						title.setText(sb.toString());
						
						final TextView desc = (TextView)convertView.findViewById(R.id.sfluserdevlistcell_desc);
						desc.setText("");
						desc.setVisibility(View.INVISIBLE);
						// Returns early so the blank-row reset below does not overwrite a filled
						// favorite.
						return convertView;
					}
				}
			}

			// no valid favorite for this row
			icon.setImageDrawable(null);
			final TextView title = (TextView)convertView.findViewById(R.id.sfluserdevlistcell_title);
			title.setText("");
			
			final TextView desc = (TextView)convertView.findViewById(R.id.sfluserdevlistcell_desc);
			desc.setText("");
			desc.setVisibility(View.INVISIBLE);
			
			if(isLastChild){
				groupItem.setBackgroundResource(R.drawable.userdevlist_item);
			}else{
				groupItem.setBackgroundResource(R.drawable.userdevlist_item);
			}
			
		}else{
			
			String userId = null;
			UserInfo ui = null;
			if (1 >= groupPosition){
				// my devices
				userId = AppPrefs.getInstance().getUserId();
			} else {
				if (dlg.devices != null) {
					ui = (UserInfo)dlg.devices.get(groupPosition-2);
				}
				
				if (ui != null){
					userId = ui.getUserId();
				}
			}
			
			SourceCache srcDevices = null;
			if(userId != null){
				srcDevices = SourceRegistry.getInstance().getSource(userId);
			}
			
			
			DeviceInfo item = null;
			String desc="";
			
			if (srcDevices != null && srcDevices.items != null)
			{
				
				String title="";
				int key = childPosition;
				// The shift applies only to group 1. Child 0 shows items[1], and so on.
				// getChildrenCount, getChild and onChildClick must use the same offset.
				if ((1 == groupPosition) && dlg.skipFirstChild){
					// the first own device is left out of the list
					key = childPosition + 1;
					if ((key) < srcDevices.items.size()){
						item = (DeviceInfo)srcDevices.items.get(key);
					}
				} else {
					if (childPosition < srcDevices.items.size()){
						item = (DeviceInfo)srcDevices.items.get(key);
					}
				}
				
				if(item != null) {
					
					phone = (item.getDevType().compareToIgnoreCase("phone") == 0);
						
					if(item.isOff()){
						iconInfo = 0;
					}else{
						long dorm = item.getDormantTimeSec();
						if(dorm > AppPrefs.getInstance().getListLimit()){
							if (phone){
								iconInfo = 1;
							}else{
								iconInfo = 0; // pc icon off
							}
						}else{
							iconInfo = 2;
						}
					}	
					
					title = TextUtil.defaultIfEmpty(item.getDispName(), item.getDevName());
					TextView subTitle = (TextView)convertView.findViewById(R.id.sfluserdevlistcell_title);
					subTitle.setText(title);
					desc = item.getDesc();
				} else {
					TextView subTitle = (TextView)convertView.findViewById(R.id.sfluserdevlistcell_title);
					subTitle.setText(title);
				}
			
				// An empty description is removed from the layout (GONE), while blank rows only
				// hide it (INVISIBLE).
				if(TextUtils.isEmpty(desc)){
					final TextView _desc = (TextView)convertView.findViewById(R.id.sfluserdevlistcell_desc);
					_desc.setVisibility(View.GONE);
				}else{
					final TextView _desc = (TextView)convertView.findViewById(R.id.sfluserdevlistcell_desc);
					_desc.setText(desc);
					_desc.setVisibility(View.VISIBLE);
				}
				
				if((childPosition+1) >= srcDevices.items.size()){
					groupItem.setBackgroundResource(R.drawable.userdevlist_item);
				}else{
					groupItem.setBackgroundResource(R.drawable.userdevlist_item);
				}
				
			} else {
				// no devices for this group
				final TextView title = (TextView)convertView.findViewById(R.id.sfluserdevlistcell_title);
				title.setText("");
				
				
				final TextView _desc = (TextView)convertView.findViewById(R.id.sfluserdevlistcell_desc);
				_desc.setText("");
				_desc.setVisibility(View.INVISIBLE);
				
				if (1 == groupPosition){
					groupItem.setBackgroundResource(R.drawable.userdevlist_item);
				} else {
					groupItem.setBackgroundResource(R.drawable.userdevlist_item);
				}
			}
			
			// With no item found, phone is false and iconInfo is 0, so the PC-off icon is shown.
			if (phone){
				if(iconInfo >1){
					icon.setImageResource(R.drawable.main01_phone_ic_on);	
				}else if(iconInfo > 0){
					icon.setImageResource(R.drawable.main01_sleep_phone_ic);
				}else{
					icon.setImageResource(R.drawable.main01_phone_ic_off);
				}
			}else{
				if(iconInfo >0){
					icon.setImageResource(R.drawable.main01_pc_ic_on);
				}else{
					icon.setImageResource(R.drawable.main01_pc_ic_off);
				}
			}
			
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		
		int result = 0;
		// Any exception reports 0 children instead of failing the list.
		try {
			if (groupPosition == 0){
				
				if (dlg.favoriteIds == null){
					result = 0;
				} else {
					result = dlg.favoriteIds.size();
				}
				
			} else {
				
				// hideChildren: one child under "my devices", none under other users;
				// skipFirstChild: the first own device is left out
				String userId = null;
				UserInfo ui = null;
				
				if (1 == groupPosition){
					// Group 1 reports one child whatever the device count. With no devices that
					// child renders blank.
					if (dlg.hideChildren){
						// display only 1 child
						return 1;
					} 
					
					// my devices
					
					userId = AppPrefs.getInstance().getUserId();
				} else {
					if (dlg.hideChildren){
						return 0;
					} else {
						if (dlg.devices != null) {
							ui = (UserInfo)dlg.devices.get(groupPosition-2);
						}
					
						
						if (ui != null){
							userId = ui.getUserId();
						}
					}
				}
				
				
				SourceCache srcDevices = null;
				if (userId != null){
					srcDevices = SourceRegistry.getInstance().getSource(userId);
				}
				
				
				if (srcDevices != null && srcDevices.items != null){
							
					if ((1 == groupPosition) && dlg.skipFirstChild){
						// max keeps the count at 0 for an empty list instead of -1.
						result = Math.max(srcDevices.items.size() - 1, 0); 
					} else {
						result = srcDevices.items.size();
					}
				}
			} 
			
		} catch (Exception e) {
			
		}
		
		return result;
	}

	@Override
	public void onGroupExpand(int groupPosition) {
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		
		String path = null;
		String mime = null;
		String md5 = "";
		String filename = "";
		// The listener fires from finally, so it runs even after an exception, with whatever was
		// resolved by then.
		try {
			
			List listFavoriteItem = null;
			
			if (groupPosition <= 0){
				// favorite group; a missing or stale entry is reported without a path
				listFavoriteItem = dlg.favoriteIds;
				if ((listFavoriteItem != null && childPosition < listFavoriteItem.size())) {
				
					if(ResultCode.MRET_SUCCESS == StorageLocations.getInstance().load(((Integer)listFavoriteItem.get(childPosition)).intValue(), session)){
						
						SourceCache s = SourceRegistry.getInstance().getSource(session.getMime().isEmpty() ? AppPrefs.getInstance().getUserId() : session.getMime());
						// A favorite resolves when its source is unknown or its device is still
						// listed. A device that has gone leaves path null.
						if(s == null || s.getItem(session.getPath()) != null){									
							path = session.getPath();
							mime = (session.getMime().isEmpty()) ? AppPrefs.getInstance().getUserId() : session.getMime();
							md5 = TextUtil.defaultIfEmpty(AppPrefs.getInstance().getCacheValue((session.getMime().isEmpty() ? AppPrefs.getInstance().getUserId() : session.getMime())), session.getMd5());
							filename = session.getName();
						}
					}
				}
				
				
			} else {
				
				UserInfo ui = null;
				// For group 1, path starts as "" and md5 carries the group name. For other users,
				// md5 carries the user name and path stays null until a device is found.
				if (1 >= groupPosition){
					// my devices
					path = "";
					mime = AppPrefs.getInstance().getUserId();
					md5 = ZenvaLinApplication.getDefaultGroupName();
				} else {
					if (dlg.devices != null) {
						ui = (UserInfo)dlg.devices.get(groupPosition-2);
					}
				
					
					if (ui != null){
						mime = ui.getUserId();
						md5 = ui.getUserName();
					}
				}
				

				SourceCache srcDevices = null;
				if (mime != null){
					srcDevices = SourceRegistry.getInstance().getSource(mime);
				}
				
				DeviceInfo item = null;
				if((srcDevices != null) && (srcDevices.items != null)){
					
					
						if ((1 == groupPosition) && dlg.skipFirstChild){
							int key = childPosition + 1;
							if ((key) < srcDevices.items.size()){
								item = (DeviceInfo)srcDevices.items.get(key);
							}
						} else {
							if (childPosition < srcDevices.items.size()){
								item = (DeviceInfo)srcDevices.items.get(childPosition);
							}
						}
					
						if(null != item){
									
								// Items of this type report an empty path instead of their upload
								// id.
								if(item instanceof net.zenvalin.android.response.DefaultConnectionSettings ){
									path = "";
								}else{
									path = item.getUpId();
								}
						}
					 
					
				}
			}
			
		} catch (Exception e) {
			// report whatever was resolved before the failure
		} finally {
			if (dlg.listener != null){
				dlg.listener.onSelected(dlg, path, mime, md5, filename);
			}
		}
		// Returns true so the click is consumed.
		return true;
	}

	/**
	 * Returns an Integer storage id for favorites, a DeviceInfo for device rows, or null when out
	 * of range.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Object result = null;
		try {
			String userId = null;
			if (groupPosition <= 0){
				List listFavoriteItem = dlg.favoriteIds;
				if (listFavoriteItem != null &&  childPosition < listFavoriteItem.size()) {
					if(childPosition < listFavoriteItem.size()){
						result = (Integer)listFavoriteItem.get(childPosition);
					}
				}		
			} else {
				UserInfo ui = null;
				if (1 >= groupPosition){
					// my devices
					userId = AppPrefs.getInstance().getUserId();
				} else {
					if (dlg.devices != null) {
						ui = (UserInfo)dlg.devices.get(groupPosition-2);
					}
					
					if (ui != null){
						userId = ui.getUserId();
					}
				}
				
				SourceCache srcDevices = null;
				if (userId != null){
					srcDevices = SourceRegistry.getInstance().getSource(userId);
				}
				
				if((srcDevices != null) && (srcDevices.items != null)){
					if ((1 == groupPosition) && dlg.skipFirstChild){
						int key = childPosition + 1;
						if ((key) < srcDevices.items.size()){
							result = (DeviceInfo)srcDevices.items.get(key);
						}
					} else {
						if (childPosition < srcDevices.items.size()){
							result = (DeviceInfo)srcDevices.items.get(childPosition);
						}
					}
				}
			}
		} catch (Exception e) {
		
		}
		return result;
	}

	/**
	 * Every child shares id 0. hasStableIds returns false to match.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		long result = 0L;
		return result;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// unused
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Only acts when the list is a PinnedHeaderExpandableListView.
		if (view instanceof PinnedHeaderExpandableListView) {
		    ((PinnedHeaderExpandableListView) view).updateHeader(firstVisibleItem);
		}
	}
}
