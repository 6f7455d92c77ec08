package net.zenvalin.android.client.common;

import net.zenvalin.response.FileEntryResponse;

/**
 * Filter applied to file entries
 */
public interface ItemFilter {

  /**
   * Test if an item is accepted
   * @param validate The item to process
   * @return True if the item matches validation
   */
  public boolean accept( final FileEntryResponse validate );

}
