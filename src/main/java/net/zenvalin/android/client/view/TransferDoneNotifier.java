/*
 * UI-thread ending for TransferStarter: dismisses the progress dialog, clears busy, then refreshes
 * the list or shows a failure message.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.store.ResultHolder;

class TransferDoneNotifier implements Runnable {
	final TransferStarter owner;
	private final ResultHolder result;
	TransferDoneNotifier(TransferStarter owner,ResultHolder result) {
		this.owner = owner;
		this.result = result;
	}
	
	@Override
	public void run() {
		// The dialog is dismissed and busy cleared in both outcomes, so the screen never stays
		// blocked.
		owner.activity.dismissRequestDialog();
		owner.activity.busy = false;
		
		if(ResultCode.MRET_SUCCESS==result.result) {
			owner.activity.historyAdapter.notifyDataSetChanged();
		}
		else {
			Resources res = owner.activity.getResources();
			// The failure text depends on the owner's resume flag.
			String msg = res.getString(owner.resume ? R.string
				.stopsendfile_fail_msg : R.string
				.resumesendfile_fail_msg);
			owner.activity.showAlert(res.getString(R.string
				.fail),msg,0,true);
		}
	}
}
