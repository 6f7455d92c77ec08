package net.zenvalin.android.conn;

import java.io.InputStream;

class TransferContext {
    TransferContext() {
        reset();
    }

    void reset() {
        userId = "";
        token = "";
        localPath = "";
        fileName = "";
        remotePath = "";
        progress = 0;
        retryCount = 0;
        hash = "";
        key = "";
        if(null != stream) {
            try {
                stream.close();
            }
            catch(Exception e) {}
            stream = null;
        }
        done = false;
        enabled = true;
        error = false;
        active = true;
    }

    String userId;
    String token;
    String localPath;
    String fileName;
    String remotePath;
    int progress;
    int retryCount;
    String hash;
    String key;
    InputStream  stream = null;
    boolean done;
    boolean enabled;
    boolean error;
    boolean active;
}
