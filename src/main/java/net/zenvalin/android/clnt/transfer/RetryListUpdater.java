/*
 * Links the owning task's id to the entry stored under targetKey. It fetches that entry from
 * ClientSession and rebuilds a FileInfo from its key and value texts. If the entry is dirty, the
 * task id is added to the list saved under the same key. Otherwise the id is written into the
 * entry as its level and the entry is saved back.
 */
package net.zenvalin.android.clnt.transfer;

import java.util.ArrayList;
import java.util.List;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.ClientSession;
import net.zenvalin.android.client.common.FileInfo;
import net.zenvalin.android.client.common.FileMessage;
import net.zenvalin.store.StringHolder;

class RetryListUpdater implements Runnable {

    final FolderTransferTask transfer;

    RetryListUpdater(FolderTransferTask transfer) {
        this.transfer = transfer;
    }

    @Override
    public void run() {
        StringHolder textKey = new StringHolder();
        StringHolder textValue = new StringHolder();
        FileInfo fi = new FileMessage();
        // A non-success result from fetchEntry, deserialize or processInput leaves storage
        // untouched.
        if (ResultCode.MRET_SUCCESS == ClientSession.getInstance().fetchEntry(transfer.targetKey, textKey, textValue)) {
            if (ResultCode.MRET_SUCCESS == fi.deserialize(textKey.text) && ResultCode.MRET_SUCCESS == fi.processInput(textValue.text, true)) {
                fi.setReadOnly(true);
                if (fi.isDirty()) {
                    List<Integer> items = new ArrayList<Integer>();
                    ClientSession.getInstance().loadList(transfer.targetKey, items);
                    // The contains check keeps the id from being listed twice when this runs again
                    // for the same task.
                    if (!items.contains(transfer.taskId)) {
                        items.add(transfer.taskId);
                    }
                    ClientSession.getInstance().saveList(transfer.targetKey, items);
                } else {
                    fi.setLevel(transfer.taskId);
                    // Only the key text is re-serialized; the value text is saved back as it was
                    // read.
                    textKey.text = fi.serialize();
                    ClientSession.getInstance().saveEntry(transfer.targetKey, textKey.text, textValue.text);
                }
            }
        }
    }
}
