/*
 * Expandable list adapter that must also fill the pinned header view for a group.
 */
package net.zenvalin.android.client.common;

import android.view.View;
import android.widget.BaseExpandableListAdapter;

public abstract class PinnedHeaderAdapter extends BaseExpandableListAdapter
{
	public abstract void bindHeader(View expandedGroup, int pinnedGroup, int nextPinnedGroup);
}
