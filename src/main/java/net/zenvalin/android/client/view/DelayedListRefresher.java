/*
 * Merges task-list refresh requests by posting itself once on the activity's handler. When it
 * runs, it redraws the task status list only if that drawer is open.
 */
package net.zenvalin.android.client.view;

class DelayedListRefresher implements Runnable {

	final SFLBaseExplorerActivity activity;
	
	private boolean refreshPending;
	
	DelayedListRefresher(SFLBaseExplorerActivity activity) 
	{
		this.activity = activity;
		this.refreshPending = false;
	}
	
	public void postRefresh(long delay)
	{
		// Calls made before the pending run fires are dropped, along with their delay.
		if (!this.refreshPending)
		{
			this.refreshPending = true;
			this.activity.getHandler().postDelayed( this,delay);
		}
	}
	
	@Override
	public void run(){
		
	    refreshPending = false;
		if (((SFLBaseExplorerActivity)activity).taskStatusDrawer.isOpened())
		{
			((SFLBaseExplorerActivity)activity).taskStatusAdapter.notifyDataSetChanged();
		}
	}

}
