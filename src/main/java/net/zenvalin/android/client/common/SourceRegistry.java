/*
 * Keeps one process-wide map from a URL string to a SourceCache, with a null URL stored under the
 * empty string; putSource stores, replaces or drops a cache, and findItem searches caches for a
 * device by key.
 */
package net.zenvalin.android.client.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.zenvalin.response.DeviceInfo;

/**
 * A shared singleton instance of a source list lookup table.
 */
public class SourceRegistry {

  static final SourceRegistry INSTANCE = new SourceRegistry();

  public static SourceRegistry getInstance() {
    return SourceRegistry.INSTANCE;
  }

  private Map sources = Collections.synchronizedMap(new HashMap());

  public static boolean isPhoneItem( DeviceInfo devInfo ) {
    return devInfo!=null && devInfo.getDevType().equals("phone");
  }

  // Runtime construction disallowed
  private SourceRegistry() { }

  public SourceCache getSource( final String forUrl ) {
    final String t = forUrl==null?"":forUrl;
    return (SourceCache)this.sources.get(t);
  }

  /**
   * A null URL searches every cache in map order and returns the first match, and any exception or
   * error during the scan ends it with null; a given URL looks only at that cache, so here null is
   * not mapped to the empty-string key.
   */
  public DeviceInfo findItem(final String forUrl, final String forName) {
    DeviceInfo item = null;
    if(forUrl==null) {
      try {
        Iterator<SourceCache> vv = this.sources.values().iterator();
        while(vv.hasNext()) {
          SourceCache cache = vv.next();
          if(cache!=null) {
            item = cache.getItem(forName);
            if(item!=null) {
              return item;
            }
          }
        }
      } catch(Exception X) {
      } catch(Error E) {
      }
    } else {
      SourceCache cache = (SourceCache)this.sources.get(forUrl);
      if(cache!=null) {
        item = cache.getItem(forName);
      }
    }

    return item;
  }

  public void putSource(final String forUrl, final SourceCache toValue) {
    final String t = forUrl==null?"":forUrl;
    if(toValue==null) {
      this.sources.remove(t);
    } else {
      this.sources.put(t, toValue);
    }
  }

  /**
   * Clear the internal registry list of sources
   */
  public void clear() {
    this.sources.clear();
  }
}
