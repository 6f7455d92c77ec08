package net.zenvalin.android.client.view;

import android.content.DialogInterface;

import java.util.List;

/**
 * Passes the list given at construction to filterHidden, whatever button it is attached to.
 */
class SelectionConfirmListener implements android.content.DialogInterface.OnClickListener {
	private final List items;
	final SFLLocalFSSearchResultActivity activity;
	
	SelectionConfirmListener(final SFLLocalFSSearchResultActivity activity, final List item) {
		this.activity = activity;
		this.items = item;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
        this.activity.filterHidden(this.items);
		
		return;
	}

}
