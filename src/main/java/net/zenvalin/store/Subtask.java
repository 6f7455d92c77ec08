/*
 * Exposes a subtask's name, its FileType state and a long deadline.
 */
package net.zenvalin.store;

public interface Subtask {
  public String getName();
  public FileType getState();
  public long getDeadline();
}
