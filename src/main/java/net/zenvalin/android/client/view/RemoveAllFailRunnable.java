/*
 * Reports a failed remove-all request on the UI thread. When the server-task button exists, it
 * starts a RemoveAllSizeTask that recomputes and relabels both remove-all buttons.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import net.zenvalin.android.clnt.R;

class RemoveAllFailRunnable implements Runnable {
  final PollingThread owner;
  RemoveAllFailRunnable(PollingThread p) {
    owner = p;
  }
  public void run() {
    Resources res = owner.activity.getResources();
    owner.activity.dismissRequestDialog();
    owner.activity.showAlert(res.getString(R.string.fail), res.getString(R.string.removealltask_fail_msg), 0, true);
    if (owner.activity.removeAllServerTaskButton != null) {
      RemoveAllSizeTask task = new RemoveAllSizeTask(owner.activity);
      task.execute(new Void[]{null});
    }
  }
}
