/*
 * One click handler serves every button of a row; bind attaches the buttons together with a
 * message id and a download task id. A positive message id enables the received-message actions:
 * download builds a transfer from the session that getRecvMessage, checkFile and prepareSave fill;
 * save-list starts a MessageListLoader thread; refresh deletes the message. A nonzero task id
 * enables the actions on the DownloadManager record: retry, resume, goto-failed listing, open
 * file, history, cancel mark and delete. The clicking flag blocks re-entry while a handler runs.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.view.View;

import java.io.File;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.archive.ArchiveUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.ClientSession;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileInfo;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.android.clnt.transfer.ExtractTaskAction;
import net.zenvalin.android.clnt.transfer.TransferTask;
import net.zenvalin.android.clnt.transfer.AbstractTransferTask;
import net.zenvalin.android.clnt.transfer.ResumeJobTask;
import net.zenvalin.android.clnt.transfer.FolderTransferTask;
import net.zenvalin.android.clnt.transfer.TransformTask;
import net.zenvalin.store.FileType;
import net.zenvalin.android.client.common.ItemInfo;
import net.zenvalin.store.StringHolder;
import net.zenvalin.store.WaitSendInfo;

class RecvMsgClickListener
    implements View.OnClickListener
{
	/**
	 * Shared activity whose session, adapter, msgLoader and storage path every action uses.
	 */
	final SFLRecvMsgListActivity activity ;
	
	// @{{ status and busy state control
	
	// transient busy state
	boolean	clicking ;
	
	// @}}

	// @{{ buttons
	
	View downloadButton ;
	View saveListButton ;
	View refreshButton ;
	
	/**
	 * Only values above zero reach the received-message branches; zero or less disables those
	 * buttons.
	 */
	long messageId ;
	
	View retryButton ;
	View gotoButton ;
	View gotoFailButton ;
	View viewFileButton ;
	
	View historyButton ;
	View cancelButton ;
	View deleteButton ;
	
	/**
	 * Kept as an int but narrowed to short for every DownloadManager and task call, so only values
	 * from -32768 to 32767 keep their value. Zero disables the task buttons.
	 */
	int 	taskId ;
	
	// @}}	
	
	// @{{ for resolving recv message info
	
	StringHolder	downloadInfo ;
	/**
	 * Out-parameters refilled by each getRecvMessage call. downloadInfo.text feeds checkFile and
	 * fileInfo.text feeds prepareSave.
	 */
	StringHolder	fileInfo ;
	
	// @}}
	
	RecvMsgClickListener(SFLRecvMsgListActivity activity)
	{
		this.activity = activity ;
		
		// @{{ status and busy state control
		
		// transient busy state
		clicking = false ;
		
		// @}}

		// @{{ buttons
		
		downloadButton = null ;
		saveListButton = null ;
		refreshButton = null ;
		
		messageId = 0 ;
		
		retryButton = null ;
		gotoButton = null ;
		gotoFailButton = null ;
		viewFileButton = null ;
		
		historyButton = null ;
		cancelButton = null ;
		deleteButton = null ;
		
		taskId = 0 ;
		
		// @}}	
		
		// @{{ for resolving recv message info
		
		downloadInfo = new StringHolder() ;
		fileInfo = new StringHolder() ;
		
		// @}}
	}
	
	/**
	 * Replaces all buttons and ids at once. Clearing clicking here lets the rebound listener
	 * accept clicks even if the previous binding left the flag set.
	 */
	public void bind(View downloadButton, View saveListButton, View refreshButton, long messageId, View retryButton,
			View  gotoButton,  View gotoFailButton, View viewFileButton, View historyButton,
			View cancelButton, View deleteButton, int taskId)
	{
		this.downloadButton = downloadButton ;
		this.saveListButton = saveListButton ;
		this.refreshButton = refreshButton ;
		this.messageId = messageId ;
		
		this.retryButton = retryButton ;
		this.gotoButton = gotoButton ;
		this.gotoFailButton = gotoFailButton ;
		this.viewFileButton = viewFileButton ;
		
		this.historyButton = historyButton ;
		this.cancelButton = cancelButton ;
		this.deleteButton = deleteButton ;
		
		this.taskId = taskId ;
		
		this.clicking = false ;		
	}
        
    @Override
    public void onClick(View view) 
    {
		// A null view or a click that arrives while another is still being handled is ignored.
		if ((null == view) || (clicking))
		{
			return ;
		}
		
		// Set before dispatch; each branch clears it on its own exits.
		clicking = true ;
		
		// @{{ process recv message
		
		if (0 < messageId)
		{
			if (view == downloadButton)
			{
				// The three calls short-circuit in order: getRecvMessage fills the holders, and
				// checkFile and prepareSave load them into the activity session. Any non-success
				// here ends the click with no alert.
				if ((ResultCode.MRET_SUCCESS == ClientSession.getInstance().getRecvMessage(messageId, downloadInfo, fileInfo))
					&& (ResultCode.MRET_SUCCESS == activity.session.checkFile(downloadInfo.text))
					&& (ResultCode.MRET_SUCCESS == activity.session.prepareSave(fileInfo.text, false)))
				{
					// A message already saved shows a notice instead of downloading again.
					if (true == activity.session.isSaved())
					{
						Resources res = activity.getResources() ;
						if (null != res)
						{
							String infoMsg = res.getString(R.string.recvmsg_save_already) ;
							activity.showAlert(res.getString(R.string.notify), infoMsg, 0, true) ;
						}
					}
					else if ((activity.session.expireTime >= (Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000L))) 
					{
						// The empty default lets the isEmpty test below run on a non-null value.
						String saveName = TextUtil.nonNullOrDefault(activity.session.saveName, "", true) ;
						
						// Four download shapes are tried in order. Without directDownload, a
						// folder transfer goes into storage/baseName(saveName). Mode 1 with a
						// non-empty subPath gives a single-file transfer of saveName joined with
						// subPath. A non-empty saveName or allFiles gives a selection-based folder
						// transfer into the storage root. Otherwise the selected items are split
						// for an extract task.
						if (!activity.session.directDownload)
						{				
											
							FolderTransferTask dlTask = new FolderTransferTask(
								activity.getApp(),
								activity.session.userName,
								activity.session.serverName,
								saveName,
								activity.session.fileId,
								"", 
								"",
								new File(activity.getStoragePath(), 
										TextUtil.baseName(saveName)).getAbsolutePath(),
								activity.getApp().getLoginId(),
								!activity.session.keepSource,
								CommandType.GET) ;
							// Each shape receives the message id, the session options and the
							// expiry before requestUpload hands it off.
							dlTask.setMediaId(messageId) ;
							dlTask.setTransferOptions(activity.session.option1, activity.session.option2, activity.session.expireTime) ;
							dlTask.requestUpload() ;							
						}
						else if ((1 == activity.session.mode)
							&& (null != activity.session.subPath)
							&& !activity.session.subPath.isEmpty())
						{
							TransferTask dlTask = new TransferTask(
								activity.getApp(),
								activity.session.userName,
								activity.session.serverName,
								TextUtil.joinPath(saveName, activity.session.subPath),
								activity.session.fileId,
								"", 
								"",
								new File(activity.getStoragePath(), 
										TextUtil.baseName(activity.session.subPath)).getAbsolutePath(),
								activity.getApp().getLoginId(),								
								CommandType.GET) ;
							dlTask.setMediaId(messageId) ;
							dlTask.setTransferOptions(activity.session.option1, activity.session.option2, activity.session.expireTime) ;
							dlTask.requestUpload() ;
						}
						else if (!saveName.isEmpty() || activity.session.allFiles)
						{
							try
							{
								// Only this shape is wrapped in try/catch; an exception from
								// building or starting it is printed and the click ends quietly.
								FolderTransferTask dlTask = new FolderTransferTask(
									activity.getApp(),
									activity.session.userName,
									activity.session.serverName,
									saveName,
									activity.session.fileId,
									"", 
									"",
									activity.getStoragePath(),
									activity.getApp().getLoginId(),
									!activity.session.keepSource,
									CommandType.GET,
									true) ;
								// A null selectedItems map passes null as the key set rather than
								// an empty set.
								dlTask.setSelection(activity.session.allFiles, activity.session.fileFilter, ((null != activity.session.selectedItems) ? activity.session.selectedItems.keySet() : null), !activity.session.keepSource) ;
								dlTask.setMediaId(messageId) ;
								dlTask.setTransferOptions(activity.session.option1, activity.session.option2, activity.session.expireTime) ;
								dlTask.requestUpload() ;
							}
							catch (Exception e)
							{
								e.printStackTrace() ;
							}
						}
						else
						{
							// Each list stays null until an entry of its kind appears, so
							// ExtractTaskAction can receive null lists. For example, selected
							// entries a (file), b (dir) and c (file) give upIdList [a, c],
							// deadlineList with the deadlines of a and c in the same order, and
							// upIdList2 [b].
							List<String> upIdList = null ;
							List<Long> deadlineList = null ;
							
							List<String> upIdList2 = null ;
							
							ItemInfo	itemInfo = null ;
							
							if (null != activity.session.selectedItems)
							{
								for (Map.Entry<String, String>entry : activity.session.selectedItems.entrySet())
								{
									// Null entries and null keys are skipped without touching the
									// lists.
									if (null == entry)
									{
										continue ;
									}
									
									String objId = entry.getKey() ;
									if (objId == null)
									{
										continue ;
									}
									
									// One ItemInfo is created lazily and refilled by
									// parseEntry for each entry, so its values hold only within
									// one loop pass.
									if (null == itemInfo)
									{
										itemInfo = new ItemInfo() ;
									}
									
									FileInfo.parseEntry(entry.getValue(), (ItemInfo) itemInfo) ;								
									
									// DIRECTORY
									if (FileType.TYPE_DIR == itemInfo.getState())
									{
										if (null == upIdList2)
										{
											upIdList2 = new LinkedList<String>() ;
										}
										
										upIdList2.add(objId) ;
									}
									else
									{
										if (null == upIdList)
										{
											upIdList = new LinkedList<String>() ;
										}
										
										if (null == deadlineList)
										{
											deadlineList = new LinkedList<Long>() ;
										}
										
										upIdList.add(objId) ;
										// Appended together with the id, so each deadline sits at
										// the same index as its file id.
										deadlineList.add(itemInfo.getDeadline()) ;
									}
								}
							}
							
							// The name argument is empty here; the files are identified only
							// through the id lists.
							ExtractTaskAction dlTask = new ExtractTaskAction(
								activity.getApp(),
								activity.session.userName,
								activity.session.serverName,
								"", 
								activity.session.fileId,
								upIdList,
								deadlineList,
								upIdList2,
								false,
								!activity.session.keepSource,
								"", 
								"", 
								activity.getStoragePath(),
								activity.getApp().getLoginId(),
								CommandType.GET) ;								
							dlTask.setMediaId(messageId) ;
							dlTask.setTransferOptions(activity.session.option1, activity.session.option2, activity.session.expireTime) ;
							dlTask.requestUpload() ;						
						}
					}
					else
					{
						// Past the expiry, the download is refused with a notice.
						Resources res = activity.getResources() ;
						if (null != res)
						{
							String infoMsg = res.getString(R.string.fail_download_time_expired_msg) ;
							activity.showAlert(res.getString(R.string.notify), infoMsg, 0, true) ;
						}
					}
				}
				
				// Released whether or not a task was started.
				clicking = false ;
			}
			else
			if (view == saveListButton)
			{
				if ((ResultCode.MRET_SUCCESS == ClientSession.getInstance().getRecvMessage(messageId, downloadInfo, fileInfo))
					&& (ResultCode.MRET_SUCCESS == activity.session.checkFile(downloadInfo.text))
					&& (ResultCode.MRET_SUCCESS == activity.session.prepareSave(fileInfo.text, true)))
				{
					if (true == activity.session.isSaved())
					{
						Resources res = activity.getResources() ;
						if (null != res)
						{
							String infoMsg = res.getString(R.string.recvmsg_save_already) ;
							activity.showAlert(res.getString(R.string.notify), infoMsg, 0, true) ;
						}
					}
					else if ((activity.session.expireTime >= (Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000L))) 
					{
						// The loader runs as a daemon thread. beginCancelableRequest is called
						// before start, so the request state is in place before the thread runs.
						Thread dlder = new MessageListLoader(activity, null, messageId) ;
						dlder.setDaemon(true) ;
						
						activity.beginCancelableRequest() ;
						
						dlder.start() ;
					}
					else
					{
						Resources res = activity.getResources() ;
						if (null != res)
						{
							String infoMsg = res.getString(R.string.fail_download_time_expired_msg) ;
							activity.showAlert(res.getString(R.string.notify), infoMsg, 0, true) ;
						}						
					}
				}
				else
				{
					Resources res = activity.getResources() ;
					if (null != res)
					{
						String infoMsg = res.getString(R.string.recv_save_filelist_fail_msg) ;
						activity.showAlert(res.getString(R.string.notify), infoMsg, 0, true) ;
					}					
				}
				
				clicking = false ;
			}
			else
			if (view == refreshButton)
			{
				// The adapter entry is removed only after the store reports a successful delete;
				// with no adapter, only the stored message is removed.
				if (ResultCode.MRET_SUCCESS == ClientSession.getInstance().deleteMessage(messageId))
				{
					if (null != activity.adapter)
					{
						activity.adapter.removeItem(messageId) ;
						activity.adapter.notifyDataSetChanged() ;
					}						
				}
				
				clicking = false ;
			}
		}
		
		// @}}
		
		if (0 != taskId)
		{
			if (view == retryButton)
			{
				// newRecord gives a blank record that loadRecord fills from the stored entry for
				// the short task id.
				WaitSendInfo task = DownloadManager.getInstance().newRecord() ;
				// The do/while(false) lets each failed step break out to the retry failure alert
				// below; success paths return early.
				do 
				{
					if (ResultCode.MRET_SUCCESS != DownloadManager.getInstance().loadRecord((short)taskId, task))
					{
						break ;
					}
					
					AbstractTransferTask transferTask = null ;
					
					TransferCommand cmd = new TransferCommand() ;
					// The record's file name holds a command line that parseLine decodes into the
					// command type, paths and dir/multi/list flags.
					cmd.parseLine(task.getFileName()) ;					
					
					boolean isDirOrMultiOrList = cmd.isDirOrMultiOrList() ;
					// Single-item GET, PUT, CP and MV are handed to the retry listeners. With a
					// nonzero priority, the user chooses restart or continue; with priority 0 the
					// restart listener runs at once with a null dialog.
					if (!isDirOrMultiOrList && ((CommandType.GET == cmd.getType())								
								|| (CommandType.PUT == cmd.getType())
								|| (CommandType.CP == cmd.getType())
								|| (CommandType.MV == cmd.getType())))
					{
						if (task.getPriority() != 0)
						{
							new AlertDialog.Builder(activity)
								.setTitle(R.string.notify)
								.setMessage(
									((!task.getFilePath().isEmpty())? (task.getFilePath() + ":"):"") + cmd.getPathName())
								.setCancelable(false)
								.setPositiveButton(R.string.retrynew, new RetryNewListener(activity, task))
								.setNeutralButton(R.string.retrycontinue, new RetryContinueListener(activity, task))
								.setNegativeButton(R.string.cancel, null)
								.show() ;
						}
						else
						{
							new RetryNewListener(activity, task).onClick(null, 0) ;
						}
						
						// Returns here so the failure alert below is skipped; the retry listeners
						// show their own.
						clicking = false ;
						return ;
					}
					else
					if (cmd.isDirOrMulti() && (CommandType.GET == cmd.getType()))
					{
						transferTask = new FolderTransferTask(activity.getApp(), (short)taskId) ;
					}
					else
					if (cmd.isDirOrMulti() && ((CommandType.CP == cmd.getType())
							|| (CommandType.MV == cmd.getType())))
					{
						if ((null != ArchiveUtils.resolveArchiveFile(cmd.getPathName()))
								|| !cmd.getPathName().isEmpty()
								|| !cmd.getTarget().isEmpty())
						{
							transferTask = new FolderTransferTask(activity.getApp(), (short)taskId) ;
						}
						else
						{
							transferTask = new FolderTransferTask(activity.getApp(), (short)taskId) ;
						}
					}
					else
					if (cmd.isDirOrMulti() && (CommandType.PUT == cmd.getType()))
					{
						transferTask = new FolderTransferTask(activity.getApp(), (short)taskId) ;
					}							
					else
					if (cmd.isMultiList())
					{
						transferTask = new ExtractTaskAction(activity.getApp(), (short)taskId) ;									
					}
					else
					if ((cmd.getType() == CommandType.MKFILE) && cmd.getStreamingTag().startsWith("streaming"))
					{
						transferTask = new TransformTask(activity.getApp(), (short)taskId) ;
					}
					
					if (null == transferTask)
					{
						break ;
					}

					// Reloading applies the changes below to freshly loaded values rather than to
					// the copy read before the task constructor ran.
					if (ResultCode.MRET_SUCCESS != DownloadManager.getInstance().loadRecord((short)taskId, task))
					{
						break ;
					}
					
					// A single item restarts from offset 0; dir, multi and list jobs keep their
					// stored offset.
					if (!isDirOrMultiOrList)
					{
						task.setOffset(0) ;
					}
					
					task.setPaused(false) ;
					task.setLastResult(ResultCode.MRET_PENDING) ;
					if (ResultCode.MRET_SUCCESS != DownloadManager.getInstance().saveRecord(task))
					{
						break ;
					}

					// The record is saved as pending and the list refreshed before the transfer
					// starts.
					activity.adapter.notifyDataSetChanged() ;
					transferTask.requestUpload() ;
					
					clicking = false ;
					return ;
				} 
				while (false);
				
				new AlertDialog.Builder(activity)
					.setTitle(R.string.notify)
					.setMessage(Html.fromHtml(activity.getResources().getString(R.string.retry_fail_msg)))
					.setPositiveButton(R.string.ok, null)
					.show() ;								
				
				clicking = false ;
			}
			else
			if (view == gotoButton)
			{
				WaitSendInfo task = DownloadManager.getInstance().newRecord() ;
				do 
				{
					if (ResultCode.MRET_SUCCESS != DownloadManager.getInstance().loadRecord((short)taskId, task))
					{
						break ;
					}
					
					// Only a record whose last result is MRET_ERR_PENDING is resumed; any other
					// state ends the click without an alert.
					if (ResultCode.MRET_ERR_PENDING != task.getLastResult())
					{						
						break ;
					}
					
					AbstractTransferTask transferTask = new ResumeJobTask(activity.getApp(), (short)taskId, 0, DownloadManager.getInstance()) ;
					
					task.setLastResult(ResultCode.MRET_PENDING) ;
					if (ResultCode.MRET_SUCCESS != DownloadManager.getInstance().saveRecord(task))
					{
						break ;
					}

					activity.adapter.notifyDataSetChanged() ;
					transferTask.requestUpload() ;
					
					clicking = false ;
					return ;
				} 
				while (false);
				
				clicking = false ;
			}
			else
			if (view == gotoFailButton)
			{
				WaitSendInfo task = DownloadManager.getInstance().newRecord() ;
				do 
				{
					if (ResultCode.MRET_SUCCESS != DownloadManager.getInstance().loadRecord((short)taskId, task))
					{						
						break ;
					}

					TransferCommand cmd = new TransferCommand() ;
					cmd.parseLine(task.getFileName()) ;					
					
					boolean isDirOrMultiOrList = cmd.isDirOrMultiOrList() ;
					String sourceId = null ;
					String addr = null ;
					String dest = null ;
					// MKFILE records take the source id from the hash, the address from the path
					// name and the destination from that path's parent. Other commands use the
					// token, the target and the target path name, which is passed through
					// parentPath for single items.
					if (CommandType.MKFILE == cmd.getType())
					{
						sourceId = task.getHash() ;
						addr = cmd.getPathName() ;
						dest = TextUtil.parentPath(TextUtil.toNativeSeparators(cmd.getPathName())) ;
					}
					else
					{
						sourceId = task.getToken() ;
						addr = cmd.getTarget() ;
						dest = TextUtil.toNativeSeparators(cmd.getTargetPathName()) ;
						if (!isDirOrMultiOrList)
						{
							dest = TextUtil.parentPath(dest) ;
						}
					}
					
					GotoListingDoneRunnable onFinish = new GotoListingDoneRunnable(this) ;
					
					// The listing name is the cached value for sourceId, or sourceId itself.
					String saveName = TextUtil.nonNullOrDefault(AppPrefs.getInstance().getCacheValue(sourceId),
							sourceId,
							false) ;
					
					// If the listing does not start, no alert is shown; the failure alert covers
					// only a record that cannot be loaded.
					if (activity.msgLoader.startListing(addr, sourceId, saveName, dest, onFinish))
					{
						Resources res = activity.getResources() ;
						activity.setRequestMessage(res.getString(R.string.processing)) ;
						activity.beginCancelableRequest() ;
					}	
					
					clicking = false ;

					return ;
				} 
				while (false);
				
				new AlertDialog.Builder(activity)
					.setTitle(R.string.notify)
					.setMessage(Html.fromHtml(activity.getResources().getString(R.string.goto_fail_msg)))
					.setPositiveButton(R.string.ok, null)
					.show() ;								
				
				clicking = false ;
			}
			else
			if (view == viewFileButton)
			{
				WaitSendInfo task = DownloadManager.getInstance().newRecord() ;
				do 
				{
					if (ResultCode.MRET_SUCCESS != DownloadManager.getInstance().loadRecord((short)taskId, task))
					{
						break ;
					}
					
					TransferCommand cmd = new TransferCommand() ;
					cmd.parseLine(task.getFileName()) ;
					
					// Dir, multi and list records cannot be opened and get the failure alert.
					if (cmd.isDirOrMultiOrList())
					{
						break ;
					}
					
					// A record with a non-empty target ends the click with no file opened and no
					// alert.
					if (!cmd.getTarget().isEmpty())
					{
						clicking = false ;
						return ;
					}
					
					String targetPathName = TextUtil.toNativeSeparators(cmd.getTargetPathName()) ;
					File   targetPath = new File(targetPathName) ;

					// A missing path, or one that is not a regular file, gets the failure alert.
					if (!targetPath.exists() 
							|| !targetPath.isFile())
					{
						break ;
					}
					
					FileUtils.openFileWith(targetPath, activity, targetPathName) ;
					
					clicking = false ;
					
					return ;
				} 
				while (false) ;
			
				new AlertDialog.Builder(activity)
					.setTitle(R.string.notify)
					.setMessage(Html.fromHtml(activity.getResources().getString(R.string.viewfile_fail_msg)))
					.setPositiveButton(R.string.ok, null)
					.show() ;
				
				clicking = false ;				
			}
			else
			if (view == historyButton)
			{
				Intent checkForm = new Intent(activity, SFLSubJobHistoryActivity.class) ;
				
	        	// The id goes in as a boxed Short under TASKID, so the receiver reads a Short, not
	        	// an int.
	        	checkForm.putExtra("TASKID", new Short((short)taskId)) ;
	        	
	        	activity.startActivity(checkForm) ;	        	
	        	
				clicking = false ;
			}
			else
			if (view == cancelButton)
			{			
				do 
				{
					// If markShortEntry fails, the list is not refreshed and no alert is shown.
					if (ResultCode.MRET_SUCCESS != DownloadManager.getInstance().markShortEntry((short)taskId))
					{
						break ;
					}
					
					activity.adapter.notifyDataSetChanged() ;
				} 
				while (false);
				
				clicking = false ;
			}
			else
			if (view == deleteButton)
			{
				activity.startSyncTask((short)taskId) ;
				
				clicking = false ;
			}
			else
			{
				// Any other view only releases clicking.
				clicking = false ;
			}
		}
    } 
}
