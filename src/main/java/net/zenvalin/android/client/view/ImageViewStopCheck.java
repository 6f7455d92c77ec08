package net.zenvalin.android.client.view;

class ImageViewStopCheck implements net.zenvalin.android.clnt.command.CancelCallback
{
  final SFLImageViewActivity activity;

  ImageViewStopCheck(SFLImageViewActivity a)
  {
    activity = a;
  }

  @Override
  public boolean isCancelled3()
  {
    // Counts as cancelled once the screen asked its loaders to stop; clearCancel has nothing to reset.
    return activity.isStopRequested();
  }

  @Override
  public void clearCancel()
  {

  }
}
