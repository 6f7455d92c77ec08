/*
 * Spinner listener that looks up the selected position in the activity's viewModes array and
 * applies that mode with setViewMode.
 */
package net.zenvalin.android.client.view;

import android.view.View;
import android.widget.AdapterView;

class ViewModeSelectedListener implements AdapterView.OnItemSelectedListener
{
	final SFLBaseExplorerActivity activity;
	
	ViewModeSelectedListener(SFLBaseExplorerActivity activity) 
	{
		this.activity = activity;
	}
	// view mode [list-grid] selected
	@Override
	public void onItemSelected(AdapterView parent, View view, int pos,long id)
	{
		ViewMode result = ViewMode.MODE_GRID;
		// A position outside the array, such as -1, is ignored, so the current mode stays
		// unchanged.
		if ( pos >= 0 && pos < SFLBaseExplorerActivity.viewModes.length )
		{
			ViewMode vmode = SFLBaseExplorerActivity.viewModes[pos];
			if ( ((SFLBaseExplorerActivity)activity).viewBySpinner == parent )
			{
				result = (ViewMode.MODE_LIST == vmode ? vmode : ViewMode.MODE_GRID);
			} else {
				result = (ViewMode.MODE_LIST == vmode ? vmode : ViewMode.MODE_GRID);				
			}
			// setViewMode receives the array entry itself, whichever spinner raised the event.
			activity.setViewMode(vmode);
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView parent)
	{
		// found nothing
	}

}
