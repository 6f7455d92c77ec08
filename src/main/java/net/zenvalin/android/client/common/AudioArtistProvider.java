package net.zenvalin.android.client.common;

import android.net.Uri;
import android.provider.MediaStore;

import java.util.List;

import net.zenvalin.store.SortOrder;

/**
 * Read and list items from the content store
 */
public class AudioArtistProvider extends FileListCache {

  List items2 = null;
  SortOrder provider = null;

  boolean enabled = true;

  /**
   * Retrieve the base content uri for the type of content being queried
   *
   * @return The uri for accessing the content store
   */
  @Override
  protected Uri contentUri() {
    return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
  }

  /**
   * If needed, return an array of strings that filter mime types
   *
   * @return The storage filter in array form
   */
  @Override
  protected String[] mimeTypes() {
    // No mime type filter is requested for audio.
    return null;
  }

  /**
   * Return the database column holding the display name of a group
   *
   * @return The name of the column
   */
  @Override
  protected String pathColumn() {
    // Artists act as the groups here: ARTIST gives the display name and ARTIST_ID the group key.
    return MediaStore.Audio.AudioColumns.ARTIST;
  }

  /**
   * Return the database column holding the id of a group
   *
   * @return The name of the column
   */
  @Override
  protected String mimeColumn() {
    return MediaStore.Audio.AudioColumns.ARTIST_ID;
  }

  /**
   * Return the database column used to store the date added
   *
   * @return The name of the column
   */
  @Override
  protected String createdColumn() {
    // DATE_ADDED and DATE_MODIFIED are MediaStore seconds since the epoch, so multiply by 1000 for
    // Java millisecond times.
    return MediaStore.Audio.AudioColumns.DATE_ADDED;
  }

  /**
   * Return the database column used to store the date modified
   *
   * @return The name of the column
   */
  @Override
  protected String modifiedColumn() {
    return MediaStore.Audio.AudioColumns.DATE_MODIFIED;
  }

}
