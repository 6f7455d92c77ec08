/*
 * Handles clicks on the action buttons of one job history row. bindButtons stores the row's seven
 * button views and its task id, and onClick matches the clicked view against them by identity.
 * Most branches load the task's WaitSendInfo record through the activity's taskManager and parse
 * its stored command line into a TransferCommand. Depending on the button, the click then starts a
 * transfer task, opens another screen, or shows a failure dialog. bindButtons must run before
 * clicks are handled, because with taskId still 0 onClick returns at once.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.view.View;

import java.io.File;

import app.archive.ArchiveUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.ZenvaLinApplication;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.android.clnt.transfer.ExtractTaskAction;
import net.zenvalin.android.clnt.transfer.SendFileWork;
import net.zenvalin.android.clnt.transfer.AbstractTransferTask;
import net.zenvalin.android.clnt.transfer.ResumeJobTask;
import net.zenvalin.android.clnt.transfer.FolderTransferTask;
import net.zenvalin.android.clnt.transfer.TransformTask;
import net.zenvalin.store.MsgType;
import net.zenvalin.store.WaitSendInfo;

class JobRowClickListener implements View.OnClickListener {
    final SFLJobHistoryActivity activity;
    /**
     * Set while a click is handled, so a click that arrives while it is true is ignored; each
     * button branch clears it before returning, and bindButtons resets it.
     */
    boolean busy;
    View retryButton;
    View resumeButton;
    View gotoButton;
    View viewButton;
    View subJobButton;
    View transferButton;
    View deleteButton;
    /**
     * Record id of the row's job, cast to short for every taskManager and task call; a zero or
     * negative value means no job is bound.
     */
    int taskId;

    JobRowClickListener(SFLJobHistoryActivity jobHistoryActivity) {
        activity = jobHistoryActivity;
        busy = false;
        retryButton = null;
        resumeButton = null;
        gotoButton = null;
        viewButton = null;
        subJobButton = null;
        transferButton = null;
        deleteButton = null;
        taskId = 0;
    }

    /**
     * Clears busy as well, so a flag left over from an earlier binding cannot block clicks on the
     * newly bound row.
     */
    public void bindButtons(View retryButton, View resumeButton, View gotoButton, View viewButton, View subJobButton, View transferButton, View deleteButton, int taskId) {
        this.retryButton = retryButton;
        this.resumeButton = resumeButton;
        this.gotoButton = gotoButton;
        this.viewButton = viewButton;
        this.subJobButton = subJobButton;
        this.transferButton = transferButton;
        this.deleteButton = deleteButton;
        this.taskId = taskId;
        busy = false;
    }

    @Override
    public void onClick(View view) {
        // Set from isDirOrMultiOrList in the retry and goto branches: it separates single-file
        // jobs from folder, multi or list jobs, and on retry it decides whether the stored offset
        // is reset.
        boolean extractNeeded = false;

        if (!busy) {
            busy = true;
            AbstractTransferTask workTask = null;
            TransferCommand command = new TransferCommand();
            WaitSendInfo waitSend;
            Resources res;

            // With no bound job the click is dropped without loading anything.
            if (taskId <= 0) {
                busy = false;
                return;
            } else if (view == retryButton) {
                // Retry: load the record, parse its command line and pick a route by command type.
                waitSend = activity.taskManager.newRecord();
                if (ResultCode.MRET_SUCCESS == activity.taskManager.loadRecord((short) taskId, waitSend)) {
                    command.parseLine(waitSend.getFileName());
                    extractNeeded = command.isDirOrMultiOrList();
                    // Device sends are retried by their own screen, which receives the task id;
                    // this screen finishes once that one starts, and if no activity can handle the
                    // intent the exception is ignored.
                    if (CommandType.DEVSEND == command.getType()) {
                        Intent intent = new Intent(activity, SFLNearDevSendActivity.class);
                        intent.putExtra("TASKID", taskId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        try {
                            activity.startActivity(intent);
                            activity.finish();
                        } catch (ActivityNotFoundException e) {
                            // no activity to handle the device send retry
                        }
                        busy = false;
                        return;
                    } else if (!extractNeeded && (CommandType.GET == command.getType() || (CommandType.PUT
                        == command.getType())
                        || (CommandType.CP == command.getType())
                        || (CommandType.MV == command.getType()))) {
                        // For a single-file GET, PUT, CP or MV, a nonzero priority lets the user
                        // choose between retrying anew (ResumeTransferListener) and continuing
                        // (RetryTransferListener). The message is the file path, a colon and then
                        // the path name, so "srv" and "/a/b.txt" give "srv:/a/b.txt", and an empty
                        // file path gives "/a/b.txt" alone. With priority 0, the retry-anew
                        // listener runs directly.
                        if (0 != waitSend.getPriority()) {
                            new AlertDialog.Builder(activity)
                                .setTitle(R.string.notify)
                                .setMessage(((waitSend.getFilePath().isEmpty() ?
                                    "" : waitSend.getFilePath() + ":") + command.getPathName()))
                                .setCancelable(false)
                                .setPositiveButton(R.string.retrynew,
                                    new ResumeTransferListener(activity, waitSend))
                                .setNeutralButton(R.string.retrycontinue,
                                    new RetryTransferListener(activity, waitSend))
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                        } else {
                            (new ResumeTransferListener(activity, waitSend)).onClick(null, 0);
                        }
                        // These routes leave the work to the dialog listeners, so the generic
                        // failure dialog below is not shown.
                        busy = false;
                        return;
                    } else if (command.isDirOrMulti()
                        && CommandType.GET == command.getType()) {
                        // Folder or multi-file jobs for GET, CP, MV and PUT each get a
                        // FolderTransferTask for the same task id.
                        workTask = new FolderTransferTask(activity.getApp(), (short) taskId);
                    } else if (command.isDirOrMulti() && (CommandType.CP == command.getType()
                        || CommandType.MV == command.getType())) {
                        if (null != ArchiveUtils.resolveArchiveFile(command.getPathName())
                            || !command.getPathName().isEmpty() || !command.getTarget().isEmpty()) {
                            workTask = new FolderTransferTask(activity.getApp(), (short) taskId);
                        } else {
                            workTask = new FolderTransferTask(activity.getApp(), (short) taskId);
                        }
                    } else if (command.isDirOrMulti()
                        && CommandType.PUT == command.getType()) {
                        workTask = new FolderTransferTask(activity.getApp(), (short) taskId);
                    } else if (!command.isMultiList()) {
                        // Not a multi list: only streaming MKFILE jobs and SENDFILE jobs whose
                        // record has the SendFileMsg type get a task. Any other command leaves
                        // workTask null and ends at the failure dialog.
                        if (CommandType.MKFILE == command.getType()
                            && command.getStreamingTag().startsWith("streaming")) {
                            workTask = new TransformTask(activity.getApp(), (short) taskId);
                        } else if (CommandType.SENDFILE == command.getType()
                            && MsgType.SendFileMsg == waitSend.getMessageType()) {
                            workTask = new SendFileWork(activity.getApp(), (short) taskId, false);
                        }
                    } else {
                        // The remaining case is a multi list, which is handled by
                        // ExtractTaskAction.
                        workTask = new ExtractTaskAction(activity.getApp(), (short) taskId);
                    }
                    // The record is loaded into waitSend again before it is edited. A non-extract
                    // retry restarts from offset 0, an extract keeps its stored offset, and in
                    // both cases the job is marked unpaused and pending.
                    if (null != workTask && ResultCode.MRET_SUCCESS
                        == activity.taskManager.loadRecord((short) taskId, waitSend)) {
                        if (!extractNeeded) {
                            waitSend.setOffset(0L);
                        }
                        waitSend.setPaused(false);
                        waitSend.setLastResult(ResultCode.MRET_PENDING);
                        // The task starts only after the pending state has been saved and the list
                        // refreshed; if saving fails, nothing starts and the failure dialog
                        // follows.
                        if (ResultCode.MRET_SUCCESS == activity.taskManager.saveRecord(waitSend)) {
                            activity.historyAdapter.notifyDataSetChanged();
                            workTask.start();
                            busy = false;
                            return;
                        }
                    }
                }
                // Reached when the record cannot be loaded, no task applies to the command, or the
                // reload or the save fails.
                new AlertDialog.Builder(activity)
                    .setTitle(R.string.notify)
                    .setMessage(Html.fromHtml(activity.getResources()
                        .getString(R.string.retry_fail_msg)))
                    .setPositiveButton(R.string.ok, null)
                    .show();
                busy = false;
                return;
            } else if (view == resumeButton) {
                // Resume applies only to a record whose last result is MRET_ERR_PENDING. Other
                // records, and load or save failures, return without any dialog.
                waitSend = activity.taskManager.newRecord();
                if (ResultCode.MRET_SUCCESS == activity.taskManager.loadRecord((short) taskId, waitSend)) {
                    if (ResultCode.MRET_ERR_PENDING != waitSend.getLastResult()) {
                        busy = false;
                        return;
                    }
                    // The task is created before the save but started only if the pending state is
                    // saved.
                    workTask = new ResumeJobTask(activity.getApp(), (short) taskId, 0, activity.taskManager);
                    waitSend.setLastResult(ResultCode.MRET_PENDING);
                    if (ResultCode.MRET_SUCCESS == activity.taskManager.saveRecord(waitSend)) {
                        activity.historyAdapter.notifyDataSetChanged();
                        workTask.start();
                        busy = false;
                        return;
                    }
                }
                busy = false;
                return;
            } else if (view == gotoButton) {
                // Goto: derive a key, a file id and a local folder from the command, then ask
                // taskNotifier to start a listing there, passing a GotoFailRunnable built on this
                // listener.
                waitSend = activity.taskManager.newRecord();
                if (ResultCode.MRET_SUCCESS == activity.taskManager.loadRecord((short) taskId, waitSend)) {
                    command.parseLine(waitSend.getFileName());
                    extractNeeded = command.isDirOrMultiOrList();

                    String fileHash = "";
                    String fileId = "";
                    String localPath = "";
                    // MKFILE uses the record hash, the path name as file id, and the parent folder
                    // of that path.
                    if (CommandType.MKFILE == command.getType()) {
                        fileHash = waitSend.getHash();
                        fileId = command.getPathName();
                        localPath = TextUtil.parentPath(
                            TextUtil.toNativeSeparators(command.getPathName()));
                    } else if (CommandType.DEVRECV == command.getType()) {
                        if (command.isDirOrMultiOrList()) {
                            localPath = TextUtil.toNativeSeparators(command.getTargetPathName());
                        } else {
                            localPath = TextUtil.parentPath(
                                TextUtil.toNativeSeparators(command.getTargetPathName()));
                        }
                    } else {
                        // Other commands use the record token and the target, and take the target
                        // path, or its parent folder for a single file.
                        fileHash = waitSend.getToken();
                        fileId = command.getTarget();
                        localPath = TextUtil.toNativeSeparators(command.getTargetPathName());
                        if (!extractNeeded) {
                            localPath = TextUtil.parentPath(localPath);
                        }
                    }
                    // The server name is chosen between the value cached for the key and the key
                    // itself. An empty name or file id falls back to the default group name, so
                    // DEVRECV, whose file id stays empty, always ends with the default group.
                    String fileName = AppPrefs.getInstance().getCacheValue(fileHash);
                    String serverName = TextUtil.nonNullOrDefault(fileName, fileHash, false);
                    if (serverName.isEmpty() || null == fileId || fileId.isEmpty()) {
                        activity.getApp();
                        serverName = ZenvaLinApplication.getDefaultGroupName();
                    }
                    // The processing dialog is shown with timeout 0 only if the listing was
                    // started; in either case the click ends here without the failure dialog.
                    if (activity.taskNotifier.startListing(fileId, fileHash, serverName, localPath,
                        new GotoFailRunnable(this))) {
                        res = activity.getResources();
                        activity.setRequestMessage(res.getString(R.string.processing));
                        activity.showRequestDialog(0L);
                    }
                    busy = false;
                    return;
                }
                new AlertDialog.Builder(activity)
                    .setTitle(R.string.notify)
                    .setMessage(Html.fromHtml(activity.getResources()
                        .getString(R.string.goto_fail_msg)))
                    .setPositiveButton(R.string.ok, null)
                    .show();
                busy = false;
                return;
            } else if (view == viewButton) {
                // View opens a local single file. Inside the do-while(false), break sends folder,
                // multi or list jobs to the failure dialog, and a job with a nonempty target
                // returns silently.
                waitSend = activity.taskManager.newRecord();
                if (ResultCode.MRET_SUCCESS == activity.taskManager.loadRecord((short) taskId, waitSend)) {
                    command.parseLine(waitSend.getFileName());
                    do {
                        if (command.isDirOrMultiOrList()) {
                            break;
                        }
                        if (!command.getTarget().isEmpty()) {
                            busy = false;
                            return;
                        }
                        String fileName = TextUtil.toNativeSeparators(command.getTargetPathName());
                        File file = new File(fileName);
                        // Only an existing regular file is opened; a missing path or a directory
                        // falls through to the failure dialog.
                        if (file.exists() && file.isFile()) {
                            FileUtils.openFileWith(file, activity, fileName);
                            busy = false;
                            return;
                        }
                    } while (false);
                }
                new AlertDialog.Builder(activity)
                    .setTitle(R.string.notify)
                    .setMessage(Html.fromHtml(activity.getResources()
                        .getString(R.string.viewfile_fail_msg)))
                    .setPositiveButton(R.string.ok, null)
                    .show();
                busy = false;
                return;
            } else if (view == subJobButton) {
                // Opens the sub-job history for this task; the id travels as a boxed Short and the
                // activity's task type goes under FILETASKTYPE.
                Intent subJobIntent = new Intent(activity, SFLSubJobHistoryActivity.class);
                subJobIntent.putExtra("TASKID", new Short((short) taskId));
                subJobIntent.putExtra("FILETASKTYPE", activity.taskType);
                activity.startActivity(subJobIntent);
                busy = false;
                return;
            } else if (view == transferButton) {
                waitSend = activity.taskManager.newRecord();
                // A SENDFILE job whose record has the SendFileTransfer type is restarted through
                // the activity, which gets the negated paused flag. Any other job, or a failed
                // load, has its entry marked by markShortEntry, and the list refreshes only if
                // that succeeds.
                if (ResultCode.MRET_SUCCESS == activity.taskManager.loadRecord((short) taskId, waitSend)) {
                    command.parseLine(waitSend.getFileName());
                    if ((CommandType.SENDFILE == command.getType())
                        && (MsgType.SendFileTransfer == waitSend.getMessageType())) {
                        activity.startTaskWithInfo((short) taskId, waitSend, !waitSend.isPaused());
                        busy = false;
                        return;
                    }
                }
                if (ResultCode.MRET_SUCCESS == activity.taskManager.markShortEntry((short) taskId)) {
                    activity.historyAdapter.notifyDataSetChanged();
                }
                busy = false;
                return;
            } else if (view == this.deleteButton) {
                // The delete button passes the task id to the activity's startTaskByType.
                activity.startTaskByType((short) taskId);
                busy = false;
                return;
            }
        }
    }
}
