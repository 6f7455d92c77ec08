package net.zenvalin.android.client.view;

/*****************************************************************************
 * 画像のキャッシュ終了を UI へ伝えるタスク
 ****************************************************************************/
class ImageLoaderRefreshTask implements Runnable
{
  final ImageLoader owner;

  ImageLoaderRefreshTask(ImageLoader l)
  {
    owner = l;
  }

  @Override
  public void run()
  {
    // Does nothing while the activity has no refresher; ImageLoader reposts this task so bursts
    // give one refresh.
    if (owner.activity.refresher != null)
      owner.activity.refresher.refresh();
  }
}
