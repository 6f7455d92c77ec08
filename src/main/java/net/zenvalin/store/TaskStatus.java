package net.zenvalin.store;

/**
 * Pairs a fresh set of access flags with a timestamp that starts at 0.
 */
public class TaskStatus {
  public final AccessFlags flags = new AccessFlags();
  public long timestamp = 0;
}
