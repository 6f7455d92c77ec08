/*
 * OK handler for a transfer confirmation; it starts the activity's paste task on the given file
 * list.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

import java.util.List;

import net.zenvalin.store.BooleanHolder;

class TransferConfirmListener implements DialogInterface.OnClickListener {
    final SFLLocalFSFileListActivity activity;
    private final List files;
    private final BooleanHolder sourceInfo;
    private final BooleanHolder targetInfo;

    TransferConfirmListener(SFLLocalFSFileListActivity sFLFileListActivity, List list, BooleanHolder sourceHolder, BooleanHolder targetHolder) {
        activity = sFLFileListActivity;
        files = list;
        sourceInfo = sourceHolder;
        targetInfo = targetHolder;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Both flags are read when the button is clicked, not when the listener is built, so
        // changes made to the holders while the dialog is open are used.
        boolean isSSLTunnel = sourceInfo.flag;
        boolean isSSLBlock = targetInfo.flag;
        activity.startPasteTask(files, isSSLTunnel, isSSLBlock);
    }
}
