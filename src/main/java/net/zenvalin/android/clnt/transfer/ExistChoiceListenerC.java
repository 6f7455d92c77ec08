package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import net.zenvalin.android.client.common.FileCollisionDialog;

/**
 * Overwrite button handler. Overwrite is stored as the first choice in ChoiceFlags.
 */
class ExistChoiceListenerC implements DialogInterface.OnClickListener {
    final TransferThread owner;
    boolean handled;

    ExistChoiceListenerC(TransferThread outer) {
        owner = outer;
        handled = false;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Acts only once per instance; FileExistsTask2 builds a new one for each dialog.
        if (handled) {
            return;
        }
        handled = true;
        FileCollisionDialog dlg = (FileCollisionDialog) dialog;
        // With "apply to all" checked, the choice is also stored in the slot's ChoiceFlags under
        // the resumePath lock and passed to choiceCallback.
        if (dlg.isAllTheSameChecked()) {
            synchronized (owner.sendWork.resumePath) {
                ChoiceFlags flags = owner.sendWork.getChoiceFlags(owner.slotIndex);
                flags.firstChoice = true;
                flags.secondChoice = false;
                flags.thirdChoice = false;
            }
            if (owner.choiceCallback != null) {
                owner.choiceCallback.chooseFirst();
            }
        }
        owner.overwriteChosen = true;
        owner.renameChosen = false;
        owner.skipChosen = false;
        synchronized (owner.waitLock) {
            owner.waiting = false;
            owner.waitLock.notify();
        }
    }
}
