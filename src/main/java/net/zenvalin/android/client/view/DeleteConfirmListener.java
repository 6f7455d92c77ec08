/*
 * OK handler for the delete confirmation. It reads selectedItem when clicked, so it acts on
 * whatever item is selected at that moment.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final DeleteAction owner;

    DeleteConfirmListener(DeleteAction deleteAction) {
        owner = deleteAction;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        owner.activity.runSingleItemAction(owner.activity.selectedItem);
    }
}
