/*
 * Handles clicks on the action buttons of one task row in the activity's task status list.
 * setActionViews, or bind for rows offering only resume and clear, stores that row's buttons and
 * task id. onClick compares the clicked view with the stored buttons by reference and runs the
 * matching action on the DownloadManager record for the id. Depending on the button, an action
 * reloads and saves the record and starts a transfer worker, starts a listing, opens a file or
 * another activity, or removes the entry. Actions that change the queue then redraw the adapter.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.view.View;

import java.io.File;

import app.archive.ArchiveUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.android.clnt.transfer.ExtractTaskAction;
import net.zenvalin.android.clnt.transfer.SendFileWork;
import net.zenvalin.android.clnt.transfer.AbstractTransferTask;
import net.zenvalin.android.clnt.transfer.ResumeJobTask;
import net.zenvalin.android.clnt.transfer.FolderTransferTask;
import net.zenvalin.android.clnt.transfer.TransformTask;
import net.zenvalin.store.MsgType;
import net.zenvalin.store.WaitSendInfo;

class TaskActionClickListener implements View.OnClickListener
{
	final SFLBaseExplorerActivity activity;
		
	/**
	 * Raised at the start of onClick and lowered when a recognised action ends or setActionViews
	 * rebinds the row. A click that arrives while it is raised is ignored.
	 */
	boolean busy;
	
	// attributes
	int taskId;
	
	/**
	 * Buttons of the bound row. A null button never equals a real clicked view, so a missing
	 * button simply disables its action.
	 */
	View retryButton;
	View cancelButton;
	View gotoButton;
	View viewButton;
	View historyButton;
	
	View resumeButton;
	View clearButton;
	
	/**
	 * All buttons start unset and the id starts at 0, which onClick treats as no task until the
	 * row is bound.
	 */
	TaskActionClickListener(SFLBaseExplorerActivity activity)
	{
		this.activity = activity;
		this.busy = false;
		this.retryButton = null;
		this.cancelButton = null;
		this.gotoButton = null;
		this.viewButton = null;
		this.historyButton = null;
		this.resumeButton = null;
		
		this.clearButton = null;
		taskId = 0;
	}
	
	/**
	 * Binds a row that offers only resume and clear. The other five buttons become null, so they
	 * can never match a click.
	 */
	public void bind(View resumeButton,View clearButton,int taskId)
	{
	    this.setActionViews(null, null, null, null, null, resumeButton,clearButton, taskId);
	}
	
	public void setActionViews(View retryButton,View cancelButton,View gotoButton,View viewButton,
			View historyButton,View resumeButton,View clearButton,int taskId)
	{
    	this.retryButton = retryButton;
    	this.cancelButton = cancelButton;
    	this.gotoButton = gotoButton;
    	this.viewButton = viewButton;
    	this.historyButton = historyButton;
    	this.resumeButton = resumeButton;
    	this.clearButton = clearButton;

    	this.taskId = taskId;
		
		// Rebinding also lowers a busy flag left raised by an earlier click.
		this.busy = false;
	}
	
	/**
	 * Click handler entry point
	 */
	@Override
	public void onClick(View v)
	{
		if (busy){
			return;
		}
		
		// Raised before any work, so a repeated click during handling returns at the check above.
		busy = true;
		
		// See if we recognise the click
		
		TransferCommand command = new TransferCommand();

		// An id of zero or below means no task is bound, so the click is ignored.
		if (this.taskId <= 0)
		{
			busy = false;
		}
		else
		{
		    
		    // RETRY
			if (v == this.retryButton)
			{
				// retry a queue item
				WaitSendInfo entry = DownloadManager.getInstance().newRecord();
				
				// Retry starts by loading the queue record for the id. The record's file name
				// field holds the command line that parseLine decodes.
				if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadRecord((short)taskId,entry))
				{
					
				    boolean isMultiFile = false;
	                command.parseLine(entry.getFileName());
	                // A command that is not single counts as multi-file. This later decides
	                // whether the transfer offset is reset.
	                isMultiFile = !command.isSingle();
	                
					// if it's an operation send it again
					if (!isMultiFile && (CommandType.GET == command.getType() ||
							CommandType.PUT == command.getType()  ||
							CommandType.CP == command.getType()  ||
							CommandType.MV == command.getType() ))			
					{
                        // Single-file get, put, copy and move tasks are resent through a dialog.
                        // When the record's priority is nonzero, the user chooses between
                        // RetryClickListener and RetryGetClickListener, or cancels and nothing
                        // happens. The message is the record path, a colon, then the command path,
                        // for example /sd and a.txt give /sd:a.txt; an empty record path leaves
                        // only the command path.
                        if (entry.getPriority() != 0)
                        {
                            // ask user how to retry
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.notify)
                                    .setMessage((entry.getFilePath().isEmpty() ? "" : entry.getFilePath()
                                            + ":") + command.getPathName())
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.retrynew, 
                                                new RetryClickListener(activity,entry))
                                    .setNeutralButton(R.string.retrycontinue,new RetryGetClickListener(activity,entry))
                                    .setNegativeButton(R.string.cancel, null)
                                    .show();
                        }
                        else
                        {
                            // A zero priority skips the dialog by calling the listener's handler
                            // directly, with no dialog and button 0.
                            new RetryClickListener(activity, entry).onClick(null, 0);
                        }
						busy = false;
						return;
					} 					
					
					// Picks a worker for the remaining command kinds. If none matches, retryTask
					// stays null and the failure dialog is shown. Extract tasks are the ones
					// written in MULTILIST mode; every other mode is a plain transfer.
					AbstractTransferTask retryTask = null;
					if (!command.isMultiList() && 
							CommandType.GET == command.getType())
					{
						retryTask = new FolderTransferTask(activity.getApp(),(short)taskId);
						
					} else if (!command.isMultiList() && (CommandType.CP == command.getType() || 
							CommandType.MV == command.getType()) )
					{
					    if ((ArchiveUtils.resolveArchiveFile(command.getPathName()) == null)
					            && command.getLabel().isEmpty() && command.getTarget().isEmpty())
					    {
                            retryTask = new FolderTransferTask(activity.getApp(),(short)taskId);
					    }
					    else {
                            retryTask = new FolderTransferTask(activity.getApp(),(short)taskId);
					    }
					} else if (!command.isMultiList() && (CommandType.PUT == command.getType() ))
					{
                        retryTask = new FolderTransferTask(activity.getApp(),(short)taskId);
					}   
					else if (command.isMultiList())
					{
                        // Extracting task
                        retryTask = new ExtractTaskAction(activity.getApp(),(short)taskId);
					}
					else if ( CommandType.MKFILE == command.getType() &&
							command.getStreamingTag().startsWith("streaming"))
					{
                        // Make-file commands are retried as a TransformTask only when their
                        // streaming tag starts with "streaming". Any other make-file command gets
                        // no worker.
                        retryTask = new TransformTask(activity.getApp(),(short)taskId);
					}
					else if ( CommandType.SENDFILE == command.getType() &&
							MsgType.SendFileMsg == entry.getMessageType() )
					{
                        // Send-file commands are retried only for records whose message type is
                        // SendFileMsg.
                        retryTask = new SendFileWork(activity.getApp(),(short)taskId,false);
					}
					
					// The record is read again into the same entry after the worker is built, so
					// the save below starts from the stored fields. Single-file tasks then restart
					// from offset 0, while multi-file tasks keep their stored offset.
					if (null != retryTask && ResultCode.MRET_SUCCESS == 
							DownloadManager.getInstance().loadRecord((short)taskId,entry))
					{
						// retry reloaded items 
						if (!isMultiFile)
						    entry.setOffset(0L);
						
					    entry.setPaused(false);
					    // reset result to pending
					    entry.setLastResult(ResultCode.MRET_PENDING);
						// The worker starts only after the pending state is saved and the list
						// redrawn. If the save fails, control falls through to the retry failure
						// dialog.
						if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().saveRecord(entry))
						{
							// queue item is ready for processing
							
							((SFLBaseExplorerActivity)activity).taskStatusAdapter.notifyDataSetChanged();
							retryTask.start();
							busy = false;
							return;
						}
					}
				}
                // Reached when the record cannot be loaded, no worker matches the command, or the
                // reload or save fails.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.notify)
                        .setMessage(Html.fromHtml(activity.getResources()
                                .getString(R.string.retry_fail_msg)))
                        .setPositiveButton(R.string.ok, null).show();
				busy = false;
			} 
			
			// CANCEL
			else if (v == this.cancelButton)
			{
				WaitSendInfo entry = DownloadManager.getInstance().newRecord();
				
				if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadRecord((short)taskId,entry))
				{
					// Cancel acts only on a record whose last result is MRET_ERR_PENDING. Any
					// other state, or a failed load, ends the click with no message.
					if (ResultCode.MRET_ERR_PENDING == entry.getLastResult())
					{
						// The resume worker is built before the save but started only if the save
						// succeeds, after the list is redrawn.
						AbstractTransferTask task = new 
							ResumeJobTask(activity.getApp(),(short)taskId, 0, DownloadManager.getInstance());
						
						// update to pending
						entry.setLastResult(ResultCode.MRET_PENDING);
		                
						// item needs processing
						if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().saveRecord(entry))
						{
							// refresh the list
							((SFLBaseExplorerActivity)activity).taskStatusAdapter.notifyDataSetChanged();
			                task.start();
			                busy = false;
							return;
						}
					} 
				}

				busy = false;
			}
			
			// GOTO
			else if (v == this.gotoButton)
			{
				WaitSendInfo entry = DownloadManager.getInstance().newRecord();
				
				if (ResultCode.MRET_SUCCESS == 
						DownloadManager.getInstance().loadRecord((short)taskId, entry))
				{
					// Goto derives a key, a remote path and a local folder from the record, then
					// starts a listing of that remote path.
					command.parseLine(entry.getFileName());
	                boolean isMultiFile = !command.isSingle();
	                String remotePath;
	                String key;
                    String localPath;
	                
	                // mkfile goto routine
	                if (CommandType.MKFILE == command.getType())
	                {
	                   // For make-file tasks, the record hash is the key, the label is the remote
	                   // path, and the local folder is the parent of the command's path name.
	                   key = entry.getHash();
	                   remotePath = command.getLabel();
	                   localPath = TextUtil.parentPath(TextUtil.toNativeSeparators(command.getPathName()));
	                }
	                else
	                {
	                   // Other commands use the token as key and the target as remote path. For a
	                   // single-file task the local target path is reduced to its parent with
	                   // parentPath, while a multi-file target path is used as it is.
	                   key = entry.getToken(); 
	                   remotePath = command.getTarget();
	                   localPath = (TextUtil.toNativeSeparators(command.getTargetPathName()) );
	                   if (!isMultiFile)
	                   {
	                       localPath = TextUtil.parentPath(localPath);
	                   }
	                }

                    String filter;
                    // The filter comes from the preference cache for the key and is passed through
                    // nonNullOrDefault with the key as its fallback.
                    filter = TextUtil.nonNullOrDefault(
                                    AppPrefs.getInstance().getCacheValue(key),
                                    key,false);
                    
                    // If the listing starts, the request dialog text is set and onDirectoryReady
                    // is called. GotoCompletionTask later closes the dialog and finishes the
                    // activity on success. If the listing does not start, nothing is shown.
                    if (((SFLBaseExplorerActivity)activity).networkMonitor
                            .startListing(remotePath,key,filter,localPath, 
                                new GotoCompletionTask(this) ))
				    {
    			        Resources res = activity.getResources();
    			        activity.setRequestMessage(res.getString(R.string.processing));
    			        activity.onDirectoryReady();
				    }
					busy = false;
				}
				else
				{
	                // Shown only when the record cannot be loaded.
	                new AlertDialog.Builder(activity)
                                    .setTitle(R.string.notify)
                                    .setMessage(Html.fromHtml(activity.getResources().getString(
                                            R.string.goto_fail_msg)))
                                    .setPositiveButton(R.string.ok, null).show();
					busy = false;
				}
			}
			
			// VIEW
			else if (v == this.viewButton)
			{
				WaitSendInfo entry = DownloadManager.getInstance().newRecord();
				
				if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadRecord((short)taskId, entry))
				{
					command.parseLine(entry.getFileName());
					if (command.isSingle())
					{
				        // A task with a non-empty remote target is left alone without any message.
				        if (!command.getTarget().isEmpty())
				        {
				            busy = false;
				            return;
				        }
				        
					    // A single-file task is opened only if its local target path exists as a
					    // regular file. Every other case past the check above ends in the view
					    // failure dialog.
					    String localPath = (TextUtil.toNativeSeparators(command.getTargetPathName()));
	                    File file = new File(localPath);
						
						if (file.exists() && file.isFile())
						{
				            FileUtils.openFileWith(file, activity, localPath);
				            busy = false;
				            return;
						}
					}
				} 
                new AlertDialog.Builder(activity)
                                .setTitle(R.string.notify)
                                .setMessage(Html.fromHtml(activity.getResources().getString(
                                        R.string.viewfile_fail_msg)))
                                .setPositiveButton(R.string.ok, null).show();
				busy = false;
			} 
			
			// HISTORY
			else if (v == this.historyButton)
			{
				// The history screen receives the id as a boxed Short under the TASKID extra.
				Intent histIntent = new Intent(activity,SFLSubJobHistoryActivity.class);
				histIntent.putExtra("TASKID", new Short((short)this.taskId));
				activity.startActivity(histIntent);
				busy = false;
			}
			
			// RESUME
			else if (v == this.resumeButton)
			{
				WaitSendInfo entryReplace = DownloadManager.getInstance().newRecord();
				
				if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadRecord((short)taskId, entryReplace) )
				{
				    command.parseLine(entryReplace.getFileName());
					// Send-file transfer records go to the activity's resumeTask, whose last
					// argument is true when the record is not paused.
					if (CommandType.SENDFILE == command.getType() && 
							MsgType.SendFileTransfer == entryReplace.getMessageType())
					{
					    activity.resumeTask((short)taskId, entryReplace, !entryReplace.isPaused());
					    busy = false;
					    return;
					}
					
				}
				
				// Any other record, or a failed load, is passed to markShortEntry, and the list is
				// redrawn only if that call succeeds.
				if (ResultCode.MRET_SUCCESS == 
						DownloadManager.getInstance().markShortEntry((short)taskId))
				{
					((SFLBaseExplorerActivity)activity).taskStatusAdapter.notifyDataSetChanged();
				}
				
				busy = false;
			} 
			
			// CLEAR
			else if (v == this.clearButton)
			{
				// Clear removes the entry by id and redraws the list before recolouring the drawer
				// content from the remaining queue size.
				DownloadManager.getInstance().removeEntry(this.taskId);
				((SFLBaseExplorerActivity)activity).taskStatusAdapter.notifyDataSetChanged();
				View taskStatus = ((SFLBaseExplorerActivity)activity).taskStatusDrawer.findViewById(R.id.sflfilelist_taskstatusviewcontent);
				
				// drawer color reflects whether tasks remain queued
				if (DownloadManager.getInstance().queueSize() > 0)
				{
					taskStatus.setBackgroundColor(Color.parseColor("#FF303345"));
				} else
				{
					taskStatus.setBackgroundColor(Color.parseColor("#BF000000"));
				}
				
				busy = false;
			}
        }
	}

}
