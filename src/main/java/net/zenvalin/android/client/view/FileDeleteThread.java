package net.zenvalin.android.client.view;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.FileOwnerInfoDatabaseManager;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.MediaScanQueue;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.TransferHandler;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.store.Subtask;

/**
 * Deletes local files in background and posts the result to the list activity.
 */
class FileDeleteThread extends Thread {
	/**
	 * Deletion runs off the UI thread. Every outcome is posted back through the activity's handler
	 * as a DeleteResultHandler.
	 */
	final SFLLocalContentListActivity activity;

	// =========================================================================
	// PRIVATEs
	// =========================================================================
	private List items = null;
	private boolean deleteAll = false;
	private String basePath = "";
	private String selectedName = "";
	
	// =========================================================================
	// METHODs
	// =========================================================================

	/**
	 * Instantiates a new file delete thread.
	 *
	 * @param context the context
	 * @param deletes the deletes
	 * @param deleteAll the delete all
	 * @param curDir the cur dir
	 * @param selectedName the selected name
	 */
	FileDeleteThread(final SFLLocalContentListActivity context,
			                final List deletes,
					        final boolean deleteAll,
					        final String curDir,
					        final String selectedName) {
		super();
		this.activity = context;
		this.items = deletes;
		this.deleteAll = deleteAll;
		this.basePath = TextUtil.nonNullOrDefault(curDir, "", false);
		this.selectedName = TextUtil.nonNullOrDefault(selectedName, "", false);
	}

	/**
	 * Deletes the given files, or all files collected for the given list,
	 * and posts the result to the activity.
	 */
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		// Set to a failure code when an exception is caught, so the finally block posts no success result.
		int returnCode = ResultCode.MRET_SUCCESS.getCode();
		boolean deleted = false;
		boolean multiple = false;
		TransferHandler transferHandler = null;

