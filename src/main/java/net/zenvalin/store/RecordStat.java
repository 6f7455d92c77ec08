/*
 * Holds one progress entry's values; RecordManager.readStat fills it and saveStat writes it. On
 * creation its timestamp is set to NetUtil.currentMillis() divided by 1000.
 */
package net.zenvalin.store;

import app.net.util.NetUtil;

public class RecordStat
{
    public int key = 0;
    public int slot = 0;
    public short type = 0;
    public long  startTime = 0L;
    public long  endTime = 0L;
    public short level  = 0;
    public boolean enabled = false;
    public long timestamp = NetUtil.currentMillis() / 1000;

    public RecordStat()
    {
        this.reset();
        // reset sets timestamp to 0, so the constructor sets it again afterwards; calling reset
        // later leaves it at 0.
        this.timestamp = NetUtil.currentMillis() / 1000;
    }
    
    public void reset()
    {
        this.key = 0;
        this.slot=0;
        this.type = 0;
        this.startTime = 0;
        this.endTime = 0;
        this.level = 0;
        this.enabled = false;
        this.timestamp = 0;
    }
}
