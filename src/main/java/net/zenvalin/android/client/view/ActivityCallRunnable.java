/*
 * Runnable that hands a finished task to the activity's onPageLoadDone when run, skipping a null
 * task.
 */
package net.zenvalin.android.client.view;

class ActivityCallRunnable implements Runnable
{
	final SFLUserDevListActivity activity;
	WorkType task;
	ActivityCallRunnable(SFLUserDevListActivity _activity, WorkType _task)
	{
		activity = _activity;
		task = null;
		task = _task;
	}
	public void run() 
	{
		if (task != null) 
			activity.onPageLoadDone(task);
	}
}
