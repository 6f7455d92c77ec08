/*
 * Click handler for the action buttons of one sub-task row on the sub-job history screen; bind
 * attaches it to that row's six buttons, sub-task id, command type and title. onClick acts on
 * whichever button was pressed. Retry reloads the sub-task and then reopens
 * SFLNearDevSendActivity, offers a retry dialog for GET, CP, MV and PUT, or resets and restarts a
 * send-file worker. Continue resumes an error-pending sub-task, save starts a listing through the
 * refresh controller, and view opens the local file. Open either starts a background load or sets
 * the sub-task flag. A busy flag, cleared in finally, drops clicks while one is handled.
 */
package net.zenvalin.android.client.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.view.View;

import java.io.File;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.ZenvaLinApplication;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.android.clnt.transfer.SendFileWork;
import net.zenvalin.android.clnt.transfer.AbstractTransferTask;
import net.zenvalin.android.clnt.transfer.ResumeJobTask;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.MsgType;
import net.zenvalin.store.WaitSendInfo;

class SubJobActionClickListener implements View.OnClickListener {
  final SFLSubJobHistoryActivity activity;
  /**
   * Set for the length of onClick; bind also clears it.
   */
  boolean busy;
  View retryButton;
  View continueButton;
  View saveButton;
  View viewButton;
  View cancelButton;
  View openButton;
  /**
   * Zero or less means no row is bound, and every click is then ignored.
   */
  int subTaskId;
  CommandType type;
  /**
   * Put in front of the retry dialog's message when it is not empty; bind fills it from the row
   * name through nonNullOrDefault.
   */
  String title;

