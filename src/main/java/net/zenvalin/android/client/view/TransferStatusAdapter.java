/*
 * Renders one list row per transfer task that DownloadManager holds in its queue. Each call to
 * getView loads the task's record into the shared transferSession and parses the record's file
 * name into transferRequest. It then fills the source, target, progress-summary, result and status
 * texts, and shows or hides the action buttons by command type and result code. The
 * transferSession, transferRequest, deviceInfo and progressTracker objects are shared by every
 * row, so each value must be read after that row's loadRecord and before the next row overwrites
 * them. Pending rows also ask the activity for another refresh, which keeps their progress bars
 * moving.
 */
package net.zenvalin.android.client.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Hashtable;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.ProgressTracker;
import net.zenvalin.android.client.common.TaskState;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.MsgType;
import net.zenvalin.store.WaitSendInfo;

/**
 * List adapter whose rows are addressed only by position; each position is resolved through
 * DownloadManager.getEntry inside getView.
 */
class TransferStatusAdapter extends BaseAdapter {
  /**
   * The inflater comes from the activity's system service, so the adapter needs a live activity
   * before any row is drawn.
   */
  TransferStatusAdapter(SFLBaseExplorerActivity ctx) {
    this.activity = ctx;
    inflater  = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  final SFLBaseExplorerActivity activity;
  LayoutInflater inflater = null;
  ProgressTracker progressTracker = new ProgressTracker();
  /**
   * One record object is reused for every row; loadRecord overwrites it each time getView runs.
   */
  WaitSendInfo transferSession = DownloadManager.getInstance().newRecord();
  /**
   * Created lazily the first time a row needs page data, then reused across rows and calls.
   */
  private MessageInfo deviceInfo = null;
  /**
   * Reparsed from the loaded record's file name on every getView, so its state always belongs to
   * the row currently being drawn.
   */
  TransferCommand transferRequest = new TransferCommand();

  /**
   * Keyed by the record's file id, holding the last page count seen while a task was pending; a
   * change against a stored value is reported through DownloadManager.updatePageInfo.
   */
  Hashtable lastRecipientCounts = new Hashtable();
  /**
   * Keyed by task index with String values; a hit spares reading page 0 of the record to find a
   * device path or recipient name.
   */
  Hashtable recipientNames      = new Hashtable();

  @Override
  public int getCount() {
    return DownloadManager.getInstance().queueSize();
  }

  /**
   * Returns null because rows are not backed by item objects; getView reads the queue directly.
   */
  @Override
  public Object getItem(int i) {
    return null;
  }

  @Override
  public long getItemId(int i) {
    return 0;
  }

  @Override
  public View getView(int position, View reuse, ViewGroup parent) {
    TaskActionClickListener listener  = null;
    // New cells are inflated unattached; recycled cells carry their click listener in the view
    // tag.
    if (reuse == null) {
      reuse = inflater.inflate(R.layout.sflfileliststatuslistcell, parent, false);
    } else {
      listener = (TaskActionClickListener) reuse.getTag();
    }
    // Also covers a recycled cell whose tag was never set.
    if (listener == null) {
      listener = new TaskActionClickListener(activity);
      reuse.setTag(listener);
    }

    TaskState taskState = DownloadManager.getInstance().getEntry(position);

    View retryButton   = reuse.findViewById(R.id.sflfileliststatuslist_retrybtn);
    View refreshButton = reuse.findViewById(R.id.sflfileliststatuslist_refreshbtn);
    View gotoButton    = reuse.findViewById(R.id.sflfileliststatuslist_gotobtn);
    View viewButton    = reuse.findViewById(R.id.sflfileliststatuslist_viewbtn);
    View detailsButton = reuse.findViewById(R.id.sflfileliststatuslist_detailsbtn);
    View cancelButton  = reuse.findViewById(R.id.sflfileliststatuslist_taskcancelbtn);
    View removeButton  = reuse.findViewById(R.id.sflfileliststatuslist_taskremovebtn);

    // All seven buttons share one listener, which learns its views and task index later through
    // setActionViews.
    retryButton  .setOnClickListener(listener);
    refreshButton.setOnClickListener(listener);
    gotoButton   .setOnClickListener(listener);
    viewButton   .setOnClickListener(listener);
    detailsButton.setOnClickListener(listener);
    cancelButton .setOnClickListener(listener);
    removeButton .setOnClickListener(listener);


    // no loadable task at this position: clear the cell
    if ( taskState == null || taskState.index <= 0 ||
         ResultCode.MRET_SUCCESS != DownloadManager.getInstance().loadRecord((short) taskState.index, transferSession)  ) {
      // No valid task here, so the listener gets index 0 and the action buttons are hidden.
      cancelButton.setVisibility(View.INVISIBLE);
      removeButton.setVisibility(View.INVISIBLE);
      retryButton.setVisibility(View.GONE);
      refreshButton.setVisibility(View.GONE);
      gotoButton.setVisibility(View.GONE);
      viewButton.setVisibility(View.GONE);
      detailsButton.setVisibility(View.GONE);
      listener.setActionViews(retryButton, refreshButton, gotoButton, viewButton, detailsButton, cancelButton, removeButton, 0);
      ((TextView) reuse.findViewById(R.id.sflfileliststatuslist_tasksrcpath)).setText("");
      ((TextView) reuse.findViewById(R.id.sflfileliststatuslist_taskdstpath)).setText("");
      ((TextView) reuse.findViewById(R.id.sflfileliststatuslist_taskdonedesc)).setText("");
      ((TextView) reuse.findViewById(R.id.sflfileliststatuslist_subtasktextview)).setVisibility(View.GONE);
      ((TextView) reuse.findViewById(R.id.sflfileliststatuslist_taskresultdesc)).setVisibility(View.GONE);
      ((TextView) reuse.findViewById(R.id.sflfileliststatuslist_taskstatusdesc)).setText("");
      ((ProgressBar) reuse.findViewById(R.id.sflfileliststatuslist_taskprogressbar)).setVisibility(View.GONE);
      ((ProgressBar) reuse.findViewById(R.id.sflfileliststatuslist_subtaskprogressbar)).setVisibility(View.GONE);
      return reuse;
    }
    TextView        tView          = null;
    TextView        statusTView    = null;
    ProgressBar     pbar           = (ProgressBar) reuse.findViewById(R.id.sflfileliststatuslist_taskprogressbar);
    TextView        subTaskTView   = (TextView) reuse.findViewById(R.id.sflfileliststatuslist_subtasktextview);
    ProgressBar     subPbar        = (ProgressBar) reuse.findViewById(R.id.sflfileliststatuslist_subtaskprogressbar);

    int         resID          = 0;

    //// > 변수정의
    final StringBuffer sourcePathSB     = new StringBuffer();
    final StringBuffer dstPathSB        = new StringBuffer();

    // The record's file name holds a command line; parseLine fills transferRequest, and its type
    // then drives almost every branch below.
    transferRequest.parseLine(transferSession.getFileName().trim());
    CommandType cType = transferRequest.getType();

    final Resources myRes    = activity.getResources();
    // A task counts as pending if either the manager's pending set holds its index or its stored
    // result is MRET_PENDING.
    boolean      isPending = DownloadManager.getInstance().isPendingId(taskState.index);
    //// < 변수정의

    // 1.Source Path
    //  1.1. Url 과 Path 합성
    sourcePathSB.append(transferSession.getFilePath());
    // The ">\t" separator is added only when a file path exists; for example, path "host" with
    // remote "/a" gives "host>\t/a".
    if ( ! transferSession.getFilePath().isEmpty() )  sourcePathSB.append(">\t");

    //  1.2. 원격Path
    if ( transferRequest.isMulti() || transferRequest.isMultiList() ) {
      // For multi-file sends, the first file name is joined to the base path; without a first
      // name, the bare base path is shown.
      if ( CommandType.SENDFILE == cType ) {
        String firstFileName = transferRequest.getFirstFileName();
        if ( !firstFileName.isEmpty() ) {
          sourcePathSB.append(TextUtil.toNativeSeparators(
              TextUtil.joinPath(transferRequest.getPathName(), firstFileName)
          ));
        } else {
          sourcePathSB.append(TextUtil.toNativeSeparators(
              transferRequest.getPathName()
          ));
        }

      } else {
        // For other multi commands, the path comes from recipientNames or from page 0 of the
        // record, falling back to the request path name.
        if (deviceInfo == null) {
          deviceInfo = DownloadManager.getInstance().newInfo();
        }
        String devicePath = (String) recipientNames.get(taskState.index);
        if ( devicePath == null ) {
          // Every loadPages is paired with releasePages after one fetch, so page data never
          // outlives this lookup.
          transferSession.loadPages(0);
          boolean isValid = transferSession.fetchPageWith(deviceInfo, false, false, true);
          if (isValid)  devicePath = deviceInfo.getPath();
          transferSession.releasePages();
        }
        sourcePathSB.append(TextUtil.toNativeSeparators(TextUtil.nonNullOrDefault(devicePath, transferRequest.getPathName(), true)));
      }
    } else {
      sourcePathSB.append(TextUtil.toNativeSeparators(transferRequest.getPathName()));
    }

    // A label resource of 0 means there is no label; the row then falls back to the command's wire
    // name.
    resID  = activity.getOperationLabelRes(transferRequest);
    if (resID != 0 ) {
      tView = (TextView) reuse.findViewById(R.id.sflfileliststatuslist_taskoperation);
      tView.setText(myRes.getString(resID));

      if ( transferRequest.isDirOrMultiOrList()  ) {
        int count = 0;
        // For sends the count is the request's file count; otherwise the record's file-size field
        // holds the count. It is decremented so that the first item, already in the source path,
        // is not counted. A single item becomes 0 and shows the plain path.
        if ( CommandType.SENDFILE == cType)  count  = transferRequest.getFileCount();
        else                                 count = (int) transferSession.getFileSize();
        if (count > 0) count--;
        dstPathSB.append(myRes.getString(R.string.sourcepath));
        if ( (transferRequest.isMulti() || transferRequest.isMultiList()) &&
            ( count > 0 ) ) {
          dstPathSB.append(myRes.getString(R.string.multifile_msg_f, sourcePathSB.toString(), count));
        } else {
          dstPathSB.append(sourcePathSB.toString());
        }

      } else {
        // Single-item commands show the same label, followed by the source path after the
        // "sourcepath" text.
        tView.setText(myRes.getString(resID));
        dstPathSB.append(myRes.getString(R.string.sourcepath)).append(sourcePathSB.toString());
      }
    } else {
      // Unlabelled commands read as wire name, then ": ", then the source path.
      dstPathSB.append(cType.getWireName()).append(": ").append(sourcePathSB.toString());
    }
    // The text built in dstPathSB goes to the source-path view; the buffer is reused for every
    // text in the cell.
    tView = (TextView) reuse.findViewById(R.id.sflfileliststatuslist_tasksrcpath);
    tView.setText(dstPathSB.toString());

    //// > DESTINATION PATH 표시 (dstTextView) <
    //// > 전송경로 View
    tView       = (TextView) reuse.findViewById(R.id.sflfileliststatuslist_taskdstpath);
    resID = activity.getTargetLabelRes(transferRequest);
    // The buffer is cleared before each new text is built, or the previous text would be carried
    // over.
    dstPathSB.delete(0, dstPathSB.length());
    if (resID == 0) {
      tView.setVisibility(View.GONE);
    } else {
      if ( CommandType.SENDFILE == cType ) {
        tView.setVisibility(View.VISIBLE);
        dstPathSB.append(myRes.getString(resID));
        // For sends, the target shows the recipient name from the cache or the first line of page
        // 0.
        String devicePath = (String) recipientNames.get(taskState.index);
        if ( devicePath == null ) {
          if (deviceInfo == null) {
            deviceInfo    = DownloadManager.getInstance().newInfo();
          }
          transferSession.loadPages(0);
          boolean isValid = transferSession.fetchPageWith(deviceInfo, false, false, true);
          if (isValid)  devicePath = deviceInfo.getFirstLine();
          transferSession.releasePages();
        }

        if ( devicePath != null && ! devicePath.isEmpty() ) {
          // The record's last-send-time field is read as the recipient count. For example, 3 shows
          // the first recipient formatted with 2, while 1 or less shows the name alone.
          int  devId  = (int) transferSession.getLastSendTime();
          if ( devId > 1) {
            dstPathSB.append(myRes.getString(R.string.multirecipient_msg_f, devicePath.toString(), devId - 1 ));
          } else {
            dstPathSB.append(devicePath);
          }
        }

        tView.setText(dstPathSB.toString());
      } else {
        tView.setVisibility(View.VISIBLE);
        // Non-send targets read as label, then URL, then ">\t" when the URL is not empty, then the
        // target path in native separators.
        dstPathSB.append(myRes.getString(resID)).append(transferSession.getUrl());
        if (!transferSession.getUrl().isEmpty() ) dstPathSB.append(">\t");
        dstPathSB.append(TextUtil.toNativeSeparators(transferRequest.getTargetPathName()));
        tView.setText(dstPathSB.toString());
      }
    }

    //// > 전송Byte 와 요약표시 <
    tView = (TextView) reuse.findViewById(R.id.sflfileliststatuslist_taskdonedesc);
    dstPathSB.delete(0,dstPathSB.length() );
    // Offset, timestamp and file size mean different things by command. Sends show done and total
    // device counts. Directory or multi-file commands show files done, done by relay, and total.
    // MKFILE shows seconds. All others show formatted byte sizes.
    if ( CommandType.SENDFILE == cType || transferRequest.isDirOrMultiOrList() ) {
      if ( CommandType.SENDFILE == cType ) {
        dstPathSB.append(myRes.getString(R.string.sendfile_donedevcnt_f, transferSession.getOffset()) )
            .append(",\t")
            .append(myRes.getString(R.string.sendfile_totaldevcnt_f, transferSession.getFileSize()) );
      } else {
        dstPathSB.append(myRes.getString(R.string.donesize)). append(transferSession.getOffset()).append("files ,\t")
            .append(myRes.getString(R.string.donebyrelaysize)).append(transferSession.getTimestamp()).append("files ,\t")
            .append(myRes.getString(R.string.totalsize)).append(transferSession.getFileSize()).append("files");
      }
    } else if ( CommandType.MKFILE == transferRequest.getType() ) {
      dstPathSB.append(myRes.getString(R.string.donesize)). append(String.format("%d secs", transferSession.getOffset())).append(" ,\t")
               .append(myRes.getString(R.string.donebyrelaysize)).append(String.format("%d secs", transferSession.getTimestamp())).append(" ,\t")
               .append(myRes.getString(R.string.totalsize)).append(String.format("%d secs", transferSession.getFileSize() ));
    } else {
      dstPathSB.append(myRes.getString(R.string.donesize)). append(MediaUtils.formatFileSize(transferSession.getOffset())).append(" ,\t")
          .append(myRes.getString(R.string.donebyrelaysize)).append(MediaUtils.formatFileSize(transferSession.getTimestamp())).append(" ,\t")
          .append(myRes.getString(R.string.totalsize)).append(MediaUtils.formatFileSize(transferSession.getFileSize()));
    }
    tView.setText(dstPathSB.toString());


    //// > 작업결과 표시 (resultdesc) <
    ResultCode myRC = transferSession.getLastResult();

    //// > 작업결과 View
    tView      = (TextView) reuse.findViewById(R.id.sflfileliststatuslist_taskresultdesc);
    // The result line applies only to sends and directory or multi commands, and the details
    // button shows for all of them.
    if ( CommandType.SENDFILE == cType || transferRequest.isDirOrMultiOrList() ) {

      if ( ResultCode.MRET_SUCCESS == myRC ||
           ResultCode.MRET_ERR_DONE == myRC ) {
        // Successes are derived from offset minus page number (cancelled) minus batch size
        // (errors); for example, 10, 2 and 1 give 7.
        int  fileNum            = (int) transferSession.getOffset();
        int  cancelCnt          = transferSession.getPageNumber();
        int  errCnt             = transferSession.getBatchSize();
        if ( CommandType.SENDFILE == cType ) {
          tView.setText( myRes.getString(R.string.sendfile_successdevcnt_f, fileNum - cancelCnt - errCnt ));
          tView.append(" ,\t");
          tView.append(myRes.getString(R.string.sendfile_canceldevcnt_f, cancelCnt));
          tView.append(" ,\t");
          tView.append(myRes.getString(R.string.sendfile_errdevcnt_f, errCnt));
        } else {
          tView.setText( myRes.getString(R.string.successcnt_f, fileNum - cancelCnt - errCnt));
          tView.append(" ,\t");
          tView.append(myRes.getString(R.string.cancelcnt_f, cancelCnt));
          tView.append(" ,\t");
          tView.append(myRes.getString(R.string.errcnt_f, errCnt));
        }
        tView.setVisibility(View.VISIBLE);
      } else
        tView.setVisibility(View.GONE);
      detailsButton.setVisibility(View.VISIBLE);

    } else {
      tView.setVisibility(View.GONE);
      detailsButton.setVisibility(View.GONE);
    }

    // With a positive total, lastDevice means the offset has reached the last sub-item.
    int totalFileNum = transferSession.getTotalCount();
    boolean lastDevice = transferSession.getOffset() >= totalFileNum;

    //// > 작업별 버튼 표시 <
    if (ResultCode.MRET_PENDING == myRC || isPending ) {
      if ( CommandType.MKFILE == cType ) {
        cancelButton.setVisibility(View.GONE);
      } else {
        if (cancelButton instanceof Button)
          ((Button) cancelButton).setText(R.string.cancel);
        cancelButton.setVisibility(View.VISIBLE);
        // Cancel stays visible but is disabled while the session is paused.
        cancelButton.setEnabled(! transferSession.isPaused() );
      }
      retryButton .setVisibility(View.GONE);
      refreshButton.setVisibility(View.GONE);
      gotoButton  .setVisibility(View.GONE);
      viewButton  .setVisibility(View.GONE);
      removeButton.setVisibility(View.GONE);
      // A task whose sub-items have all been handled and that the manager no longer lists as
      // pending drops its cached page count and skips the progress bars.
      if ( totalFileNum > 0 && lastDevice && ! isPending ) {
        if ( totalFileNum > 0 && lastDevice )  lastRecipientCounts.remove(transferSession.getFileId());
      } else {
        pbar.setVisibility(View.VISIBLE);
        // progressTracker turns offset and size into chunk counts, because ProgressBar takes int
        // max and progress values.
        progressTracker.update(transferSession.getOffset(), transferSession.getFileSize());
        pbar.setMax(progressTracker.getTotalChunks());
        pbar.setProgress(progressTracker.getProgressChunks());

        if ( totalFileNum > 0 ) {
          subPbar.setVisibility(View.VISIBLE);
          subTaskTView.setVisibility(View.VISIBLE);

          // The sub-progress reads the page at the current offset, i.e. the item now in progress.
          int cIndex = (int)transferSession.getOffset();
          if (deviceInfo == null)  deviceInfo = DownloadManager.getInstance().newInfo();
          transferSession.loadPages(cIndex);
          boolean isValid = transferSession.fetchPageWith(deviceInfo,false,false,true);

          if (isValid) {
            Integer lastRecipientCount = (Integer) lastRecipientCounts.get(transferSession.getFileId());
            // The first sighting only stores the count; updatePageInfo runs only when an earlier,
            // different count exists.
            if ( lastRecipientCount == null || ! lastRecipientCount.equals(deviceInfo.getPageCount())) {
              lastRecipientCounts.put(transferSession.getFileId(), deviceInfo.getPageCount());
              if (lastRecipientCount != null)
                DownloadManager.getInstance()
                    .updatePageInfo(transferSession.getFileId(), lastRecipientCount.intValue(), deviceInfo);
            }
            dstPathSB.delete(0, dstPathSB.length());

            if ( CommandType.SENDFILE == cType ) {
              dstPathSB.append(myRes.getString(R.string.recipientdevice)).append(deviceInfo.getPath());
            } else {
              // The base path is stripped from the device path, plus one separator unless the base
              // already ends in one. For example, base "/a/b" and device path "/a/b/c.txt" leave
              // "c.txt", followed by the done and total sizes.
              String myPath = TextUtil.nonNullOrDefault(transferRequest.getPathName(), "", true);
              String devPath = deviceInfo.getPath();
              int basePathLen = myPath.length();
              int pathSkip = 1;
              if (myPath.endsWith(File.separator)) pathSkip = 0;
              dstPathSB.append(TextUtil.substringFrom(devPath, basePathLen + pathSkip))
                  .append(" ( ").append(MediaUtils.formatFileSize(deviceInfo.getSecondPacked()))
                  .append(" / ").append(MediaUtils.formatFileSize(deviceInfo.getFirstPacked()))
                  .append(" )");
            }

            subTaskTView.setText(dstPathSB.toString());
            // The tracker is reused for the sub bar only after the main bar has taken its values.
            progressTracker.update(deviceInfo.getSecondPacked(), deviceInfo.getFirstPacked());
            subPbar.setMax(progressTracker.getTotalChunks());
            subPbar.setProgress(progressTracker.getProgressChunks());
          } else {
            // An unreadable page forgets the cached count, so the next valid read is treated as a
            // first sighting.
            lastRecipientCounts.remove(transferSession.getFileId());
          }
          transferSession.releasePages();
        } else {
          subTaskTView.setVisibility(View.GONE);
          subPbar.setVisibility(View.GONE);
        }
      }
      ((SFLBaseExplorerActivity) activity).sortSpinnerListener.postRefresh(500L);

      dstPathSB.delete(0, dstPathSB.length());
      // A task whose sub-items have all been reached shows "refreshing" with both bars hidden;
      // otherwise it shows "pending".
      if (totalFileNum > 0 && lastDevice) {
        dstPathSB.append(myRes.getString(R.string.status_refreshing));
        pbar.setVisibility(View.GONE);
        subPbar.setVisibility(View.GONE);
      } else
        dstPathSB.append(myRes.getString(R.string.status_pending));
    } else {
      pbar.setVisibility(View.GONE);
      subPbar.setVisibility(View.GONE);
      subTaskTView.setVisibility(View.GONE);
      cancelButton.setVisibility(View.GONE);
      dstPathSB.delete(0, dstPathSB.length());
      // Completed rows (success or MRET_ERR_DONE) never offer retry. Sends show stop or resume
      // until the message type is SendFileTransferDone, while other commands show goto instead.
      if (myRC == ResultCode.MRET_SUCCESS || myRC == ResultCode.MRET_ERR_DONE ) {
        retryButton.setVisibility(View.GONE);
        refreshButton.setVisibility(View.GONE);
        if (CommandType.SENDFILE == cType) {
          gotoButton.setVisibility(View.GONE);
          if (MsgType.SendFileTransferDone == transferSession.getMessageType()) {
            cancelButton.setVisibility(View.GONE);
          } else {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setEnabled(true);
            if ( cancelButton instanceof Button ) {
              ((Button) cancelButton).setText(transferSession.isPaused() ? R.string.resume : R.string.stop);
            }
          }
        } else {
          gotoButton.setVisibility(View.VISIBLE);
          cancelButton.setVisibility(View.GONE);
        }
        if ( CommandType.MKFILE == transferRequest.getType() ) {
          // The view button appears only when the request has an empty target.
          viewButton.setVisibility((transferRequest.getTarget().isEmpty()) ? View.VISIBLE : View.GONE);
        } else {
          viewButton.setVisibility((transferRequest.getTarget().isEmpty()) ? View.VISIBLE : View.GONE);
        }
        removeButton.setVisibility(View.VISIBLE);
        // MRET_ERR_DONE reads as failed when the batch-size error count is positive, and as done
        // otherwise.
        if (myRC == ResultCode.MRET_SUCCESS)
          dstPathSB.append(myRes.getString(R.string.status_success));
        else
          dstPathSB.append(myRes.getString( transferSession.getBatchSize() > 0 ? R.string.status_fail : R.string.status_done));
      } else {
        // Any other result offers retry and remove, and the branches below may swap retry for
        // refresh.
        retryButton.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.GONE);
        gotoButton.setVisibility(View.GONE);
        viewButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        removeButton.setVisibility(View.VISIBLE);

        if (ResultCode.MRET_ERR_CANCELED == myRC ) {
          dstPathSB.append(myRes.getString(R.string.status_canceled));
        } else if (ResultCode.MRET_ERR_PENDING == myRC ) {
          // For MRET_ERR_PENDING, refresh replaces retry when there are no sub-items or the last
          // one has been reached; otherwise retry stays.
          if (totalFileNum <= 0 || lastDevice) {
            retryButton.setVisibility(View.GONE);
            refreshButton.setVisibility(View.VISIBLE);
            dstPathSB.append(myRes.getString(R.string.status_err_pending));
          } else {
            retryButton.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);
            dstPathSB.append(myRes.getString(R.string.status_err_pending));
          }
        } else if (ResultCode.MRET_PENDING == myRC ) {
          dstPathSB.append(myRes.getString(R.string.status_pending));
        } else {
          dstPathSB.append(myRes.getString(ResultCode.MRET_ERR_PENDING == myRC? R.string.status_err_pending: R.string.status_fail));
        }
      }
      // The numeric result code is appended in parentheses after the status text for every
      // non-pending row.
      dstPathSB.append(String.format("(%d)", myRC.getCode()));

      // Sends and directory or multi commands never offer the view button, even after success.
      if (CommandType.SENDFILE == cType || transferRequest.isDirOrMultiOrList()) {
        viewButton.setVisibility(View.GONE);
      }
    }

    dstPathSB.append(" \t ");
    // The record's remark is split into two parts: the first is formatted as a date, the second as
    // a time.
    String[] dateTime = TextUtil.splitEightChars(transferSession.getRemark());
    dstPathSB.append(TextUtil.formatKoreanDate(dateTime[0],",", ".","."));
    dstPathSB.append("  ");
    dstPathSB.append(TextUtil.formatShortDate(dateTime[1],":"));

    statusTView = (TextView) reuse.findViewById(R.id.sflfileliststatuslist_taskstatusdesc);
    statusTView.setText(dstPathSB.toString());
    //// < 작업결과 표시 (resultdesc) <

    listener.setActionViews(retryButton, refreshButton,  gotoButton,
        viewButton, detailsButton, cancelButton,
        removeButton, taskState.index );

    return reuse;
  }
}
