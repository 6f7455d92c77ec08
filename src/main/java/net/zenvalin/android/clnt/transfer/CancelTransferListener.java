/*
 * On the first click, marks the task's stored download record as inactive with result
 * MRET_ERR_CANCELED, unless its result code is already done or success.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;
import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.store.WaitSendInfo;

class CancelTransferListener implements DialogInterface.OnClickListener
{
	final ExtractTaskAction owner;
	CancelTransferListener(ExtractTaskAction owner)
	{
		this.owner=owner;
		clicked=false;
	}
	boolean clicked=false;
	@Override
	public void onClick(DialogInterface iFace, int buttonId)
	{
		int counter=0;
		if (!clicked)
		{
			clicked=true;
			if (owner.taskId>0)
			{
				WaitSendInfo download=DownloadManager.getInstance().newRecord();
				synchronized(owner.transferLock)
				{
					if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadRecord((short)owner.taskId, download))
					{
						// Records that finished with MRET_ERR_DONE or MRET_SUCCESS keep their
						// result.
						if ( (ResultCode.MRET_ERR_DONE.getCode()!=download.getResultCode())&&
								(ResultCode.MRET_SUCCESS.getCode()!=download.getResultCode())
								)
						{
							download.setActive(false);
							download.setLastResult(ResultCode.MRET_ERR_CANCELED);
							// counter++>5 compares before it increments, so the loop stops after
							// at most seven failed saves: checks at 0 through 5 continue, and the
							// check at 6 breaks.
							while (ResultCode.MRET_SUCCESS != DownloadManager.getInstance().saveRecord(download))
							{
								if (counter++>5) {break;}
							}
						}
					}
				}
			}
		}
	}
}