  @Override
  public void onClick(View view) {
    AbstractTransferTask tmpWorker;
    WaitSendInfo msg;
    MessageInfo msg1, msg2, retMsg;
    ResultCode ret, ret2;
    TransferCommand tcmd;
    Resources res;
    Intent intent;
    String token, dstName, filePath;
    File targetFile;
    tmpWorker = null;
    retMsg = null;
    // msg starts as the activity's task session: save and view read its file name and token, while
    // open replaces it with a newly loaded record.
    msg = activity.taskSession;
    tcmd = new TransferCommand();
    if (busy) {
      return;
    }
    busy = true;
    try {
      if (subTaskId <= 0) {
        return;
      } else if (view == retryButton) {
        // When the task manager reports this task and sub-task as a pending pair, retry does
        // nothing and shows no dialog.
        if (!(activity.taskManager.isPendingPair(activity.taskId, subTaskId))) {
          retMsg = activity.taskManager.newInfo();
          ret2 = activity.taskManager.loadInfo(activity.taskId, subTaskId, retMsg);
          if (ResultCode.MRET_SUCCESS == ret2) {
            // DEVSEND retries by opening SFLNearDevSendActivity with TASKID and SUBTASKID extras
            // and finishing this screen; if that activity cannot be found, the click simply ends.
            if (CommandType.DEVSEND == type) {
              intent = new Intent(activity, SFLNearDevSendActivity.class);
              intent.putExtra("TASKID", (int) activity.taskId);
              intent.putExtra("SUBTASKID", subTaskId);
              intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
              try {
                activity.startActivity(intent);
                activity.finish();
                return;
              } catch (ActivityNotFoundException ne) {
                return;
              }
            } else if ((CommandType.GET == type) || (CommandType.CP == type)
                || (CommandType.MV == type) || (CommandType.PUT == type)) {
              // The user chooses between RetryTransferResetClickListener and
              // RetryTransferClickListener; with title Job and path /a/b, the message reads Job>
              // followed by a tab and /a/b.
              new android.app.AlertDialog.Builder(activity).setTitle(R.string.notify)
                  .setMessage(
                      new StringBuilder((!title.isEmpty() ? (title + ">\t") : "")).append(retMsg.getPath()).toString())
                  .setCancelable(false)
                  .setPositiveButton(R.string.retrynew,
                      new RetryTransferResetClickListener(activity, type, activity.taskId, retMsg))
                  .setNeutralButton(R.string.retrycontinue,
                      new RetryTransferClickListener(activity, type, activity.taskId, retMsg))
                  .setNegativeButton(R.string.cancel, null).show();
              return;
            } else if (CommandType.SENDFILE == type) {
              // SENDFILE builds a worker only when the stored message type is SendFileMsg; any
              // other type falls through to the failure dialog.
              if (MsgType.SendFileMsg == retMsg.getMsgType()) {
                tmpWorker = new SendFileWork(activity.getApp(), activity.taskId, subTaskId);
              }
            }
            if (null != tmpWorker) {
              // The sub-task is reset to pending and not ready, with the second packed value set
              // to zero, and the worker starts only after that state is saved; a failed save falls
              // through to the failure dialog.
              retMsg.setSecondPacked(0L);
              retMsg.setReady(false);
              retMsg.setStatus(ResultCode.MRET_PENDING);
              if (ResultCode.MRET_SUCCESS == activity.taskManager.saveInfo(activity.taskId, retMsg,
                  false)) {
                if (activity.historyAdapter != null) {
                  activity.historyAdapter.notifyDataSetChanged();
                }
                tmpWorker.start();
                return;
              }
            }
          }
          // Reached when the sub-task cannot be loaded, the type has no retry path, or the reset
          // could not be saved.
          new android.app.AlertDialog.Builder(activity).setTitle(R.string.notify)
              .setMessage(
                  Html.fromHtml(activity.getResources().getString(R.string.retry_fail_msg)))
              .setPositiveButton(R.string.ok, null).show();
        }
        return;
      } else if (view == continueButton) {
        msg1 = activity.taskManager.newInfo();
        ret2 = activity.taskManager.loadInfo(activity.taskId, subTaskId, msg1);
        if (ResultCode.MRET_SUCCESS == ret2) {
          // Only a sub-task in MRET_ERR_PENDING can be continued; it is marked pending and active
          // and saved before ResumeJobTask starts, and any other status or a failed save ends with
          // no message.
          if (ResultCode.MRET_ERR_PENDING == msg1.getStatus()) {
            tmpWorker = new ResumeJobTask(activity.getApp(), activity.taskId, subTaskId,
                activity.taskManager);
            msg1.setStatus(ResultCode.MRET_PENDING);
            msg1.setActive(true);
            if (ResultCode.MRET_SUCCESS == activity.taskManager
                .saveInfo(activity.taskId, msg1, false)) {
              if (activity.historyAdapter != null) {
                activity.historyAdapter.notifyDataSetChanged();
              }
              tmpWorker.start();
              return;
            }
          }
        }
        return;
      } else if (view == saveButton) {
        // The session's file name is parsed as a command; its target path becomes the local folder
        // and its target becomes the destination name for the listing.
        tcmd.parseLine(msg.getFileName());
        filePath = TextUtil.toNativeSeparators(tcmd.getTargetPathName());
        dstName = tcmd.getTarget();
        // The token is looked up in the AppPrefs cache under the session token, which is also
        // passed as the default; an empty token or a missing destination switches to the default
        // group name.
        token = TextUtil.nonNullOrDefault(AppPrefs.getInstance().getCacheValue(msg.getToken()),
            msg.getToken(), false);
        if ((token.isEmpty()) || (null == dstName) || (dstName.isEmpty())) {
          activity.getApp();
          token = ZenvaLinApplication.getDefaultGroupName();
        }
        // When startListing accepts the request, a processing dialog is shown, and
        // TaskCompleteRunnable later closes it and finishes the activity on success.
        if (activity.refreshController.startListing(dstName, msg.getToken(), token, filePath,
            new TaskCompleteRunnable(this))) {
          res = activity.getResources();
          activity.setRequestMessage(res.getString(R.string.processing));
          activity.showRequestDialog(0L);
        }
        return;
      } else if (view == viewButton) {
        msg2 = activity.taskManager.newInfo();
        ret2 = activity.taskManager.loadInfo(activity.taskId, subTaskId, msg2);
        if (ResultCode.MRET_SUCCESS == ret2) {
          tcmd.parseLine(msg.getFileName());
          // View goes on only when the parsed command's target is empty; otherwise it returns
          // without any dialog.
          if (!tcmd.getTarget().isEmpty()) {
            return;
          }
          // The local file is the target path, a separator and the sub-task's name; for example,
          // folder /sdcard/dl and name a.txt give /sdcard/dl/a.txt where the separator is '/'.
          filePath = new StringBuilder(TextUtil.toNativeSeparators(tcmd.getTargetPathName())).append(
              File.separator).append(msg2.getName()).toString();
          targetFile = new File(filePath);
          if ((targetFile.exists()) && (targetFile.isFile())) {
            FileUtils.openFileWith(targetFile, activity, filePath);
            return;
          }
        }
        // Reached when the sub-task cannot be loaded, or when the file is missing or is not a
        // regular file.
        new android.app.AlertDialog.Builder(activity).setTitle(R.string.notify)
            .setMessage(
                Html.fromHtml(activity.getResources().getString(R.string.viewfile_fail_msg)))
            .setPositiveButton(R.string.ok, null).show();
        return;
      } else if (view == cancelButton) {
        // The cancel button has no action here.
      } else if (view == openButton) {
        msg = activity.taskManager.newRecord();
        ret = activity.taskManager.loadRecord(activity.taskId, msg);
        if (ResultCode.MRET_SUCCESS == ret) {
          tcmd.parseLine(msg.getFileName());
          // Only a SENDFILE command whose record type is SendFileTransfer starts a background
          // load, passing the sub-task code and whether it is not yet ready; if the sub-task fails
          // to load, nothing further happens.
          if (((CommandType.SENDFILE == tcmd.getType()) && (MsgType.SendFileTransfer == msg
              .getMessageType()))) {
            msg2 = activity.taskManager.newInfo();
            ret2 = activity.taskManager.loadInfo(activity.taskId, subTaskId, msg2);
            if (ResultCode.MRET_SUCCESS == ret2) {
              activity.startBackgroundLoad(activity.taskId, msg, subTaskId,
                  msg2.getCode(), ((msg2.isReady() ? false : true)));
            }
            return;
          }
        }
        // Otherwise, including when the task cannot be read, the sub-task's cancel flag is set and
        // the list redrawn.
        if (ResultCode.MRET_SUCCESS == activity.taskManager.setLongFlag(activity.taskId, subTaskId, true, true)) {
          if (activity.historyAdapter != null) {
            activity.historyAdapter.notifyDataSetChanged();
          }
        }
      }
    } finally {
      // finally clears busy on every return and exception path above, so the handler never stays
      // locked.
      busy = false;
    }
  }

  SubJobActionClickListener(SFLSubJobHistoryActivity parent) {
    busy = false;
    retryButton = null;
    continueButton = null;
    saveButton = null;
    viewButton = null;
    cancelButton = null;
    openButton = null;
    subTaskId = 0;
    type = CommandType.NONE;
    title = "";
    activity = parent;
    return;
  }


  /**
   * Points a recycled handler at another row and clears busy as well.
   */
  public void bind(View retry, View cont, View save, View view, View cancel, View open,
                int subTask, CommandType ctype, String name) {
    retryButton = retry;
    continueButton = cont;
    saveButton = save;
    viewButton = view;
    cancelButton = cancel;
    openButton = open;
    subTaskId = subTask;
    type = ctype;
    title = TextUtil.nonNullOrDefault(name, "", true);
    busy = false;
    return;
  }
}
