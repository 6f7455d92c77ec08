/*
 * Reports cancelled once the activity is finishing or its closing flag is set; clearCancel has
 * nothing to reset.
 */
package net.zenvalin.android.client.view;

class ImageViewFinishCheck implements net.zenvalin.android.clnt.command.CancelCallback
{
  final SFLImageViewActivity activity;

  ImageViewFinishCheck(SFLImageViewActivity a)
  {
    activity = a;
  }

  @Override
  public boolean isCancelled3()
  {
    return activity.isFinishing() || activity.closing;
  }

  @Override
  public void clearCancel()
  {

  }
}
