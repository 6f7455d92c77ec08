/*
 * Updates the stored entry for the owner's mediaId. It queries the serialized info and name from
 * ClientSession, deserializes the info into a FileMessage, sets its level to the holder's count
 * and saves it under the same name. If the query or the deserialization fails, nothing is saved.
 */
package net.zenvalin.android.clnt.transfer;

import static app.archive.ResultCode.MRET_SUCCESS;

import net.zenvalin.android.client.common.ClientSession;
import net.zenvalin.android.client.common.FileInfo;
import net.zenvalin.android.client.common.FileMessage;
import net.zenvalin.store.IntHolder;
import net.zenvalin.store.StringHolder;

class RemoteDirSyncRunnable
        implements Runnable {
    final TransferTask owner;
    private final IntHolder info;

    RemoteDirSyncRunnable(TransferTask task, IntHolder holder) {
        owner = task;
        info = holder;
    }

    @Override
    public void run() {
        StringHolder path = new StringHolder();
        StringHolder name = new StringHolder();
        FileInfo fileInfo = new FileMessage();
        if ((MRET_SUCCESS == ClientSession.getInstance().queryInfo(owner.mediaId, path  , name )) && (MRET_SUCCESS == fileInfo.deserialize(path.text))) {
            // The holder's count is read when run executes, not when the runnable was built.
            fileInfo.setLevel(info.count);
            ClientSession.getInstance().saveEntry(owner.mediaId, fileInfo.serialize(), name.text);
        }
    }
}
