package net.zenvalin.android.client.common;

/**
 * The mode used to move files over networks
 */
public enum BandwidthMode {
  /**
   * Reordering changes ordinal() values, and renaming changes name() and valueOf() results.
   */
  BESTBANDWIDTH, BESTCOST, P2PONLY;
}
