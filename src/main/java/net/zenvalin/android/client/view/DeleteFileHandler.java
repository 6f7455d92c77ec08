/*
 * Menu callback that asks for confirmation before deleting the current item. It closes the context
 * menu, shows a dialog naming currentItem, and leaves the delete itself to
 * DeleteConfirmClickListener on OK.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.content.res.Resources;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;

class DeleteFileHandler implements MenuItemCallback {
  final SFLLocalContentListActivity activity;
  
  DeleteFileHandler(SFLLocalContentListActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public boolean onSelected(MenuDialogItem item) {
    Resources rsrc = activity.getResources();
    activity.dismissContextMenu();
    // The message format takes the item's name as its only argument. Cancel, back or a tap outside
    // only dismisses the dialog.
    String msg = activity.getResources().getString(R.string.deletefile_confirm_msg_f,
        activity.currentItem.getName());
    
    new AlertDialog.Builder(activity).setTitle(R.string.confirm).setMessage(msg)
        .setPositiveButton(R.string.ok, new DeleteConfirmClickListener(this)).setCancelable(true)
        .setNegativeButton(R.string.cancel, null).show();
    
    return true;
  }
}
