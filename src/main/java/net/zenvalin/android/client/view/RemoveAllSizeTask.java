/*
 * Recomputes the sizes shown on the two remove-all buttons through the AsyncTask lifecycle.
 * onPreExecute shows the request dialog, doInBackground sums the sizes off the UI thread into the
 * two fields, and onPostExecute reads those fields to relabel or hide the buttons. AsyncTask makes
 * the background writes visible to onPostExecute. Cancellation only dismisses the dialog.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.ExternalStorage;
import net.zenvalin.android.client.common.InternalStorage;
import net.zenvalin.android.client.common.JobDatabaseManager;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.clnt.R;

class RemoveAllSizeTask extends AsyncTask<Void, Void, ResultCode> {
  final SFLSettingActivity activity;
  /**
   * Local total: download manager plus internal storage plus external storage.
   */
  long taskSize = 0;
  /**
   * Total reported by the job database.
   */
  long serverTaskSize = 0;
  RemoveAllSizeTask(SFLSettingActivity a) {
    activity = a;
  }
  protected ResultCode computeSizes(Void... params) {
    taskSize = DownloadManager.getInstance().getTotalSize() + InternalStorage.getInstance().getTotalSize() + ExternalStorage.getInstance().getTotalSize();
    serverTaskSize = JobDatabaseManager.getInstance().getTotalSize();
    // Always MRET_SUCCESS, and updateSizeLabels does not read it.
    return ResultCode.MRET_SUCCESS;
  }
  protected void updateSizeLabels(ResultCode result) {
    activity.dismissRequestDialog();
    Resources res = activity.getResources();
    // Without resources no label can be built, so the method stops after closing the dialog.
    if (res == null) return;

    if (activity.removeAllTaskButton != null) {
      // A size of zero or less hides the button. Otherwise the button shows the size formatted by
      // MediaUtils.formatFileSize inside its label.
      if (taskSize <= 0) {
        activity.removeAllTaskButton.setVisibility(View.GONE);
      } else {
        activity.removeAllTaskButton.setVisibility(View.VISIBLE);
        String label = res.getString(R.string.removealltask_f, MediaUtils.formatFileSize(taskSize));
        activity.removeAllTaskButton.setText(label);
      }
    }
    if (activity.removeAllServerTaskButton != null) {
      if (serverTaskSize <= 0) {
        activity.removeAllServerTaskButton.setVisibility(View.GONE);
      } else {
        activity.removeAllServerTaskButton.setVisibility(View.VISIBLE);
        String label = res.getString(R.string.removeallsvrtask_f, MediaUtils.formatFileSize(serverTaskSize));
        activity.removeAllServerTaskButton.setText(label);
      }
    }
  }
  protected void handleCancel(ResultCode result) {
    activity.dismissRequestDialog();
  }
  @Override
  protected ResultCode doInBackground(Void... params) {
    return computeSizes(params);
  }
  @Override
  protected void onCancelled(ResultCode result) {
    handleCancel(result);
  }
  @Override
  protected void onPostExecute(ResultCode result) {
    updateSizeLabels(result);
  }
  @Override
  protected void onPreExecute() {
    activity.showRequestDialog(0L);
  }
}
