package net.zenvalin.android.client.common;

import android.view.View;

class PinnedGroupClickListener implements View.OnClickListener {

    final PinnedHeaderExpandableListView list;
    
    /**
     * Starts at 0 and must be set before each click to target the right group.
     */
    int groupPosition;
    
    PinnedGroupClickListener(PinnedHeaderExpandableListView ref) { list = ref; groupPosition=0; }

	@Override
	public void onClick(View v) {
    	
    	// expand the group, or collapse it if it was already expanded
    	try
    	{
    		// expandGroup returns false when the group is already expanded, which triggers the
    		// collapse. Any exception is ignored.
    		if (!list.expandGroup(groupPosition)) 
    			list.collapseGroup(groupPosition);
    	}
    	catch (Exception e) { }

    }
}
