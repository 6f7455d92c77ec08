/*
 * Click handler that starts the path-selection log-on flow. When the paste menu is showing, it
 * uses the paste prompt and hands over the activity's fetch listener.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import net.zenvalin.android.clnt.R;

class SelectPathClickListener implements View.OnClickListener {

	final SFLBaseFileListActivity activity;
	
	SelectPathClickListener(SFLBaseFileListActivity activity) 
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
	    // If there is no paste menu and a task is busy, neither branch matches and the click does
	    // nothing.
	    if ( ! activity.isPasteMenuVisible() && ! activity.isTaskBusy() )
        {
            activity.startLogOn(R.string.select_path_msg, false,false,null);
        } 
	    else if (activity.isPasteMenuVisible()) 
        {
            activity.startLogOn(R.string.select_paste_path_msg, false,false,activity.fetchListener);
        } 
    }
}
