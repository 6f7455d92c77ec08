package net.zenvalin.android.client.common;

import android.view.View;
import android.widget.ExpandableListView;

class PinnedChildClickListener implements ExpandableListView.OnChildClickListener {
	
	final PinnedHeaderExpandableListView list;
	
	PinnedChildClickListener(PinnedHeaderExpandableListView ref) { list = ref; }

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		
		boolean consumed = false;
		
		// only while a pinned header is shown
		if (list.headerView != null)
		{
			long flatPos = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
			int childIndex = list.getFlatListPosition(flatPos);
			// Turns the flat position into an index among the child views parent currently shows.
			childIndex = childIndex - list.getFirstVisiblePosition();
			// child lies mostly under the pinned header?
			View childView = parent.getChildAt(childIndex);
			// Example: a header height of 40 treats a child whose top is above 30 as covered.
			if (childView.getTop() < list.headerHeight * 0.75)
			{
				// scroll to its group instead
				flatPos = ExpandableListView.getPackedPositionForGroup(groupPosition);
				int groupIndex = list.getFlatListPosition(flatPos);
				// The click is consumed, so userChildClickListener is not called for it.
				list.smoothScrollToPosition(groupIndex);
				
				// consume it
				consumed = true;
			}
		} 		
		
		// pass through if we haven't attempted to intercept the event
		if (!consumed)
		{
			if (list.userChildClickListener != null)
			{
				consumed = list.userChildClickListener.onChildClick(parent, v, groupPosition, childPosition, id);
			}
		}
		
		// Returns false when nothing was intercepted and no user listener is set.
		return consumed;
		
	}		
	
}
