/*
 * Holds one key/value pair in memory, tied to the KeyValueStore that created it; both strings
 * start empty.
 */
package net.zenvalin.store;

import app.archive.TextUtil;

public class KeyValueEntry {
    String key;
    String value;
    final KeyValueStore store;

    public KeyValueEntry(KeyValueStore keyValueStore) {
        this.store = keyValueStore;
        this.key = "";
        this.value = "";
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String str) {
        // A null key is ignored, so the key is never null and keeps its previous value.
        if (str != null) {
            this.key = str;
        }
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String str) {
        this.value = TextUtil.nonNullOrDefault(str, "", true);
    }
}
