/*
 * OK handler for the remove-share dialog. It keeps the path built when the dialog opened and
 * passes it to startRefreshTask, whichever button index it gets.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

class RemoveShareConfirmListener implements DialogInterface.OnClickListener {
    final RemoveShareAction owner;
    private final String path;

    RemoveShareConfirmListener(RemoveShareAction removeShareAction, String sharedPath) {
        owner = removeShareAction;
        path = sharedPath;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        owner.activity.startRefreshTask(path);
    }
}
