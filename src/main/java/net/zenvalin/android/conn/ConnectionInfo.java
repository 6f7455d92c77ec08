package net.zenvalin.android.conn;

/**
 * Holds host, path and timestamp, with empty strings and zero as defaults.
 */
public class ConnectionInfo {
    String host = "";
    String path = "";
    long timestamp = 0L;
}
