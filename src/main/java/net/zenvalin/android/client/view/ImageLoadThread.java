/*
 * Bundles two texts and an index for the image screen. The constructor replaces null texts with
 * empty strings, and createLoader opens the activity's session with them, passing this object as
 * the stop check read through isStopped.
 */
package net.zenvalin.android.client.view;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.StopCheck;
import net.zenvalin.response.BaseResponse;

class ImageLoadThread extends Thread implements StopCheck
{
  final SFLImageViewActivity activity;
  private String firstText = "";
  private String secondText = "";
  private int index = -1;

  protected ImageLoadThread(SFLImageViewActivity a, String f, String s, int index)
  {
    super();
    activity = a;
    firstText = TextUtil.nonNullOrDefault(f, "", false);
    secondText = TextUtil.nonNullOrDefault(s, "", false);
    this.index = index;
  }

  protected Session createLoader(BaseResponse onLoad)
  {
    return activity.openSession(onLoad, firstText, secondText, index, this, false);
  }

  @Override
  public boolean isStopped()
  {
    // Stops once the screen asked its loaders to stop.
    return activity.isStopRequested();
  }
}
