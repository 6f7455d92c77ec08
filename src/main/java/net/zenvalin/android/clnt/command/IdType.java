package net.zenvalin.android.clnt.command;

/**
 * Chooses the id tag that MsgListRequest sends: "upid" for UPID, "devid" for anything else.
 */
public enum IdType { UPID, DEVICEID };
