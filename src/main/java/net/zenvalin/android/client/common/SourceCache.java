/*
 * Snapshots a list of DeviceInfo items with its creation time and indexes them by getUpId so
 * getItem can find one by that key; null entries are skipped.
 */
package net.zenvalin.android.client.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zenvalin.response.DeviceInfo;
import net.zenvalin.android.response.DefaultConnectionSettings;

/**
 * Caches a list of device items and indexes them by key
 */

public class SourceCache {

  public long createdAt = 0;
  public List items = null;
  private Map itemsByKey = Collections.synchronizedMap( new HashMap() );

  public SourceCache( List items, String ourDevId ) {
    this.createdAt = System.currentTimeMillis();
    this.items = items;

    if(items==null) {
      return;
    }

    // Every item whose devId matches ourDevId ignoring case, other than a
    // DefaultConnectionSettings, is kept out of the map; the last such item is removed from the
    // passed list after the loop.
    DeviceInfo other = null;  // Our own device
    for(Object o : items) {
      if(o!=null) {
        DeviceInfo i = (DeviceInfo)o;
        if (ourDevId != null && false == (i instanceof DefaultConnectionSettings) && i.getDevId().compareToIgnoreCase(ourDevId) == 0) {
          other = i;
          continue;
        }

        this.itemsByKey.put( i.getUpId(), i );
      }
    }
    if (other != null) {
      items.remove(other);
    }
  }

  public DeviceInfo getItem(final String name) {
    if(name==null) {
      return null;
    }

    // Look up the item by the given key.
    return (DeviceInfo)this.itemsByKey.get(name);
  }

}
