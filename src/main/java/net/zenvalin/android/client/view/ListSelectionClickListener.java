/*
 * Dialog click handler that passes a stored item list to the activity's playlist, together with
 * the low, medium and high choices read from a MediaQualityDialog. setItems must be called before
 * the click, or addToPlaylist receives null.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;
import android.content.res.Resources;

import java.util.List;

import net.zenvalin.android.client.common.MediaQualityDialog;

//--------------------------------------------------------------------
//
// manage choice for list selection popup dialog
//
class ListSelectionClickListener implements DialogInterface.OnClickListener {
	
	//----------------------------------------------------------------
	// data
	final SFLPTPFSSearchResultActivity activity;
	List selectedItems = null;
    
    //----------------------------------------------------------------
    ListSelectionClickListener(SFLPTPFSSearchResultActivity act) {
		activity = act;
		selectedItems = null;
	}
	
	//----------------------------------------------------------------
	public void setItems(List items) {
		selectedItems = items;
	}
	
	//----------------------------------------------------------------
	@Override	
	public void onClick(DialogInterface dialog, int which) {
		Resources r = activity.getResources();
		// Clicks from any other dialog type do nothing.
		if (dialog instanceof MediaQualityDialog) {
			MediaQualityDialog disp = (MediaQualityDialog)dialog;
			activity.addToPlaylist(selectedItems, 
					disp.isLowChecked(), disp.isMediumChecked(), disp.isHighChecked());
		}
	}
}
