/*
 * Chooses which kind of identifier a request carries.
 */
package net.zenvalin.android.clnt.command;

public enum IdType { UPID, DEVICEID };
