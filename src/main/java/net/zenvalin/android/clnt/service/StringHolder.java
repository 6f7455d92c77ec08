package net.zenvalin.android.clnt.service;

public class StringHolder {
    public String first = "";
    public String second = "";
    public String third = "";

    public StringHolder() {
    }

    /**
     * Null arguments become "", so instances built here or by default start with no null field.
     */
    public StringHolder(String f, String s, String t)
    {
        if (null == t) { t = ""; }
        if (null == s) { s = ""; }
        if (null == f) { f = ""; }
        first = f;
        third = t;
        second = s;
    }
}
