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
    // Counts as cancelled whenever album art is shown; clearCancel has nothing to reset.
    return activity.isAlbumArtShown();
  }

  @Override
  public void clearCancel()
  {

  }
}
