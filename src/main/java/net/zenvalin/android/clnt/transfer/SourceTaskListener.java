package net.zenvalin.android.clnt.transfer;

import net.zenvalin.android.clnt.command.ResultListener;

/**
 * Receives the batches of a source scan through onResult, and onTaskFinished once the scan has
 * ended, whether it succeeded or not.
 */
interface SourceTaskListener extends ResultListener
{
	void onTaskFinished();
}
