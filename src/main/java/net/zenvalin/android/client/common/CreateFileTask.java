/*
 * Creates a folder off the UI thread for FileListDialog. onPreExecute shows the dialog's progress
 * view, and doInBackground hands the path to FileUtils.createDirectory. onPostExecute hides the
 * progress view, then either reloads the current folder or shows a toast for the failure. The task
 * takes a path and an optional Dialog. Both are kept in fields so the UI-thread step can use them,
 * and the Dialog is dismissed only on success.
 */
package net.zenvalin.android.client.common;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.response.ValueResponse;

class CreateFileTask extends AsyncTask
{
  final FileListDialog dialog;

  private String path = "";
  private Dialog progressDialog = null;

  CreateFileTask(FileListDialog dialog)
  {
    super();

    this.dialog = dialog;
  }

  /**
   * Reads the path from values[0] and the dialog from values[1], each only when present. A null
   * path gives MRET_ERR_INVALID_PARM and a null context gives MRET_ERR_INVALID_STATE. Any
   * exception gives MRET_ERR_FAIL. Otherwise the createDirectory result is returned as it is.
   */
  protected ResultCode doCreate(Object... values)
  {
    new ValueResponse();
    ResultCode result = ResultCode.MRET_SUCCESS;

    try
    {
      if (values != null)
      {
        if (values.length > 0)
        {
          path = (String) values[0];
        }

        if (values.length > 1)
        {
          progressDialog = (Dialog) values[1];
        }
      }

      if (path == null)
      {
        result = ResultCode.MRET_ERR_INVALID_PARM;
      }
      else
      {
        Context context = dialog.getContext();

        if (context == null)
        {
          result = ResultCode.MRET_ERR_INVALID_STATE;
        }
        else
        {
          result = FileUtils.createDirectory(context, null, new File(path), true);
        }
      }
    }
    catch (Exception e)
    {

      result = ResultCode.MRET_ERR_FAIL;
    }

    return result;
  }

  /**
   * Maps path, existence, permission and modify-others codes to formatted messages. Source and
   * destination variants share one message. Any other code, or null resources, returns an empty
   * string so the caller can use the generic message.
   */
  protected String buildErrorMessage(Resources resources, ResultCode result, String param)
  {
    String message = "";

    if (resources == null)
    {
      return message;
    }

    if (ResultCode.MRET_ERR_CANCELED == result)
    {
      message = resources.getString(R.string.createfilecancel_msg_f, param);
    }
    else if (ResultCode.MRET_ERR_INVALID_PATH == result
        || ResultCode.MRET_ERR_INVALID_SRCPATH == result
        || ResultCode.MRET_ERR_INVALID_DSTPATH == result)
    {
      message = resources.getString(R.string.createfilefail_invalid_path_msg_f, param);
    }
    else if (ResultCode.MRET_ERR_NO_EXIST == result || ResultCode.MRET_ERR_SRC_NO_EXIST == result
        || ResultCode.MRET_ERR_DST_NO_EXIST == result)
    {
      message = resources.getString(R.string.createfilefail_noexist_msg_f, param);
    }
    else if (ResultCode.MRET_ERR_PERMISSION_FOR_JOB == result)
    {
      message = resources.getString(R.string.createfilefail_job_nopermission_msg);
    }
    else if (ResultCode.MRET_ERR_PERMISSION == result
        || ResultCode.MRET_ERR_PERMISSION_FOR_SRC == result
        || ResultCode.MRET_ERR_PERMISSION_FOR_DST == result)
    {
      // Permission errors name the path from TextUtil.parentPath instead of the new folder's own
      // path, and fall back to the full path when that is empty.
      String newParam = TextUtil.parentPath(param);

      if (newParam.isEmpty())
      {
        newParam = param;
      }

      message = resources.getString(R.string.createfilefail_nopermission_msg_f, newParam);
    }
    else if (ResultCode.MRET_ERR_MODIFY_OTHERS_FOR_JOB == result)
    {
      message = resources.getString(R.string.createfilefail_modify_others_job_msg);
    }
    else if (ResultCode.MRET_ERR_MODIFY_OTHERS == result
        || ResultCode.MRET_ERR_MODIFY_OTHERS_FOR_SRC == result
        || ResultCode.MRET_ERR_MODIFY_OTHERS_FOR_DST == result)
    {
      message = resources.getString(R.string.createfilefail_modify_others_msg_f, param);
    }

    return message;
  }

  /**
   * Runs on the UI thread. On success it dismisses the passed dialog and reloads the current
   * history entry with that entry's own sort settings, so the listing is read again. MRET_PENDING
   * shows nothing, and any other code ends in a long toast.
   */
  protected void showResult(ResultCode result)
  {
    dialog.hideProgress();

    if (ResultCode.MRET_SUCCESS == result)
    {
      if (progressDialog != null)
      {
        progressDialog.dismiss();
      }

      FileQuery entry = dialog.currentEntry();

      if (entry != null)
      {
        dialog.loadFolder(entry.getPath(), entry.getSortOrder(), entry.isAscending());
      }
    }
    else if (ResultCode.MRET_PENDING != result)
    {
      Context context = dialog.getContext();

      if (context != null)
      {
        Resources res = context.getResources();

        if (res != null)
        {
          String msg = "";

          if (ResultCode.MRET_ERR_CANCELED == result)
          {
            msg = res.getString(R.string.createfilecancel_msg_f, TextUtil.baseName(path));
          }

          // Exists-already gets its own message. Every other code except cancel goes through
          // buildErrorMessage, with the generic message when that returns empty.
          else if (ResultCode.MRET_ERR_EXIST_ALREADY == result)
          {
            msg = res.getString(R.string.fileexistalready_msg_f, TextUtil.baseName(path));
          }
          else
          {
            msg = buildErrorMessage(res, result, path);

            if (msg.isEmpty())
            {
              msg = res.getString(R.string.createfilefail_msg_f, TextUtil.baseName(path));
            }
          }

          Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Runs on a worker thread. With the raw AsyncTask types, the ResultCode travels as an Object
   * that onPostExecute casts back.
   */
  @Override
  protected Object doInBackground(Object... values)
  {
    return doCreate(values);
  }

  @Override
  protected void onPostExecute(Object result)
  {
    showResult((ResultCode) result);
  }

  /**
   * Runs on the UI thread before doInBackground. The progress view is therefore up, and back
   * presses are ignored, for the whole create.
   */
  @Override
  protected void onPreExecute()
  {
    dialog.showProgress();
  }
}
