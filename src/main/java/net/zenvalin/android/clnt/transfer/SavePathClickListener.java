package net.zenvalin.android.clnt.transfer;

import android.app.Dialog;
import android.content.DialogInterface;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.CollisionDialog;
import net.zenvalin.android.client.common.FileListDialog;
import net.zenvalin.store.StringHolder;

/**
 * this click listener lets the user choose another target folder
 */
class SavePathClickListener implements DialogInterface.OnClickListener {
    final SaveDialogTask parent;
    private final StringHolder remoteFile;

    /**
     * constructor
     * @param saveDialogTask holding state
     * @param path for prompt
     */
    SavePathClickListener(SaveDialogTask saveDialogTask, StringHolder path) {
        parent = saveDialogTask;
        remoteFile = path;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        //alter the target path...
        CollisionDialog old = (CollisionDialog) dialogInterface;
        // A null dialog opens no picker.
        if (dialogInterface != null) {
            // The picker shows folders only and cannot be cancelled. Its OK writes the chosen
            // folder back into the save prompt.
            Dialog folders = new FileListDialog(parent.task.owner.getHost().getContext())
                    .enableCancel(false)
                    .setDirsOnly(true)
                    .setTitleRes(R.string.select_devrecv_save_filepath_msg)
                    .setPositiveListener(new SavePathOkListener(this, old));
            //track the picker so a newer prompt for the same file can dismiss it
            parent.task.owner.pendingDialogs.put(remoteFile.text, folders);
            // Registered before it is shown, so a newer prompt for this file can dismiss it.
            folders.show();
        }
    }
}
