/*
 * Runnable that hides the no-files message and makes the view switcher visible.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import net.zenvalin.android.clnt.R;

class NoFileViewHider implements Runnable {

	final SFLBaseFileListActivity activity;
	
	NoFileViewHider(SFLBaseFileListActivity activity) 
	{
		this.activity = activity;
	}
	
	@Override
	public void run() {
		// check view 
		View vv = this.activity.findViewById(R.id.sflfilelist_nofiletv);
		// If the layout has no message view, only the switcher is made visible. A null switcher is
		// skipped in both branches.
		if(null != vv)
		{
			if (null != this.activity.viewSwitcher)
				this.activity.viewSwitcher.setVisibility(View.VISIBLE);
			vv.setVisibility(View.GONE);
		} else {
			if (null != this.activity.viewSwitcher)
				this.activity.viewSwitcher.setVisibility(View.VISIBLE);			
		}
	}

}
