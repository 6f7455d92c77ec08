/*
 * Reports the outcome of a finished send by updating the host's notice line, then showing a
 * notification and an alert. When anything succeeded they summarise the done, error and skip
 * counts; otherwise they show an error message from the result holders. An error-details button is
 * added when files were skipped.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.store.ResultHolder;
import net.zenvalin.store.StringHolder;

/** async notification for transfer result
 */
class TransferResultDialog implements Runnable
{
	final SendNearFileWork owner;
	String statusText;
	private final String message;
	private final String fileName;
	private final int fileCount;
	private final ResultHolder transferInfo;
	private final StringHolder statusInfo;

	TransferResultDialog(SendNearFileWork ge1,String s,String t,int i,ResultHolder rh,StringHolder ti) {
		owner=ge1;
		message=s;
		fileName=t;
		fileCount=i;
		transferInfo=rh;
		statusInfo=ti;
		// statusText snapshots dirPath at construction.
		statusText=ge1.dirPath;
	}

	@Override
	public void run() {
		if(owner.getHost().getContext()==null) return;
			String msg0=message;
			String msg1=msg0;
			if(!fileName.isEmpty()) {
				int c=fileCount;
				if(c>0) {
					c--;
				}
				msg1=owner.getHost().getContext().getResources().getString(R.string.multifile_msg_f,fileName,c);
			}
			// For a multi-file send the directory path is shown as is; otherwise
			// TextUtil.parentPath of it is shown.
			String st=owner.isMultiFile?statusText:TextUtil.parentPath(statusText);
			owner.getHost().showNotice("",st);
			String msg;
			int title;
			if(owner.successCount>0) {
				// The first count is successCount minus skipCount minus errorCount, followed by
				// errorCount and skipCount. For example, 10 successes, 2 skips and 1 error give 7,
				// 1 and 2.
				msg=owner.getHost().getContext().getResources().getString(R.string.transferdone_detail_msg_f,msg1,(owner.successCount-owner.skipCount-owner.errorCount),owner.errorCount,owner.skipCount);
				title=R.string.transferdone;
			} else {
				msg=owner.getErrorMessage(transferInfo.result,statusInfo.text,statusInfo.text);
				title=R.string.transferfail;
			}
			owner.showNotification(owner.getHost().getContext(), owner.getHost().getContext(),owner.getHost().getContext().getResources().getString(title),msg,true);

			AlertDialog.Builder b=new AlertDialog.Builder(owner.getHost().getContext())
			.setTitle(title).setMessage(msg).setPositiveButton(R.string.ok,null);
			if(owner.skipCount>0 && (owner.listener==null || !owner.listener.isCancelled() ) ) {
				b.setNeutralButton(R.string.errdetails,new ErrorDetailsClickListener(this));
			}
			b.show();
	}
}
