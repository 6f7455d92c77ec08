package net.zenvalin.android.client.common;

import android.net.Uri;
import android.provider.MediaStore;

import java.util.List;

import net.zenvalin.store.SortOrder;

/**
 * Read and list items from the content store
 */
public class ImageBucketProvider extends FileListCache {

  List items3 = null;
  SortOrder provider = null;

  boolean enabled = true;

  // Default types this provider will filter in
  static final String[] MIME_TYPES = {"image/jpeg", "image/png", "image/gif"};

  /**
   * Retrieve the base content uri for the type of content being queried
   *
   * @return The uri for accessing the content store
   */
  @Override
  protected Uri contentUri() {
    return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
  }

  /**
   * If needed, return an array of strings that filter mime types
   *
   * @return The storage filter in array form
   */
  @Override
  protected String[] mimeTypes() {
    // Limits the query to the JPEG, PNG and GIF types listed in MIME_TYPES.
    return this.MIME_TYPES;
  }

  /**
   * Return the database column holding the display name of a group
   *
   * @return The name of the column
   */
  @Override
  protected String pathColumn() {
    // Buckets are the groups: BUCKET_DISPLAY_NAME is the label and BUCKET_ID the key.
    return MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
  }

  /**
   * Return the database column holding the id of a group
   *
   * @return The name of the column
   */
  @Override
  protected String mimeColumn() {
    return MediaStore.Images.ImageColumns.BUCKET_ID;
  }

  /**
   * Return the database column used to store the date taken
   *
   * @return The name of the column
   */
  @Override
  protected String createdColumn() {
    // DATE_TAKEN is in milliseconds while DATE_MODIFIED is in seconds, so the same instant reads,
    // for example, 5000 here and 5 there.
    return MediaStore.Images.ImageColumns.DATE_TAKEN;
  }

  /**
   * Return the database column used to store the date modified
   *
   * @return The name of the column
   */
  @Override
  protected String modifiedColumn() {
    return MediaStore.Images.ImageColumns.DATE_MODIFIED;
  }

}
