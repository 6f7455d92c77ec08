/*
 * Cancel listener for the request progress dialog. It closes the dialog and, when
 * cancelPendingRequest reports success, reopens it with a canceling message.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;
import android.content.res.Resources;

import net.zenvalin.android.clnt.R;

class ProgressCancelListener implements DialogInterface.OnCancelListener {
  final SFLBaseActivity activity;
  
  ProgressCancelListener(SFLBaseActivity app) {
    this.activity = app;
  }
  
  @Override
  public void onCancel(DialogInterface dialog) {
    Resources resources = activity.getResources();
    activity.dismissRequestDialog();
    // If cancelPendingRequest returns false, the dialog stays closed.
    if (activity.cancelPendingRequest()) {
      activity.showRequestDialog(-1L);
      activity.setRequestMessage(resources.getString(R.string.canceling));
    }
  }
}
