/*
 * Mutable record of a task's index, timestamp and done flag, tied to its owning DownloadManager.
 */
package net.zenvalin.android.client.common;

public class TaskState
{
	final DownloadManager owner;
	public int		index = 0;
	public long		timestamp = 0;
	public boolean	done = false;
	
	public TaskState(DownloadManager ownerDM, int idx, long ts)
	{
		owner = ownerDM;
		index = idx;
		timestamp = ts;
	}
}
