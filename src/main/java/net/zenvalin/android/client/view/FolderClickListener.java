/*
 * Joins the name typed in a path dialog onto the current query's folder and starts the activity's
 * task for that path with the dialog. Nothing happens without a dialog, a current query and
 * non-empty input.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import app.archive.TextUtil;

import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.PathInputDialog;

class FolderClickListener
implements View.OnClickListener
{
  final SFLPTPFSFileListActivity activity;
  PathInputDialog dialog = null;
  
  FolderClickListener(SFLPTPFSFileListActivity a)
  {
    activity = a;
    dialog = null;
  }
  
  void setDialog(PathInputDialog dlg)
  {
    dialog = dlg;
  }
  
  @Override
  public void onClick(View v)
  {
    if (dialog != null) {
      FileQuery query = activity.getCurrentQuery();
      if (query != null) {
        String path = dialog.getPath();
        if (path != null && !path.isEmpty()) {
          // Separators are normalized and one leading slash is dropped, so the join has a single
          // slash: "/new" typed in "docs" gives "docs/new".
          path = TextUtil.toUnixSeparators(path);
          if (path.startsWith("/")) path = path.substring(1);
          path = query.getPath() + "/" + path;

          activity.startTaskWithDialog(path, dialog);
        }
      }
    }
  }

}
