/*
 * Decides whether a target id is sent as upid or devid.
 */
package net.zenvalin.android.clnt.command;

    public enum TargetType {
        UPID,
        DEVICEID
    }
