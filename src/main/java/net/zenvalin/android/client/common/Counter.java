package net.zenvalin.android.client.common;

/**
 * Mutable integer holder.
 */

public class Counter {
  /**
   * Not synchronized, so increments from several threads can be lost.
   */
  public int value = 0;
}
