/*
 * Restarts a TransformTask when its file-collision dialog closes with no action taken, after
 * clearing the task's sourceLocal flag, which runTransform sends as the overwrite flag.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

class TransformDismissHandler implements DialogInterface.OnDismissListener {
    final TransformTask owner;

    TransformDismissHandler(TransformTask owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        FileCollisionDialog dlg = (FileCollisionDialog)dialog;
        if (!dlg.isActionTaken()) {
            owner.sourceLocal = false;
            owner.start();
        }
    }
}
