package net.zenvalin.android.client.common;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * Read and list items from the content store
 */
public class AudioArtistQuery extends CursorFileSource {

  /**
   * Create a query with a base path
   *
   * @param path The root path assigned to all returned file items
   */
  public AudioArtistQuery(String path) {
    super(path);
  }

  /**
   * Retrieve the base content uri for the type of content being queried
   *
   * @return The uri for accessing the content store
   */
  @Override
  protected Uri getContentUri() {
    // Queries only the external storage volume.
    return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
  }

  /**
   * If needed, return an array of strings that filter mime types
   *
   * @return The storage filter in array form
   */
  @Override
  protected String[] getMimeTypes() {
    // No mime type filter is requested for audio.
    return null;
  }

  /**
   * Return the database column holding the id of a group
   *
   * @return The name of the column
   */
  @Override
  protected String getFolderColumn() {
    // ARTIST_ID serves as the folder key, so tracks group by artist.
    return MediaStore.Audio.AudioColumns.ARTIST_ID;
  }

  /**
   * Return the database column holding the item date
   *
   * @return The name of the column
   */
  @Override
  protected String getDateColumn() {
    // DATE_ADDED is in seconds since the epoch, not milliseconds.
    return MediaStore.Audio.AudioColumns.DATE_ADDED;
  }

}
