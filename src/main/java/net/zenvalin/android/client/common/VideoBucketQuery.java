package net.zenvalin.android.client.common;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * Read and list items from the content store
 */
public class VideoBucketQuery extends CursorFileSource {

  /**
   * Create a query with a base path
   * @param path The root path assigned to all returned file items
   */
  public VideoBucketQuery(String path) {
    super( path );
  }

  /**
   * Retrieve the base content uri for the type of content being queried
   * @return The uri for accessing the content store
   */
  @Override
  protected Uri getContentUri() {
    return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
  }

  /**
   * If needed, return an array of strings that filter mime types
   * @return The storage filter in array form
   */
  @Override
  protected String[] getMimeTypes() {
    // No mime type filter is requested for video.
    return null;
  }

  /**
   * Return the database column holding the id of a group
   * @return The name of the column
   */
  @Override
  protected String getFolderColumn() {
    // BUCKET_ID groups videos by their folder bucket.
    return MediaStore.Video.VideoColumns.BUCKET_ID;
  }

  /**
   * Return the database column holding the item date
   * @return The name of the column
   */
  @Override
  protected String getDateColumn() {
    // Uses DATE_ADDED, in seconds since the epoch, whereas ImageBucketQuery dates by DATE_TAKEN in
    // milliseconds.
    return MediaStore.Video.VideoColumns.DATE_ADDED;
  }

}
