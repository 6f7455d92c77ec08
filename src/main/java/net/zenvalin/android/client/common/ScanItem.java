/*
 * Queued path the scan worker deletes media entries for; null reads as empty.
 */
package net.zenvalin.android.client.common;

class ScanItem
{
    String path = null;

    ScanItem(String value)
    {
        this.path = value;
    }

    String getPath()
    {
        return (this.path == null) ? "" : this.path;
    }
}
