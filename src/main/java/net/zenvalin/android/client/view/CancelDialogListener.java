/*
 * Handles the user cancelling the request dialog on the sub-job history screen. It marks the
 * activity busy, closes the dialog, and tries the loader thread first and then the refresh
 * controller. Only when one of them reports an active request does it show the dialog again and
 * toast a cancel message.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.Toast;

import net.zenvalin.android.clnt.R;

class CancelDialogListener implements DialogInterface.OnCancelListener {
  final SFLSubJobHistoryActivity activity;

  CancelDialogListener(SFLSubJobHistoryActivity parent) {
    activity = parent;
    return;
  }

  @Override
  public void onCancel(DialogInterface dialogInterface) {
    boolean cancelled = false;
    // isBusy is set first because HistoryStatusChecker.isCancelled3 reports it as the cancel
    // signal to commands already running.
    activity.isBusy = true;
    activity.dismissRequestDialog();
    if (activity.loaderThread != null) {
      cancelled = activity.loaderThread.cancel();
    }
    if (!cancelled && (activity.refreshController != null) && (activity.refreshController.cancel())) {
      cancelled = true;
    }
    if (cancelled) {
      activity.showRequestDialog(-1L);
      Resources res = activity.getResources();
      Toast.makeText(activity, res.getString(R.string.cancel_msg), Toast.LENGTH_LONG).show();
    }
    return;
  }
}
