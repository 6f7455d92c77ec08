package net.zenvalin.android.client.common;

import java.io.File;
import java.util.List;

import net.zenvalin.response.FileEntryResponse;

/**
 * Collects accepted file entries into an output list
 */
class FileItemCollector implements ItemFilter {

  int count = 0;
  int limit = -1;
  boolean requireExists = true;
  List collected = null;

  /**
   * Configure the filter with optional options that define behavior
   * @param limit Maximum number of collected file items
   * @param requireExists If only valid (existing) paths should be added to the list
   * @param collector The output argument to collect results
   */
  public void reset(int limit, boolean requireExists, final List collector) {
    // A negative limit means no cap, and count restarts at zero on every reset.
    this.count = 0;
    this.limit = limit;
    this.requireExists = requireExists;
    this.collected = collector;
    this.count = 0;
  }

  /**
   * Test if an item should be collected and output if required
   *
   * @param validate The item to process
   * @return True if the item should be collected and moved to the output list.
   */
  @Override
  public boolean accept(FileEntryResponse validate) {
    // Nothing is collected until reset supplies an output list.
    if(this.collected==null) {
      return false;
    }

    if(this.limit>=0 && this.count>=this.limit) {
      return false;
    }

    // Missing paths are not added and do not count toward the limit.
    if(this.requireExists==true) {
      final File f = new File(validate.getName());
      if(f.exists()==false) {
        return true;
      }
    }

    // Copy the entry into an ItemInfo object
    ItemInfo itemInfo = new ItemInfo();
    // The entry's name, state and deadline are copied into label, owner and size.
    itemInfo.label = validate.getName();
    itemInfo.owner = validate.getState();
    itemInfo.size = validate.getDeadline();
    this.collected.add(itemInfo);
    ++this.count;
    return true;
  }

}
