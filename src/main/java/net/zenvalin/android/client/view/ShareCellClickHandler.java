/*
 * Click handler for one row of the share list, kept as the row view's tag and rebound by
 * ShareListAdapter each time the row shows a user. The edit button opens a ShareEditDialog filled
 * with the bound user and permissions and wired to the activity's user listener. The delete button
 * starts a transfer for that user with a null last argument. A busy flag drops clicks that arrive
 * while one is being handled.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import net.zenvalin.android.client.common.ShareEditDialog;

class ShareCellClickHandler implements View.OnClickListener {
  final SFLShareActivity activity;
  boolean busy;
  View editButton;
  View deleteButton;
  String path;
  String label;
  boolean readable;
  boolean writable;
  boolean shareable;

  ShareCellClickHandler(SFLShareActivity parent) {
    busy = false;
    editButton = null;
    deleteButton = null;
    path = "";
    label = "";
    readable = false;
    writable = false;
    shareable = false;
    activity = parent;
    return;
  }

  public void bind(View editBtn, View deleteBtn, String dirPath, String dirLabel, boolean canRead,
                   boolean canWrite, boolean canShare) {
    editButton = editBtn;
    deleteButton = deleteBtn;
    path = dirPath;
    label = dirLabel;
    readable = canRead;
    writable = canWrite;
    shareable = canShare;
    busy = false;
    return;
  }

  @Override
  public void onClick(View view) {
    if (busy) {
      return;
    }
    busy = true;
    // A null or empty path, as on a handler that was never bound, makes the click do nothing.
    if ((path != null) && (!path.isEmpty())) {
      if (view == editButton) {
        ShareEditDialog edbox = new ShareEditDialog(activity);
        activity.userListener.bind(activity.sharePath, path, edbox);
        // The title is the user id followed by the name in parentheses, so id abc and name Abc
        // give abc(Abc); the mobile permission row is hidden when the activity is not on a mobile
        // network.
        edbox.setTitleText(new StringBuilder(path).append("(").append(label).append(")").toString())
            .setContentsText(activity.sharePath).setReadPermission(readable)
            .setWritePermission(writable).setMobilePermission(shareable)
            .hideMobilePermission((!activity.mobileNetwork)).setRightClickListener(activity.userListener)
            .show();
        busy = false;
      } else if (view == deleteButton) {
        activity.startTransfer(activity.sharePath, path, null);
        busy = false;
      }
    }
    return;
  }

}
