package net.zenvalin.android.client.common;

import java.io.File;

import net.zenvalin.response.FileEntryResponse;

/**
 * Counts accepted file entries and optionally totals their sizes
 */
class FileStatCollector implements ItemFilter {

  int count = 0;
  boolean requireExists = true;

  String firstPath = "";
  long totalSize = 0;

  boolean trackSize = false;

  /**
   * Get the number of items accumulated by the collector
   * @return The number of items counted
   */
  public int getCount() {
    return this.count;
  }

  /**
   * Configure the filter with optional options that define behavior
   * @param requireExists If only valid (existing) paths should be processed
   * @param trackSize Enable or disable size accumulation
   */
  public void reset( boolean requireExists, boolean trackSize ) {
    // Clears count, first path and total so one collector can be reused for each pass.
    this.count = 0;
    this.requireExists = requireExists;
    this.firstPath = "";
    this.totalSize = 0;
    this.trackSize = trackSize;
  }

  /**
   * Test if an item should be collected and output if required
   *
   * @param validate The item to process
   * @return True if the item should be collected and moved to the output list.
   */
  @Override
  public boolean accept(FileEntryResponse validate) {
    File f = null;
    // With requireExists, missing paths are skipped entirely: they are not counted, not sized and
    // never chosen as the first path.
    if(this.requireExists==true) {
      f = new File(validate.getName());
      if(f.exists()==false) {
        return true;
      }
    }

    // Records the first processed path, so entries a, b, c yield a.
    if(this.firstPath ==null || this.firstPath.isEmpty()==true) {
      this.firstPath = validate.getName();
    }

    ++this.count;
    if(this.trackSize==true) {
      if(f==null) {
        f = new File(validate.getName());
      }
      // File.length returns 0 for a missing file, so without requireExists such entries add to the
      // count but not to the total.
      this.totalSize += f.length();
    }

    return true;
  }

  /**
   * Get the first path name accepted
   * @return The first path name
   */
  public String getFirstPath() {
    return this.firstPath;
  }

  /**
   * Return the internally accumulated total size of all accepted items
   * @return The total in bytes
   */
  public long getTotalSize() {
    return this.totalSize;
  }
}
