/*
 * Runnable that hides the view switcher and shows the no-files message in its place.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import net.zenvalin.android.clnt.R;

class NoFileViewShower implements Runnable
{
	final SFLBaseFileListActivity activity;
	
	NoFileViewShower(SFLBaseFileListActivity activity) 
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{

		// check view 
		View vv = this.activity.findViewById(R.id.sflfilelist_nofiletv);
		if (null != vv) {
			
			if (null != this.activity.viewSwitcher) {
				this.activity.viewSwitcher.setVisibility(View.GONE);
			}
			
			vv.setVisibility(View.VISIBLE);
		} else {
			// If the layout lacks the message view, the switcher is shown rather than hidden, so
			// the list area is not emptied.
			if (null != this.activity.viewSwitcher) {
				this.activity.viewSwitcher.setVisibility(View.VISIBLE);
			}
		}
	}
}
