/*
 * Updates what ClientSession keeps for the owner's mediaId. The entry is loaded, deserialized and
 * fed its stored name through processInput, then marked read-only. If it is dirty, taskId is added
 * once to the media's saved list; otherwise the entry's level becomes taskId and the entry is
 * saved back. If any of the three steps fails, nothing is written.
 */
package net.zenvalin.android.clnt.transfer;

import static app.archive.ResultCode.MRET_SUCCESS;

import java.util.ArrayList;
import java.util.List;

import net.zenvalin.android.client.common.ClientSession;
import net.zenvalin.android.client.common.FileInfo;
import net.zenvalin.android.client.common.FileMessage;
import net.zenvalin.store.StringHolder;

class RemoteDirUpdateRunnable
        implements Runnable {
    final TransferTask owner;

    RemoteDirUpdateRunnable(TransferTask task) {
        owner = task;
    }

    @Override
    public void run() {
        StringHolder path = new StringHolder();
        StringHolder name = new StringHolder();
        FileInfo fileInfo = new FileMessage();
        List list;
        if ((MRET_SUCCESS == ClientSession.getInstance().queryInfo(owner.mediaId, path , name )) && (MRET_SUCCESS == fileInfo.deserialize(path.text)) && (MRET_SUCCESS == fileInfo.processInput(name.text, true))) {
            fileInfo.setReadOnly(true);
            if (fileInfo.isDirty()) {
                list = new ArrayList();
                // loadList fills the fresh list, and the whole list is written back afterwards,
                // whether or not taskId was added.
                ClientSession.getInstance().loadList(owner.mediaId, list);
                // contains gets an autoboxed Integer, which matches the Integer.valueOf added
                // below, so taskId is not listed twice.
                if (!( list.contains(owner.taskId))) {
                    list.add(Integer.valueOf(owner.taskId));
                }
                ClientSession.getInstance().saveList(owner.mediaId, list);
            } else {
                fileInfo.setLevel(owner.taskId);
                path.text = fileInfo.serialize();
                ClientSession.getInstance().saveEntry(owner.mediaId, path.text, name.text);
            }
        }
    }
}
