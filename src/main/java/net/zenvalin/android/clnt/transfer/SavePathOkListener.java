/*
 * Positive button of the folder picker opened from the save prompt. It writes the picker's current
 * path into the prompt's input and into the transfer thread's selectedPath, which
 * ConfirmClickListener later overwrites with that same input when the user presses OK.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.CollisionDialog;
import net.zenvalin.android.client.common.FileListDialog;

class SavePathOkListener implements DialogInterface.OnClickListener {
    final SavePathClickListener parent;
    private final CollisionDialog dialog;

    SavePathOkListener(SavePathClickListener parent, CollisionDialog old) {
        this.parent = parent;
        this.dialog = old;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        FileListDialog dlg = (FileListDialog) dialogInterface;
        if (dlg != null) {
            String path = dlg.getCurrentPath();
            // Updating the input matters because the OK listener reads the path back from the
            // dialog rather than from selectedPath.
            dialog.setInputText(path);
            parent.parent.task.selectedPath = path;
        }
    }
}