		try {
			// Returning here still runs the finally block, so a success result is still posted.
			if(null == items){
				return;
			}

			// handle delete all
			if(this.deleteAll){
				// Delete-all is always reported as a multiple delete.
				multiple = true;
				
				// lastCount starts above any real count, so the first non-empty pass resets
				// retryCount. After the last drop in the remaining count, at most five more passes
				// run, each followed by a one-second sleep. An unchanged count does not reset
				// retryCount.
				int retryCount = 0;
				int lastCount = 200000;
				List<Subtask> files = new LinkedList<Subtask>();
				do{
					files.clear();
					
					// Each pass collects the remaining files again from scratch, so files removed
					// in earlier passes are not handled twice.
					final ResultCode collectionRes = MediaUtils.collectFilesByList(activity,
					                                           this.basePath,
					                                           this.selectedName,
					                                           false,
					                                           1000,
					                                           this.items,
					                                           files);
					if(ResultCode.MRET_SUCCESS == collectionRes){
						for(Subtask item : files){
							// pendingRefresh is checked before each file, after each pass and
							// after the sleep, so the loop stops within one file or one sleep.
							if(activity.pendingRefresh){
								break;
							}
							
							if(null != item){
								File delFile = new File(item.getName());
								// A regular file counts as deleted only when deletePathChecked
								// succeeds. Anything else, such as a missing path or a directory,
								// is counted as deleted without a delete call, and is still
								// rescanned and its owner entry removed.
								if(delFile.isFile() && delFile.exists()){
									if(ResultCode.MRET_SUCCESS == FileUtils.deletePathChecked(
											this.activity,
								    		delFile,
								    		false,
								    		true,
								    		false,
											false,
								    		null,
											null)){
										deleted = true;
									    // re-scan the media file
									    MediaScanQueue.getInstance().scanPath(item.getName(), true);
									    // Remove related file-owner table entry, if exists
			    						FileOwnerInfoDatabaseManager.getInstance().removeOwner(item.getName());
									}
								}
								else{
									deleted = true;
									// re-scan the media file
									MediaScanQueue.getInstance().scanPath(item.getName(), true);
									// Remove related file-owner table entry, if exists
									FileOwnerInfoDatabaseManager.getInstance().removeOwner(item.getName());
								}
							}
						}
					}
					
					if(activity.pendingRefresh){
						break;
					}
					
					// stop when no file is left
					if(files.size() <= 0){
						break;
					}
					
					// reset the retry count while the number of remaining files keeps decreasing
					if(lastCount > files.size()){
						retryCount = 0;
						lastCount = files.size();
					}
					
					try {
						// An interrupted sleep is ignored and the loop continues.
						Thread.sleep(1000);
					} catch (Exception ex) {
						;
					}
					
					if(activity.pendingRefresh){
						break;
					}
				}while(retryCount++ < 5);
			}
			// handle non-deleteAll. In this type deletion, delete command
			// will have 1 or multiple files at once
			else if(items.size() > 0){
				// Only more than two items counts as multiple. One or two items are reported as a
				// single delete.
				if(items.size() > 2){
					multiple = true;
					
					for(Subtask item : (List<Subtask>)items){
						if(activity.pendingRefresh){
							break;
						}
						
						if(null != item){
							File delFile = new File(item.getName());
							if(delFile.isFile() && delFile.exists()){
							    if(ResultCode.MRET_SUCCESS == FileUtils.deletePathChecked(
							    		this.activity,
							    		delFile,
							    		false,
							    		true,
							    		false,
							    		false,
							    		null,
										null)){
								    deleted = true;
								    // re-scan the media file
								    MediaScanQueue.getInstance().scanPath(item.getName(), true);
								    // Remove related file-owner table entry, if exists
		    						FileOwnerInfoDatabaseManager.getInstance().removeOwner(item.getName());
							    }
							}
							else{
								deleted = true;
								// re-scan the media file
								MediaScanQueue.getInstance().scanPath(item.getName(), true);
								// Remove related file-owner table entry, if exists
								FileOwnerInfoDatabaseManager.getInstance().removeOwner(item.getName());
							}
						}
					}
				}
				else{
					multiple = false;
					
					for(Subtask item : (List<Subtask>)items){
						if(activity.pendingRefresh){
							break;
						}
						
						if(null != item){
							File delFile = new File(item.getName());
							if(delFile.isFile() && delFile.exists()){
							    if(ResultCode.MRET_SUCCESS == FileUtils.deletePathChecked(
							    		this.activity,
							    		delFile,
							    		false,
							    		true,
							    		false,
										false,
							    		null,
										null)){
								    deleted = true;
								    // re-scan the media file
								    MediaScanQueue.getInstance().scanPath(item.getName(), true);
								    // Remove related file-owner table entry, if exists
		    						FileOwnerInfoDatabaseManager.getInstance().removeOwner(item.getName());
							    }
							}
							else{
								deleted = true;
								// re-scan the media file
								MediaScanQueue.getInstance().scanPath(item.getName(), true);
								// Remove related file-owner table entry, if exists
								FileOwnerInfoDatabaseManager.getInstance().removeOwner(item.getName());
							}
						}
					}
				}
			}
		} catch (Exception e) {
			returnCode = ResultCode.MRET_ERR_FAIL.getCode();
			BaseResponse r = new ValueResponse();
			r.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
			r.setResult(e.getMessage());
			
			// The result is posted after 500 ms when pendingRefresh is set, otherwise after 2000
			// ms.
			activity.getHandler().postDelayed(
				new DeleteResultHandler(this.activity,
				r,
				"",
				this.basePath,
				true,
				deleted,
				multiple
				),
				activity.pendingRefresh ? 500 : 2000
				);
		}
		finally{
			if(null != transferHandler){
				transferHandler.finish();
			}

			// The path argument is empty and basePath goes in as the message. That message is
			// shown only if at least one item was counted as deleted.
			BaseResponse r =  new ValueResponse();
			r.setResCode(returnCode);
			
			if(ResultCode.MRET_SUCCESS.getCode() == returnCode){
			activity.getHandler().postDelayed(
				new DeleteResultHandler(this.activity,
				r,
				"",
				this.basePath,
				true,
				deleted,
				multiple
				),
				activity.pendingRefresh ? 500 : 2000
				);
			}
		}
	}
}
