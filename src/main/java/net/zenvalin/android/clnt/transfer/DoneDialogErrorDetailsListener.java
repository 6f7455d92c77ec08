package net.zenvalin.android.clnt.transfer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import app.archive.ResultCode;
import net.zenvalin.android.client.view.SFLSubJobHistoryActivity;

class DoneDialogErrorDetailsListener implements DialogInterface.OnClickListener {
	final TransferDoneDialog owner;

	DoneDialogErrorDetailsListener(TransferDoneDialog transferDoneDialog) {
		owner = transferDoneDialog;
	}

	/**
	 * @see DialogInterface.OnClickListener#onClick(DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Opens the sub-job history filtered to errors. The task id travels as a boxed Short under
		// "TASKID".
		Context ctx = owner.owner.getHost().getContext();
		if (null != ctx) {
			// Any failure to start the activity is only printed, so the click then does nothing.
			try {
				Intent intent = new Intent(ctx, SFLSubJobHistoryActivity.class);
				intent.putExtra("TASKID", new Short((short) (owner.owner.taskId)));
				intent.putExtra("FILTER", ResultCode.MRET_ERR.getCode());
				ctx.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
