package net.zenvalin.android.conn;

/**
 * A peer login cached by TransferWorker: the credential, the remote user's display name and the
 * time of the login, with empty strings and zero as defaults.
 */
public class ConnectionInfo {
    String password = "";
    String remoteUser = "";
    long timestamp = 0L;
}
