package net.zenvalin.android.client.common;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * Read and list items from the content store
 */
public class ImageBucketQuery extends CursorFileSource {

  // Default types this provider will filter in
  static final String[] MIME_TYPES = {"image/jpeg", "image/png", "image/gif"};

  /**
   * Create a query with a base path
   * @param path The root path assigned to all returned file items
   */
  public ImageBucketQuery(String path) { super( path ); }

  /**
   * Retrieve the base content uri for the type of content being queried
   * @return The uri for accessing the content store
   */
  @Override
  protected Uri getContentUri() { return MediaStore.Images.Media.EXTERNAL_CONTENT_URI; }

  /**
   * If needed, return an array of strings that filter mime types
   * @return The storage filter in array form
   */
  @Override
  protected String[] getMimeTypes() {
    // Restricts results to the JPEG, PNG and GIF types of MIME_TYPES. The folder key is BUCKET_ID,
    // and dates come from DATE_TAKEN in milliseconds.
    return this.MIME_TYPES;
  }

  /**
   * Return the database column holding the id of a group
   * @return The name of the column
   */
  @Override
  protected String getFolderColumn() { return MediaStore.Images.ImageColumns.BUCKET_ID; }

  /**
   * Return the database column holding the item date
   * @return The name of the column
   */
  @Override
  protected String getDateColumn() { return MediaStore.Images.ImageColumns.DATE_TAKEN; }

}
