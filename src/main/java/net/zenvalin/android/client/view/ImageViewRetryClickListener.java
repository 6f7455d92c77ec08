/*
 * Retries one image. A click decodes the entry stored in the view's tag and deletes that entry's
 * cached temp file. It then notifies the activity through setLoaded, onFileDeleted and
 * onMessageReceived.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import java.io.File;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.SortEntry;
import net.zenvalin.android.client.common.SortedFileList;
import net.zenvalin.android.client.common.TempFileManager;

/*****************************************************************************
 * リトライボタンリスナ
 ****************************************************************************/
class ImageViewRetryClickListener implements View.OnClickListener
{
  final SFLImageViewActivity activity;
  /**
   * A single entry reused for every click, refilled by decodeEntry from each tag.
   */
  private SortEntry entry;

  ImageViewRetryClickListener(SFLImageViewActivity a)
  {
    activity = a;
    entry = new SortEntry();
  }

  @Override
  public void onClick(View v)
  {
    // Any exception, such as a tag that isn't a String, is swallowed, and the click then does
    // nothing.
    try
    {
      if (v != null)
      {
        String tag =
                (String) v.getTag();
        if (tag != null && !tag.isEmpty())
        {
          SortedFileList.decodeEntry(tag, entry);

          if (entry.label != null && !entry.label.isEmpty())
          {
            String tempFileName = TempFileManager.getInstance()
                    .buildTempFileName
                            (activity.tempPrefix, entry.label, entry.key, entry.value);
            File tf = AppPrefs.getInstance()
                    .getTempFile(activity, tempFileName);
            // Once the file is gone, ImageLoader.loadIntoView queues a fresh download the next
            // time that file is requested.
            if (tf.exists())
              tf.delete();

            activity.setLoaded(TextUtil.baseName(entry.label));
            activity.onFileDeleted(tf.getName());
            activity.onMessageReceived("", "");
          }
        }
      }
    }
    catch (Exception ex)
    {
      // 無視
    }
  }
}
