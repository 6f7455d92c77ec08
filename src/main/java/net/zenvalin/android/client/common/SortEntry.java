/*
 * Holds one decoded list entry: key, numeric value and label. clear restores the constructor's
 * defaults, so an instance can be reused.
 */
package net.zenvalin.android.client.common;

public class SortEntry {

    public String key;
    public long value;
    public String label;

    public SortEntry() {
        key="";
        value=0L;
        label="";
    }

    public void clear() {
        key = "";
        value = 0L;
        label ="";
    }
}
