/*
 * Handles long presses on the list; only child rows respond, with the flat position unpacked into
 * group and child indexes. A favorite stores the child index as selectedPosition and opens the
 * bookmark dialog. Other groups store both indexes and open the device dialog, except the first
 * child of group 1 when AppPrefs.isFeatureAllowed() is false.
 */
package net.zenvalin.android.client.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import net.zenvalin.android.client.common.AppPrefs;

class UserDevLongClickListener implements AdapterView.OnItemLongClickListener {
    final UserDevListAdapter owner;

	UserDevLongClickListener(UserDevListAdapter ownerParam){
		this.owner = ownerParam;
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position,
			long id) {
		// TYPE_CHILD
		if(ExpandableListView.PACKED_POSITION_TYPE_CHILD == ExpandableListView.getPackedPositionType(id)){
			// The packed id only gives the row type, so the flat position is converted to find the
			// group and child.
			long pcpos = this.owner.expandableList.getExpandableListPosition(position);
			int groupPosition = ExpandableListView.getPackedPositionGroup(pcpos);
			int childPosition = ExpandableListView.getPackedPositionChild(pcpos);
			if(groupPosition == 0){
				this.owner.activity.selectedPosition = childPosition;
				this.owner.activity.showBookmarkDialog();
				return true;
			}
			// Returning false leaves the long press unconsumed, and this row gets no dialog.
			if(groupPosition == 1 && !AppPrefs.isFeatureAllowed() && childPosition == 0 ){
				return false;
			}
			this.owner.activity.selectedDevice = groupPosition;
			this.owner.activity.selectedPosition = childPosition;
			this.owner.activity.showDeviceDialog();
			return true;
		}
		return false;
	}

}
