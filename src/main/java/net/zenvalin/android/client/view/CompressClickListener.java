/*
 * Handles the confirm click of a path dialog that names a zip archive. An empty path shows an
 * alert and leaves the dialog open. Otherwise the code adds ".zip" if it is missing, closes the
 * dialog and keyboard, and passes the configured items to the activity's save task as a ZIP.
 * configure must run before the click, because onClick does nothing while the dialog or the item
 * list is null.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.view.View;

import java.io.File;
import java.util.List;

import app.archive.ArchiveType;
import app.archive.TextUtil;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.PathInputDialog;

import net.zenvalin.android.clnt.R;

class CompressClickListener
implements View.OnClickListener
{
  final SFLPTPFSFileListActivity activity;
  String title = "";
  String message = "";
  PathInputDialog dialog = null;
  List items = null;
  boolean allowMultiple = false;
  String hint = "";

  CompressClickListener(SFLPTPFSFileListActivity a)
  {
    activity = a;
    message = "";
    dialog = null;
    items = null;
    allowMultiple = false;
    hint = "";
    title = "";
  }

  /**
   * A null title, message or hint becomes an empty string. The list and dialog are stored as
   * given, so the save task receives the list as it is at click time.
   */
  void configure(
      String t,
      String mesg,
      List l,
      boolean mult,
      String hint_text,
      PathInputDialog dlg
      )
  {
    title = TextUtil.nonNullOrDefault(t, "", true);
    message = TextUtil.nonNullOrDefault(mesg, "", true);
    dialog = dlg;
    items = l;
    allowMultiple = mult;
    hint = TextUtil.nonNullOrDefault(hint_text, "", true);
  }

  @Override
  public void onClick(View v)
  {
    if (dialog != null && items != null) {
      String zip_path = dialog.getPath();

      if (zip_path.isEmpty()) {
        Resources res = activity.getResources();
        if (res != null) {
          activity.showAlert(
              res.getString(R.string.notify),
              res.getString(R.string.compresspath_msg), 0, true);
        }
      }
      else {
        // The check is case-sensitive: "photos" becomes "photos.zip", "photos.zip" is kept, and
        // "A.ZIP" becomes "A.ZIP.zip".
        if (!zip_path.endsWith(".zip")) {
          zip_path = zip_path + ".zip";
        }

        dialog.dismiss();
        activity.hideKeyboard();

        // The archive file is built from the adjusted path by AppPrefs.createTimestampedFile,
        // after the dialog has been dismissed.
        File save_file = AppPrefs.getInstance().createTimestampedFile(zip_path);
        activity.startSaveTask(
            ArchiveType.ZIP,
            title, message, items, allowMultiple, save_file, null);
      }
    }
  }

}
