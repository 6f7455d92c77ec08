/*
 * Caller-facing holder of one owner's name and value, bound to the manager that created it.
 */
package net.zenvalin.store;

import app.archive.TextUtil;

public class OwnerInfo {

    final FileOwnerManager manager;
    String name;
    String value;

    public OwnerInfo(FileOwnerManager manager) {
        this.manager = manager;
        this.name = "";
        this.value = "";
    }

    public String getName() {
        return(name);
    }

    /**
     * Ignores null, which keeps the name non-null; saveOwner relies on this when it calls isEmpty.
     */
    public void setName(String name) {
        if (name != null) {
            this.name = name;
        }
    }

    public String getValue() {
        return(value);
    }

    public void setValue(String value) {
        this.value = TextUtil.nonNullOrDefault(value, "", true);
    }

}
