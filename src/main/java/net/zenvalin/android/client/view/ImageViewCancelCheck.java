/*
 * Adapts the activity's stopCheck callback to StopCheck: isStopped returns whatever its
 * isCancelled3 returns.
 */
package net.zenvalin.android.client.view;

class ImageViewCancelCheck implements net.zenvalin.android.client.common.StopCheck
{
  final SFLImageViewActivity activity;

  ImageViewCancelCheck(SFLImageViewActivity a)
  {
    activity = a;
  }

  @Override
  public boolean isStopped()
  {
    return activity.stopCheck.isCancelled3();
  }
}
