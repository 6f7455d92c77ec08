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
    // ImageLoader reposts this task so bursts give one refresh.
    owner.activity.refreshImages();
  }
}
