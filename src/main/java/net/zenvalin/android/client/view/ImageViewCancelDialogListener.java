package net.zenvalin.android.client.view;

import android.content.DialogInterface;
import android.content.res.Resources;

import net.zenvalin.android.clnt.R;

class ImageViewCancelDialogListener implements DialogInterface.OnCancelListener
{
  final SFLImageViewActivity activity;

  ImageViewCancelDialogListener(SFLImageViewActivity a)
  {
    activity = a;
  }

  @Override
  public void onCancel(DialogInterface dialog)
  {
    // Flag and stop first, then ask the running command to cancel while holding commandLock so it
    // can't be swapped meanwhile.
    activity.cancelled = true;
    activity.stopLoading();
    boolean responseExamTransition = false;
    synchronized (activity.commandLock)
    {
      if (activity.currentCommand != null)
        responseExamTransition = activity.currentCommand.cancel();
    }
    // キャンセルできるときだけ
    if (responseExamTransition)
    {
      Resources res = activity.getResources();
      activity.showRequestDialog(-1L);
      activity.setRequestMessage(res.getString(R.string.canceling));
    }
  }
}
