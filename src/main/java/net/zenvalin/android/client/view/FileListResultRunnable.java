/*
 * Applies the result of a file-list fetch on the activity, after closing the request dialog and
 * resetting fetch state. Success loads the listing and shows folder and file counts plus disk
 * space. Cancellation, out-of-data and other errors each take their own branch of alerts and
 * reloads. activity.transferState counts consecutive cancel and generic failures across runs:
 * success zeroes it, and once it reaches 2 the cached device info for activity.userId is
 * invalidated. The int passed to showAlert (0, 1, 2 or 3) is picked per case; its meaning belongs
 * to the activity.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.widget.Toast;

import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.DeviceInfoCache;
import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.response.DirectoryListResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.store.SortOrder;

import net.zenvalin.android.clnt.R;

class FileListResultRunnable
implements Runnable
{
  final SFLPTPFSFileListActivity activity;
  BaseResponse result = null;
  String folderPath = "";
  SortOrder sortOrder = SortOrder.SortNone;
  String filter = null;
  boolean refresh = true;
  
  
  /**
   * A null folder path leaves folderPath empty, which the failure branches treat like a request
   * with no folder.
   */
  FileListResultRunnable(SFLPTPFSFileListActivity a, BaseResponse r, String f, SortOrder o, boolean ref, String flt)
  {
    activity = a;
    result = r;
    if (f != null) folderPath = f;
    sortOrder = o;
    refresh = ref;
    filter = flt;
  }
  
  
  @Override
  public void run()
  {
    Resources res = activity.getResources();
    
    activity.dismissRequestDialog();
    activity.resetFetchState();

    // Codes are compared as ints, so result must be non-null before run starts.
    if (ResultCode.MRET_SUCCESS.getCode() == result.getResCode()) {
      activity.transferState = 0;
      // Clearing the per-base-path counter makes the next out-of-data failure show its first-time
      // message again.
      AppPrefs.getInstance().resetCounter(activity.getBasePath());

      if (result instanceof DirectoryListResponse)
      {
        DirectoryListResponse r = (DirectoryListResponse)result;
        activity.onFetchResult(r, sortOrder, refresh, filter);
        activity.refreshFileList();

        // The second count is files only, total entries minus directories: 12 entries with 5
        // directories show 5 folders and 7 files.
        activity.setSearchText(res.getString(R.string.folder_file_cnt,
              r.getTotalDirCnt(), r.getTotalCnt() - r.getTotalDirCnt()
              ));

        // The space suffix is added only when a positive total size was reported.
        if (r.getTotalBytes() > 0) {
          String ss = " (" +
            res.getString(R.string.total_free_space,
                MediaUtils.formatFileSize(r.getTotalBytes()),
                MediaUtils.formatFileSize(r.getFreeBytes()))
            + ")";
          activity.appendSearchText(ss);
        }
      }
    }
    else if (ResultCode.MRET_ERR_CANCELED.getCode() == result.getResCode())
    {
      IoUtils.reportMessage(
          ">>>> fail to fetch file list : " + result.getResCode() + ", " + result.getResult()
      );
      
      // The first cancel raises transferState to 1 and reloads only if no folder was requested.
      // The second reaches 2, drops the cached device info and always reloads.
      activity.transferState += 1;
      
      boolean is_reload = false;
      if (activity.transferState >= 2) {
        DeviceInfoCache.getInstance().invalidate(activity.userId);
        is_reload = true;
      }
      else {
        if (folderPath == null || folderPath.trim().isEmpty()) {
          is_reload = true;
        }
      }
      
      Toast.makeText(
          activity, res.getString(R.string.fetchfilelist_cancel_msg), Toast.LENGTH_LONG).show();

      if (is_reload) {
        activity.startRequest(true);
      }
    }
    else if (ResultCode.MRET_ERR_OUTOFDATA.getCode() == result.getResCode()) 
    {
      IoUtils.reportMessage(
          ">>>> fail to fetch file list : " + result.getResCode() + ", " + result.getResult()
      );

      int conn_cnt = AppPrefs.getInstance().getCounter(activity.getBasePath());
      
      // A counter below 1 marks the first out-of-data failure since the last success. That failure
      // is counted and gets the connect message; later ones get the no-data message.
      if (1 > conn_cnt) {
        AppPrefs.getInstance().incrementCounter(activity.getBasePath());
        activity.showAlert(
            res.getString(R.string.status_fail),
            res.getString(R.string.connect_fail_without_data_for_relaysvr_msg),
            2, true);
      }
      else {
        activity.showAlert(
            res.getString(R.string.status_fail),
            res.getString(R.string.nodata_for_relaysvr_msg),
            2, true);
      }
    }
    else {  
      IoUtils.reportMessage(
          ">>>> fail to fetch file list : " + result.getResCode() + ", " + result.getResult()
      );

      FileQuery cur_query = activity.getCurrentQuery();
      // With no current query, the failure counts as hitting the current folder. Otherwise it does
      // only when the query path, with null read as "", equals folderPath exactly.
      boolean is_current = true;
      if (cur_query != null) {
        is_current = TextUtil.nonNullOrDefault(
            cur_query.getPath(),
            "",
            false
            ).equals(folderPath);
      }
      
      boolean is_reset = false;
      if (folderPath == null || folderPath.trim().isEmpty()) {
        is_reset = true;
      }

      if (ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == result.getResCode()) {
        activity.showAlert(
            res.getString(R.string.status_fail),
            res.getString(R.string.device_notconnected_msg),  3, true);
      }
      else if (ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == result.getResCode()) {
        activity.showAlert(
          res.getString(R.string.status_fail),
          res.getString(R.string.zenvalin_file_server_disabled_msg), 3, true);
      }
      else if (ResultCode.MRET_ERR_PERMISSION.getCode() == result.getResCode()) {
        // The alert kind is 2 when the failed path is the root or the current folder, else 1.
        // History is cleared only for the current folder. The mobile variant below follows the
        // same rule.
        activity.showAlert(
            res.getString(R.string.status_fail),
            res.getString(R.string.fail_nopermission_msg),
            (is_reset || is_current) ? 2 : 1, true);
        if (is_current) activity.clearHistory();
      }
      else if (ResultCode.MRET_ERR_PERMISSION_FOR_MOBILE.getCode() == result.getResCode()) {
        activity.showAlert(
            res.getString(R.string.status_fail),
            res.getString(R.string.fail_nopermission_for_mobile_msg),
            (is_reset || is_current) ? 2 : 1, true);
        if (is_current) activity.clearHistory();
      }
      else if (ResultCode.MRET_ERR_NO_EXIST.getCode() == result.getResCode()) {
        // A missing folder always clears history before the alert.
        activity.clearHistory();

        activity.showAlert(
          res.getString(R.string.status_fail),
          res.getString(R.string.foldernotexist_msg),
          2, true);
      }
      else {
        // Other codes share the cancel counter. A first failure on "docs" passes 0; a second
        // consecutive failure invalidates the device info and passes 2.
        activity.transferState += 1;

        if (activity.transferState >= 2) {
          DeviceInfoCache.getInstance().invalidate(activity.userId);
          is_reset = true;
        }

        activity.showAlert(
          res.getString(R.string.status_fail),
          res.getString(R.string.fetchptpfilelist_fail_msg_f, result.getResCode()),
          (is_reset) ? 2 : 0, true);
      }
    }
  }
  
  
}
