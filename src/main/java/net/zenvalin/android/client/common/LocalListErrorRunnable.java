/*
 * Posted by LocalListTask on failure; on the handler thread it clears busy, stores the error code
 * in resultSink and runs the caller's callback.
 */
package net.zenvalin.android.client.common;

import app.archive.ResultCode;

class LocalListErrorRunnable implements Runnable {
    final LocalListTask task;
    private final ResultCode errorCode;

    LocalListErrorRunnable(LocalListTask owner, ResultCode errorCode) {
        task = owner;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {

        task.owner.busy = false;

        // error
        if (errorCode == null) {
            task.owner.resultSink.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
        } else {
            task.owner.resultSink.setResCode(errorCode.getCode());
        }

        // implicit callback
        if (task.callback != null) {
            task.callback.run();
        }
    }
}
