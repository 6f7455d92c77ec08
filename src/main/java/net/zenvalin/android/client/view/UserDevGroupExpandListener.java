/*
 * Expanding any group forces a reload of its data through refreshGroup, bypassing the adapter's
 * time-based freshness checks.
 */
package net.zenvalin.android.client.view;

import android.widget.ExpandableListView;

class UserDevGroupExpandListener implements ExpandableListView.OnGroupExpandListener {
    final UserDevListAdapter owner;

	UserDevGroupExpandListener( UserDevListAdapter ownerParam){
		this.owner = ownerParam;
	}
	@Override
	public void onGroupExpand(int groupPosition) {
		this.owner.refreshGroup(groupPosition, true);
	}
}
