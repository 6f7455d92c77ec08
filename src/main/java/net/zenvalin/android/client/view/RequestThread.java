/*
 * Base thread for the list requests: it keeps the connection arguments from its subclass and
 * passes them to the activity's runTransfer, with itself as the stop check.
 */
package net.zenvalin.android.client.view;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.StopCheck;
import net.zenvalin.response.BaseResponse;

/**
 * Worker thread that obtains a session through the file list activity and stops when the activity asks it to.
 */
class RequestThread extends Thread implements StopCheck {
    final SFLPTPFSFileListActivity activity;
    private String remotePath = "";
    private String fileName = "";
    private int mode = -1;

    protected RequestThread(SFLPTPFSFileListActivity activity, String sourceId, String deviceId, int pathflags) {
        this.activity = activity;
        this.remotePath = TextUtil.nonNullOrDefault(sourceId, "", false);
        this.fileName = TextUtil.nonNullOrDefault(deviceId, "", false);
        this.mode = pathflags;
    }

    /**
     * result receives the error code when runTransfer yields no session, so callers must check for
     * null before using the session.
     */
    protected Session connect(BaseResponse result) {
        return activity.runTransfer(result, this.remotePath, this.fileName, this.mode, this, false);
    }

    @Override
    public boolean isStopped() {
        // The stop signal is the activity's isLoading flag, the same one the subclasses check
        // before cancelling their command.
        return activity.isLoading();
    }
}
