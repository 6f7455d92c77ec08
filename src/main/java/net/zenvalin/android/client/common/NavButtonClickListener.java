package net.zenvalin.android.client.common;

import android.view.View;

/**
 * A nav-bar button of FileListDialog: lists the folder of the FileQuery in the button's tag.
 */
class NavButtonClickListener implements View.OnClickListener
{
  final FileListDialog dialog;

  NavButtonClickListener(FileListDialog dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v)
  {
    // Ignored while progress shows, the same as the back button.
    if (dialog.isProgressShowing() || v == null)
    {
      return;
    }

    Object tag = v.getTag();

    if (tag instanceof FileQuery)
    {
      FileQuery entry = (FileQuery) tag;
      dialog.loadFolder(entry.getPath(), entry.getSortOrder(), entry.isAscending());
    }
  }
}
