/*
 * Runs once over the shared DownloadManager list, calling processQueue on each non-null manager;
 * an exception from one manager doesn't stop the rest.
 */
package net.zenvalin.android.client.common;

class CacheTaskThread extends Thread
{
	final CacheCleanerThread owner;
	
	CacheTaskThread(CacheCleanerThread owner2)
	{
		this.owner = owner2;
	}

	public void run()
	{
		int idx;
		for (idx=0;idx<DownloadManager.instances.size();idx++)
		{
			try
			{
				DownloadManager dm = DownloadManager.instances.get(idx);
				if (dm!=null)
				{
					dm.processQueue();
				}
			}
			catch (Exception e3)
			{
			}
		}
	}
}
