package net.zenvalin.android.client.view;

import android.widget.ImageView;

/*****************************************************************************
 * ImageLoader のキューに入る画像取得要求
 ****************************************************************************/
class ImageLoadRequest
{
  final SFLImageViewActivity activity;
  /** Temp file prefix: the device id, empty for this device. */
  final String tempPrefix;
  /** The owner of the device, passed on to fetchImage. */
  final String label;
  /** Path of the image. */
  final String url;
  /** Key and value that make the temp file name. */
  final String key;
  final long value;
  /** True to fetch again even if a copy is cached. */
  final boolean reload;
  /** The view waiting for the image; may be null. */
  final ImageView view;

  ImageLoadRequest(SFLImageViewActivity activity, String tempPrefix, String label, String url, String key,
                   long value, boolean reload, ImageView view)
  {
    this.activity = activity;
    this.tempPrefix = tempPrefix;
    this.label = label;
    this.url = url;
    this.key = key;
    this.value = value;
    this.reload = reload;
    this.view = view;
  }
}
