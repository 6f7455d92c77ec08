/*
 * When the dialog's add button is pressed, opens the create-folder input for the current folder.
 * showCreateFolderDialog does nothing on the root list.
 */
package net.zenvalin.android.client.common;

import android.view.View;

class CreateFolderClickListener implements View.OnClickListener
{
  final FileListDialog dialog;

  CreateFolderClickListener(FileListDialog dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v)
  {
    dialog.showCreateFolderDialog();
  }
}
