package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.store.ResultHolder;

/**
 * ID 의 Peding Task 를 삭제하는 작업.
 *
 */
class MsgRemoveThread extends Thread {
    short id = 0;
    final SFLRecvMsgListActivity activity;

    MsgRemoveThread(final SFLRecvMsgListActivity parent, short i) {
        activity = parent;
        id = i;
    }

    @Override
    public void run() {

        // busyCount counts these workers while they run. It is raised under busyCountLock and always
        // lowered in finally, even if a call throws.
        synchronized (activity.busyCountLock) {
            ++(activity.busyCount);
        }

        try {
            ResultHolder rh = new ResultHolder();
            rh.result = DownloadManager.getInstance().markShortEntry(id);
            if (ResultCode.MRET_SUCCESS == rh.result) {
                rh.result = DownloadManager.getInstance().deleteRecord(id);
            }
            // The outcome is always posted to the UI thread, success or not.
            activity.getHandler().post(new MsgRemoveResultTask(this, rh));
        } finally {
            synchronized (activity.busyCountLock) {
                --(activity.busyCount);
            }
        }
    }
}
