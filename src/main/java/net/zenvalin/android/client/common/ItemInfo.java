/*
 * Adapts a plain record to Subtask: the name is label, the state is owner and the deadline is
 * size, with defaults of an empty label, a null owner and zero.
 */
package net.zenvalin.android.client.common;

import net.zenvalin.store.FileType;
import net.zenvalin.store.Subtask;

public class ItemInfo implements Subtask {

  public String label = "";

  public FileType owner = null;

  public long size = 0L;

  // ----------------------------------
  // Subtask

  @Override
  public String getName() {
    return label;
  }

  @Override
  public FileType getState() {
    return owner;
  }

  @Override
  public long getDeadline() {
    return size;
  }
}
