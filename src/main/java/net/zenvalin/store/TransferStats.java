/*
 * Holds transfer times, counts, sizes and offset, all starting at zero.
 */
package net.zenvalin.store;

public class TransferStats {
    public long startTime = 0;
    public long endTime = 0;
    public int count = 0;
    public int errorCount = 0;
    public long totalSize = 0;
    public long lastOffset = 0;

}
