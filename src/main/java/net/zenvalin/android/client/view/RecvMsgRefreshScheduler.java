/*
 * Merges adapter refresh requests. scheduleRefresh posts this runnable once on the activity
 * handler, and later calls are ignored until run clears the flag and notifies the adapter.
 */
package net.zenvalin.android.client.view;

/* package private */ class RecvMsgRefreshScheduler 
	implements Runnable 
{
	final SFLRecvMsgListActivity activity ;
	private boolean refreshPending;

	RecvMsgRefreshScheduler(SFLRecvMsgListActivity activity) 
	{
		this.activity = activity ;
		refreshPending = false;
	}

	public void scheduleRefresh(long delayMillis) 
	{
		if (!refreshPending) 
		{
			refreshPending = true;
			activity.getHandler().postDelayed(this, delayMillis);
		}
	}

	@Override
	public void run() 
	{
		refreshPending = false;
		activity.adapter.notifyDataSetChanged();
	}
}
