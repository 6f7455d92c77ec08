package net.zenvalin.store;

public class TaskInfo {
  public String name;
  public String path;
  public long size;
  public AccessFlags flags;
  /** The path as the caller passed it, before normalising; null when not set. */
  public String group;

  public TaskInfo() {
    name = "";
    path = "";
    size = 0;
    flags = null;

    reset();
  }

  /**
   * Leaves flags null; describe prints a null as "____".
   */
  public void reset() {
    name = "";
    path = "";
    size = 0;
    flags = null;
  }
}
