package net.zenvalin.android.client.common;

import android.net.Uri;
import android.provider.MediaStore;

import java.util.List;

import net.zenvalin.store.SortOrder;

/**
 * Read and list items from the content store
 */
public class VideoBucketProvider extends FileListCache {

  List items4 = null;
  SortOrder provider = null;

  boolean enabled = true;

  /**
   * Retrieve the base content uri for the type of content being queried
   *
   * @return The uri for accessing the content store
   */
  @Override
  protected Uri contentUri() {
    return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
  }

  /**
   * If needed, return an array of strings that filter mime types
   *
   * @return The storage filter in array form
   */
  @Override
  protected String[] mimeTypes() {
    // No mime type filter is requested, unlike the image provider.
    return null;
  }

  /**
   * Return the database column holding the display name of a group
   *
   * @return The name of the column
   */
  @Override
  protected String pathColumn() {
    // Video buckets are the groups: BUCKET_DISPLAY_NAME labels them and BUCKET_ID keys them.
    return MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME;
  }

  /**
   * Return the database column holding the id of a group
   *
   * @return The name of the column
   */
  @Override
  protected String mimeColumn() {
    return MediaStore.Video.VideoColumns.BUCKET_ID;
  }

  /**
   * Return the database column used to store the date taken
   *
   * @return The name of the column
   */
  @Override
  protected String createdColumn() {
    // DATE_TAKEN is in milliseconds since the epoch but DATE_MODIFIED is in seconds, so the same
    // instant reads 5000 versus 5.
    return MediaStore.Video.VideoColumns.DATE_TAKEN;
  }

  /**
   * Return the database column used to store the date modified
   *
   * @return The name of the column
   */
  @Override
  protected String modifiedColumn() {
    return MediaStore.Video.VideoColumns.DATE_MODIFIED;
  }

}
