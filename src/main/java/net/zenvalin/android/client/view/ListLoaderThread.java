/*
 * Background loader that builds the data sources for the local media list and hands them to the UI
 * thread. When filtering is on, it first prepares a grouping provider for the media type and
 * clears activity.albumId if that group is not in the provider. It then prepares a query scoped to
 * albumId and posts both sources to a RefreshListTask. The albumId reset must happen before the
 * query is built, or the query would be scoped to a group that is absent.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.AudioArtistProvider;
import net.zenvalin.android.client.common.AudioArtistQuery;
import net.zenvalin.android.client.common.FileListCache;
import net.zenvalin.android.client.common.ImageBucketProvider;
import net.zenvalin.android.client.common.ImageBucketQuery;
import net.zenvalin.android.client.common.TransferHandler;
import net.zenvalin.android.client.common.VideoBucketProvider;
import net.zenvalin.android.client.common.VideoBucketQuery;
import net.zenvalin.store.SortOrder;

class ListLoaderThread extends Thread {
  
  boolean filterEnabled = false;
  SortOrder sortOrder = SortOrder.SortByName;
  boolean includeHidden = true;
  
  final SFLLocalContentListActivity activity;
  
  public ListLoaderThread(SFLLocalContentListActivity activity, boolean filter, SortOrder order, boolean hidden) {
    super();
    this.activity = activity;
    filterEnabled = filter;
    sortOrder = order;
    includeHidden = hidden;
  }
  
  @Override
  public void run() {
    TransferHandler iSource = null;
    // Media type matching ignores case, and any value other than image, audio or video falls back
    // to images. mediaType is dereferenced here, so it must not be null.
    if (filterEnabled) {
      if (activity.mediaType.compareToIgnoreCase("image") == 0)
        iSource = new ImageBucketProvider();
      else if (activity.mediaType.compareToIgnoreCase("audio") == 0)
        iSource = new AudioArtistProvider();
      else if (activity.mediaType.compareToIgnoreCase("video") == 0)
        iSource = new VideoBucketProvider();
      else
        // default : image
        iSource = new ImageBucketProvider();
      
      if (iSource != null)
        iSource.prepare(activity, sortOrder, includeHidden);
      if (iSource instanceof FileListCache) {
        if (!((FileListCache)iSource).containsName(activity.albumId))
          activity.albumId = "";
      }
    }
    
    TransferHandler fSource = null;
    if (activity.mediaType.compareToIgnoreCase("image") == 0)
      fSource = new ImageBucketQuery(activity.albumId);
    else if (activity.mediaType.compareToIgnoreCase("audio") == 0)
      fSource = new AudioArtistQuery(activity.albumId);
    else if (activity.mediaType.compareToIgnoreCase("video") == 0)
      fSource = new VideoBucketQuery(activity.albumId);
    else
      // default : image
      fSource = new ImageBucketQuery(activity.albumId);
    if (fSource != null)
      fSource.prepare(activity, sortOrder, includeHidden);
    
    // When filtering is off, the grouping source stays null, and RefreshListTask passes that null
    // on to the content loader.
    activity.runOnUiThread(new RefreshListTask(activity, iSource, fSource));
  }
}
