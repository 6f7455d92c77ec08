/*
 * Holds one push recipient, where set turns a null type into UPID and a null id into empty.
 */
package net.zenvalin.android.clnt.command;

class PushTarget {
    public TargetType type = TargetType.UPID;
    public String id = "";

    public void set( TargetType t, String target ) {
        type = null == t ? TargetType.UPID : t;
        id = null == target ? "" : target;
    }

}
