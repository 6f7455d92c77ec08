/*
 * Backs the job history list with a sliding window of task ids, drawing each task as a row with
 * its operation, source and target, status, progress and action buttons. The owning activity
 * fetches pages of ids and passes them to updateItems, which merges them into the window. onScroll
 * asks the activity for the next page when the visible rows reach either edge of the window, and
 * the loading flag allows one request at a time until updateItems clears it. getView loads each
 * task's record through the activity's task manager into scratch objects that all rows share, so
 * each row must be fully bound before the next one is built. Item clicks toggle a task's expanded
 * state, and getView animates only the row whose id was toggled last.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.MediaUtils;

/**
 * 작업Activity 에서 리스트 내용을 적용한다. <br>
 * 
 * {@link SFLJobHistoryActivity}
 */
class JobHistoryAdapter 
extends net.zenvalin.android.client.common.BaseListAdapter 
implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	// ================================================================================
	// constants
	static final int		PAGE_COUNT				= 500;
	
	// ================================================================================
	// member fields
	final SFLJobHistoryActivity activity;
	
	/**
	 * Obtained once in the constructor from the activity's layout inflater service; getView uses
	 * it to create new rows.
	 */
	LayoutInflater 			inflater				= null;
	
	/**
	 * Number of tasks in the whole history, as last passed to updateItems; onScroll compares the
	 * window end with it to decide whether a later page exists.
	 */
	int						totalCount				= 0;
	/**
	 * List position of the first id in items; -1 until the first page arrives. Positions below it
	 * have no item and are drawn as blank rows.
	 */
	int						startIndex				= -1;
	/**
	 * How many ids the window holds. Together with startIndex it gives getCount, so the initial -1
	 * plus -1 is clamped to 0 rows.
	 */
	int						loadedCount				= -1;
	/**
	 * Window of task ids, stored as Short values; entry i belongs to list position startIndex + i.
	 */
	List					items					= null; 
	/**
	 * Cache from task id to a display name. getView checks it before falling back to reading page
	 * 0 of the task's record.
	 */
	Hashtable				deviceNames				= new Hashtable();
	/**
	 * onScroll sets it when it sends a page request and updateItems clears it, so scrolling while
	 * a request is outstanding sends no duplicate.
	 */
	boolean					loading					= false;

	/**
	 * Id whose expanded state changed on the last click. getView animates only this row, then
	 * resets the field to 0 so later rebinds of the same row just set visibility.
	 */
	int						lastToggledId			= 0;
	/**
	 * Task clicked last; its labels stay bold even when its row is collapsed.
	 */
	int						selectedId				= 0;
	/**
	 * Ids of tasks whose details view is open. Lookups use Integer, so the short task id is
	 * widened before each contains, add or remove.
	 */
	Set<Integer>			expandedIds				= new HashSet<Integer>();
	
	// ================================================================================
	// construction
	JobHistoryAdapter(final SFLJobHistoryActivity activity){
		// All of these must be set before the list view asks for rows, because getView writes into
		// these scratch objects without null checks.
		this.activity		= activity;
		// The record and info objects come from the task manager so that loadRecord and
		// fetchPageWith can fill them in place for each row.
		this.jobRecord		= activity.taskManager.newRecord();
		this.currentTransfer= activity.taskManager.newInfo();
		this.transferIds	= new Hashtable();
		this.sourceText		= new StringBuffer();
		this.destText		= new StringBuffer();
		// One runnable is reused for every delayed scroll request; its target is set just before
		// each post.
		this.collapseTask	= new ScrollRunnable(this);
		this.inflater		= (LayoutInflater)activity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
	}

	// ================================================================================
	// interface implementation - AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, OnScrollListener

	// OnScrollListener
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Snapshot of the window size, used by the forward-paging check below.
		int loadCount = this.loadedCount;
		// The list can report no visible items before layout; there is nothing to page then.
		if (firstVisibleItem == 0 && visibleItemCount == 0) {
			return;
		}
		// Scrolled above the window start: request the page just before it, at most PAGE_COUNT ids
		// ending right before startIndex. With startIndex 1200 it asks for 500 ids from 700; with
		// startIndex 300 it asks for 300 ids from 0. setAnchorPosition runs on every such event,
		// even while a request is still pending.
		if(this.startIndex > 0 && firstVisibleItem < this.startIndex){
			this.setAnchorPosition(this.startIndex);
			if(!loading){
				this.loading = true;
				int loadCnt = PAGE_COUNT;
				if(this.startIndex < loadCnt){
				    loadCnt = this.startIndex;
				}
				this.activity.startJobTask(this.startIndex - loadCnt, loadCnt);
			}
		}
		else if (this.startIndex + loadCount < this.totalCount && firstVisibleItem + visibleItemCount >= this.getCount()) {
			// Reached when the window ends before totalCount and the last visible row is the last
			// counted row. It requests PAGE_COUNT ids starting right after the window: a window of
			// 500 ids from 700 asks for 500 from 1200, even if fewer remain.
			if(!loading){
				this.loading = true;
				this.activity.startJobTask(this.startIndex + loadCount, PAGE_COUNT);
			}
		}
	}

	// OnScrollListener
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	// OnItemClickListener
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// click event.
		int pos = position - this.startIndex;
		// Adapter positions are list positions; subtracting startIndex gives the window index, and
		// clicks on blank rows outside the window are ignored.
		if(this.items != null && pos >= 0 && pos < this.items.size()){
			short taskId = (Short)this.items.get(pos);
			// Ids of 0 or below are treated as no task, and the click is ignored.
			if(taskId > 0){
				this.selectedId = taskId;
				// Toggle: remove the id if it is open, add it if it is closed. Either way
				// lastToggledId records the change, so the next getView of this row plays the open
				// or close animation once.
				if(this.expandedIds.contains((Integer)(int)taskId)){
					this.expandedIds.remove((Integer)(int)taskId);
					this.lastToggledId = taskId;
				}
				else{
					this.expandedIds.add((Integer)(int)taskId);
					this.lastToggledId = taskId;
				}
				// Rebinds the visible rows, which is how the toggled row's animation and the bold
				// selection get applied.
				notifyDataSetChanged();
			}
		}
	}

	// OnItemLongClickListener
	@Override
	public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
		// long click event.
		int pos = position - this.startIndex;
		if(this.items != null && pos >= 0 && pos < this.items.size()){
			short taskId = (Short)this.items.get(pos);
		}
		// Long clicks are not handled; returning false leaves the press unconsumed for the
		// framework.
		return false;
	}

	// ================================================================================
	// override implementation - BaseListAdapter
	@Override
	public Object getItem(int position) {
		// Same window mapping as onItemClick; positions before startIndex or past the loaded ids
		// give null.
		int pos = position - this.startIndex;
		if(this.items != null && pos >= 0 && pos < this.items.size()){
			return this.items.get(pos);
		}
		return null;
	}

	@Override
	public int getCount() {
		// Counting from position 0 instead of from startIndex keeps list positions stable as
		// earlier pages are prepended. With startIndex 700 and 500 ids loaded, the list reports
		// 1200 rows, and rows 0 to 699 are drawn blank until they load.
		int count = this.startIndex + this.loadedCount;
	    return count < 0 ? 0 : count;
	}

	@Override
	public long getItemId(int position) {
		// Uses the task id itself as the row id, or 0 outside the window.
		int pos = position - this.startIndex;
		if(this.items != null && pos >= 0 && pos < this.items.size()){
			short id = (Short)this.items.get(pos);
			return (long)id;
		}
		return 0;
	}

	int getStartIndex() {
		return this.startIndex;
	}

	int getLoadedCount() {
		return this.loadedCount;
	}

	void clearItems() {
		// Drops only the list; startIndex and the counts stay, so the next updateItems takes the
		// first-load branch and adopts its arguments wholesale.
		this.items = null;
	}

  	@Override
	public void attachListView(ListView v) {
  		// Makes this adapter the list's data source and its click, long-click and scroll listener,
  		// so paging and expansion work once a list is attached. A null list only reaches the base
  		// class.
  		super.attachListView(v);
		if(v != null){
			v.setAdapter(this);
			v.setOnItemClickListener(this);
			v.setOnScrollListener(this);
			v.setOnItemLongClickListener(this);
		}
	}

	/**
	 * Merges a page of ids fetched by the activity into the window. start is the list position of
	 * the page's first id, count is its length and total is the full history size. reset asks for
	 * an immediate notifyDataSetChanged. A null list empties the window and zeroes the counts but
	 * keeps startIndex.
	 */
	void updateItems(int start, int count, int total, List items, boolean reset){
		if(items != null){
			// First page, or first page after clearItems: the page becomes the whole window.
			if(this.items == null){
				this.totalCount = total;
				this.startIndex = start;
				this.loadedCount = count;
				this.items = items;
			}
			else{
				// keep at most one page of the already loaded items
				if(this.items.size() > PAGE_COUNT){
					int cutCount = this.items.size() - PAGE_COUNT;
				    if(start < this.startIndex){
				    	for(int zz = 0; zz < cutCount; zz++){
				    		this.items.remove(PAGE_COUNT);
				    	}
				    	this.loadedCount = this.loadedCount - cutCount;
				    }
				    else{
				    	for(int zz = 0; zz < cutCount; zz++){
				    		this.items.remove(0);
				    	}
				    	this.startIndex = this.startIndex + cutCount;
				    }
				}
				// Prepend: the incoming list gets the old ids appended after its own and becomes
				// the window, so the caller's list is modified and kept.
				if(start < this.startIndex){
					items.addAll(this.items);
					this.items = items;
					this.startIndex = start;
					this.loadedCount = this.items.size();
				}
				else if(start == this.startIndex){
					this.items = items;
					this.startIndex = start;
					this.loadedCount = this.items.size();
				}
				else{
					this.items.addAll(items);
					this.loadedCount = this.items.size();
				}
				this.totalCount = total;
			}
		}
		else{
			this.totalCount = 0;
			this.loadedCount = 0;
			this.items = null;
		}
		// onItemsChanged runs before loading is cleared. loading is reset even for a null list, so
		// scrolling can try again.
		this.onItemsChanged();
		this.loading = false;
		if(reset){
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Maps a parsed command to the string id of its operation label. GET, CP and MV each tell
	 * apart multi-file (including multi-list), directory and single-file. Device send and device
	 * receive check directory before multi and ignore multi-list. MKFILE and SENDFILE have one
	 * label each. A null command or any other type returns 0, which getView shows as an empty
	 * label.
	 */
	protected int getOperationLabelId(net.zenvalin.android.client.common.TransferCommand cmd){
		int stringId = 0;
	    if(cmd != null){
	        net.zenvalin.android.client.common.CommandType cmdType = cmd.getType();
	        if(net.zenvalin.android.client.common.CommandType.GET == cmdType){
	            if(cmd.isMulti() || cmd.isMultiList()){
	            	stringId = R.string.downloadmultifile;
	            }
	            else if(cmd.isDir()){
	            	stringId = R.string.downloaddir;
	            }
	            else{
	            	stringId = R.string.downloadfile;
	            }
	        }
	        else if(net.zenvalin.android.client.common.CommandType.CP == cmdType){
	            if(cmd.isMulti() || cmd.isMultiList()){
	            	stringId = R.string.copymultifile;
	            }
	            else if(cmd.isDir()){
	            	stringId = R.string.copydir;
	            }
	            else{
	            	stringId = R.string.copyfile;
	            }
	        }
	        else if(net.zenvalin.android.client.common.CommandType.MV == cmdType){
	            if(cmd.isMulti() || cmd.isMultiList()){
	            	stringId = R.string.movemultifile;
	            }
	            else if(cmd.isDir()){
	            	stringId = R.string.movedir;
	            }
	            else{
	            	stringId = R.string.movefile;
	            }
	        }
	        else if(net.zenvalin.android.client.common.CommandType.MKFILE == cmdType){
	        	stringId = R.string.transformfile;
	        }
	        else if(net.zenvalin.android.client.common.CommandType.SENDFILE == cmdType){
	        	stringId = R.string.sendfileop;
	        }
	        else if(net.zenvalin.android.client.common.CommandType.DEVSEND == cmdType){
	            if(cmd.isDir()){
	            	stringId = R.string.devsenddirop;
	            }
	            else if(cmd.isMulti()){
	            	stringId = R.string.devsendmultifileop;
	            }
	            else{
	            	stringId = R.string.devsendfileop;
	            }
	        }
	        else if(net.zenvalin.android.client.common.CommandType.DEVRECV == cmdType){
	            if(cmd.isDir()){
	            	stringId = R.string.devrecvdirop;
	            }
	            else if(cmd.isMulti()){
	            	stringId = R.string.devrecvmultifileop;
	            }
	            else{
	            	stringId = R.string.devrecvop;
	            }
	        }
	    }
	    return stringId;
	}
	
	/**
	 * Same decision tree as getOperationLabelId, but for the row icon; the multi-file and
	 * single-file cases share one icon per type. A result of 0 makes getView show the command's
	 * wire name instead of a label and icon.
	 */
	protected int getOperationIconId(net.zenvalin.android.client.common.TransferCommand cmd){
		int bitmapId = 0;
	    if(cmd != null){
	        net.zenvalin.android.client.common.CommandType cmdType = cmd.getType();
	        if(net.zenvalin.android.client.common.CommandType.GET == cmdType){
	            if(cmd.isMulti() || cmd.isMultiList()){
	        		bitmapId = R.drawable.ic_file_down;
	            }
	            else if(cmd.isDir()){
	        		bitmapId = R.drawable.ic_folder_down;
	            }
	            else{
	        		bitmapId = R.drawable.ic_file_down;
	            }
	        }
	        else if(net.zenvalin.android.client.common.CommandType.CP == cmdType){
	            if(cmd.isMulti() || cmd.isMultiList()){
	        		bitmapId = R.drawable.ic_file_copy;
	            }
	            else if(cmd.isDir()){
	        		bitmapId = R.drawable.ic_folder_copy;
	            }
	            else{
	        		bitmapId = R.drawable.ic_file_copy;
	            }
	        }
	        else if(net.zenvalin.android.client.common.CommandType.MV == cmdType){
	            if(cmd.isMulti() || cmd.isMultiList()){
	        		bitmapId = R.drawable.ic_file_transfer;
	            }
	            else if(cmd.isDir()){
	        		bitmapId = R.drawable.ic_folder_transfer;
	            }
	            else{
	        		bitmapId = R.drawable.ic_file_transfer;
	            }
	        }
	        else if(net.zenvalin.android.client.common.CommandType.MKFILE == cmdType){
        		bitmapId = R.drawable.ic_file_convert;
	        }
	        else if(net.zenvalin.android.client.common.CommandType.SENDFILE == cmdType){
        		bitmapId = R.drawable.ic_send;
	        }
	        else if(net.zenvalin.android.client.common.CommandType.DEVSEND == cmdType){
	            if(cmd.isDir()){
	        		bitmapId = R.drawable.ic_phone_folder_send;
	            }
	            else if(cmd.isMulti()){
	        		bitmapId = R.drawable.ic_phone_file_send;
	            }
	            else{
	        		bitmapId = R.drawable.ic_phone_file_send;
	            }
	        }
	        else if(net.zenvalin.android.client.common.CommandType.DEVRECV == cmdType){
	            if(cmd.isDir()){
	        		bitmapId = R.drawable.ic_phone_folder_down;
	            }
	            else if(cmd.isMulti()){
	        		bitmapId = R.drawable.ic_phone_file_down;
	            }
	            else{
	        		bitmapId = R.drawable.ic_phone_file_down;
	            }
	        }
	    }
	    return bitmapId;
	}
	
	/**
	 * String id of the label shown before the target path. It is 0 for a null command, MKFILE,
	 * DEVSEND or any other type, and 0 makes getView hide the target line.
	 */
	protected int getPathLabelId(net.zenvalin.android.client.common.TransferCommand cmd){
		int stringId = 0;
	    if(cmd != null){
	        net.zenvalin.android.client.common.CommandType cmdType = cmd.getType();
	        if(net.zenvalin.android.client.common.CommandType.GET == cmdType){
	        	stringId = R.string.downloadpath;
	        }
	        else if(net.zenvalin.android.client.common.CommandType.CP == cmdType){
	        	stringId = R.string.copypath;
	        }
	        else if(net.zenvalin.android.client.common.CommandType.MV == cmdType){
	        	stringId = R.string.movepath;
	        }
	        else if(net.zenvalin.android.client.common.CommandType.SENDFILE == cmdType){
	        	stringId = R.string.sendfile_recipient_label;
	        }
	        else if(net.zenvalin.android.client.common.CommandType.DEVRECV == cmdType){
	        	stringId = R.string.devrecvpath;
	        }
	    }
	    return stringId;
	}
	
	/**
	 * Scratch objects reused by every getView call. jobRecord receives the task's record from
	 * loadRecord, currentTransfer receives one page's entry from fetchPageWith, taskInfo holds the
	 * record's file name parsed as a command, and progressModel turns value pairs into progress
	 * bar chunks.
	 */
	net.zenvalin.store.WaitSendInfo			jobRecord				= null;	
	net.zenvalin.store.MessageInfo				currentTransfer			= null;
	net.zenvalin.android.client.common.ProgressTracker	progressModel	= new net.zenvalin.android.client.common.ProgressTracker();
	net.zenvalin.android.client.common.TransferCommand	taskInfo		= new net.zenvalin.android.client.common.TransferCommand();
	/**
	 * Maps a file id to the page count seen last while showing progress. It is used to report when
	 * a task's current sub-task changes, and entries are removed for tasks that stall or whose
	 * page has no entry.
	 */
	Hashtable									transferIds				= null;
	/**
	 * Both builders are cleared at the start of each row; destText is emptied again before it is
	 * reused for the target line.
	 */
	StringBuffer								sourceText				= null;
	StringBuffer								destText				= null;
	private ScrollRunnable collapseTask = null;
	
	/**
	 * Binds one row. Positions with a loadable task are fully bound; any other position falls
	 * through to the blank-row code at the end. Collapsed rows return once the summary and status
	 * text are set, so buttons, progress, counts, date and click bindings are set only for
	 * expanded rows.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View row = null;
	    JobRowClickListener rowClickListener = null;
		if(convertView == null){
			row = this.inflater.inflate(R.layout.sfljobhistorylistcell, parent, false);
		}
		else{
			row = convertView;
			// A recycled row carries its JobRowClickListener in its tag; a new row gets one
			// created and attached just below.
			rowClickListener = (JobRowClickListener)row.getTag();
		}
		if(rowClickListener == null){
	        rowClickListener = new JobRowClickListener(this.activity);
		    row.setTag(rowClickListener);
		}
		// binding
		int pos = position - this.startIndex;
		boolean bFound = false;
		if(this.items != null && pos >= 0 && pos < this.items.size()){
			short taskId = (Short)this.items.get(pos);
		    // loadRecord fills the shared jobRecord. Ids of 0 or below, or a failed load, give the
		    // blank row.
		    if(taskId > 0 && ResultCode.MRET_SUCCESS == this.activity.taskManager.loadRecord(taskId, this.jobRecord)){
			    Resources resource = this.activity.getResources();
			    int fgColor = 0;
			    int bgColor = 0;
			    String compareText = this.jobRecord.getFileName().trim();
			    this.taskInfo.parseLine(compareText);
			    // Active tasks use one accent colour for both labels; other tasks get dark and
			    // grey.
			    if(this.activity.taskManager.isEntryActive(taskId)){
			    	fgColor = bgColor = 0xFF7C4DFF;
			    }
			    else{
			    	fgColor = 0xFF111111;
			    	bgColor = 0xFF888888;
			    }

				// 작업/전송 대상/전송 방향 등을 설정한다.
				String fileName;
				// A wait id of 0 marks the command's path as a file path, which is shown with
				// native separators instead of being cut to its base name.
				boolean isFilePath = this.taskInfo.getWaitId() == 0;				
				TextView opLabel = (TextView)row.findViewById(R.id.sfljobhistorylistcell_taskoperation);
				TextView contactLabel = (TextView)row.findViewById(R.id.sfljobhistorylistcell_srcdev);
				TextView fileNameLabel = (TextView)row.findViewById(R.id.sfljobhistorylistcell_srcpath);
				ImageView jobCategoryImage = (ImageView)row.findViewById(R.id.sfljobhistorylistcell_jobicon);

				// Both builders are shared across rows, so they must be emptied before this row
				// appends to them.
				this.sourceText.delete(0, this.sourceText.length());
				this.destText.delete(0, this.destText.length());
				net.zenvalin.android.client.common.CommandType cmdType = taskInfo.getType();
				// The source text starts with the record's file path, followed by ">\t" only when
				// that path is non-empty.
				String contactText = this.jobRecord.getFilePath();
				this.sourceText.append(this.jobRecord.getFilePath());
				if(!this.jobRecord.getFilePath().isEmpty()) {
					this.sourceText.append(">\t");
				}
				
				// Multi-file commands: for SENDFILE the shown name is the first file joined to the
				// command's path, or the path alone when there is no first file. For other types
				// it is a cached device name or the path of the entry on page 0, passed with the
				// command path as the alternative.
				if(taskInfo.isMulti() || taskInfo.isMultiList()){ // multiple files
					if(net.zenvalin.android.client.common.CommandType.SENDFILE == cmdType){
						String fname = this.taskInfo.getFirstFileName();
						if(!fname.isEmpty()){
							fileName = TextUtil.toNativeSeparators(TextUtil.joinPath(this.taskInfo.getPathName(), fname));
							this.sourceText.append(fileName);
						}
						else{
							fileName = TextUtil.toNativeSeparators(this.taskInfo.getPathName());
							this.sourceText.append(fileName);
						}
					}
					else{
						String devName = (String)this.deviceNames.get((Integer)(int)taskId);
						if(devName == null){
							// Page 0 is loaded, read into currentTransfer and released at once.
							// bFound records that currentTransfer now holds page 0, so the
							// progress section can skip a second read.
							this.jobRecord.loadPages(0);
							if(this.jobRecord.fetchPageWith(this.currentTransfer, false, false, true)){
								bFound = true;
								devName = this.currentTransfer.getPath();
							}
							this.jobRecord.releasePages();
						}
						// File-path commands other than device receive keep the full path; device
						// receive and non-file entries show only the base name.
						if(isFilePath && net.zenvalin.android.client.common.CommandType.DEVRECV != cmdType){
							fileName = TextUtil.toNativeSeparators(TextUtil.nonNullOrDefault(devName, this.taskInfo.getPathName(), true));
							this.sourceText.append(fileName);
						}
						else{
							fileName = TextUtil.baseName(TextUtil.nonNullOrDefault(devName, this.taskInfo.getPathName(), true));
							this.sourceText.append(fileName);
						}
					}
				}
				else if(net.zenvalin.android.client.common.CommandType.DEVRECV == cmdType){
					fileName = TextUtil.baseName(this.taskInfo.getPathName()); 
					this.sourceText.append(fileName);
				}
				else if(isFilePath){
					fileName = TextUtil.toNativeSeparators(this.taskInfo.getPathName());
					this.sourceText.append(fileName);
				}
				else{
					fileName = TextUtil.baseName(this.taskInfo.getPathName());
					this.sourceText.append(fileName);
				}
				
				int operateStringId = this.getOperationLabelId(this.taskInfo);
				int operateBitampId = this.getOperationIconId(this.taskInfo);
				int fileCount = 0;
				// A nonzero icon means the type is recognised. Directory, multi-file and list
				// commands add a count of the remaining files: SENDFILE uses the command's file
				// count and other types use the record's sent-bytes field cast to int, minus one
				// for the file already named. With 5 files, multifile_msg_f is filled with the
				// name and 4.
				if(operateBitampId != 0){
					if(this.taskInfo.isDirOrMultiOrList()){
						if(operateStringId != 0){
							opLabel.setText(resource.getString(operateStringId));
						}
						else{
							opLabel.setText("");
						}
						jobCategoryImage.setImageResource(operateBitampId);
						if(net.zenvalin.android.client.common.CommandType.SENDFILE == cmdType){
							fileCount = this.taskInfo.getFileCount();
						}
						else{
							fileCount = (int)this.jobRecord.getSentBytes();
						}
						if(fileCount > 0){
							fileCount = fileCount - 1;
						}
						this.destText.append(resource.getString(R.string.sourcepath));
						if((taskInfo.isMulti() || taskInfo.isMultiList()) && fileCount > 0){
							fileName = resource.getString(R.string.multifile_msg_f, fileName, fileCount);
							this.destText.append(resource.getString(R.string.multifile_msg_f, this.sourceText.toString(), fileCount));
						}
						else{
							this.destText.append(this.sourceText.toString());
						}
					}
					else{
						if(operateStringId != 0){
							opLabel.setText(resource.getString(operateStringId));
						}
						else{
							opLabel.setText("");
						}
						jobCategoryImage.setImageResource(operateBitampId);
						this.destText.append(resource.getString(R.string.sourcepath)).append(this.sourceText.toString());
					}
				}
				else{
					// Unrecognised types show the command's wire name followed by the source text.
					this.destText.append(cmdType.getWireName()).append(": ").append(this.sourceText.toString());
				}

				// 상세 정보 View 의 표시 또는 감추기
				View detailsView = row.findViewById(R.id.sfljobhistorylistcell_detailsview);
				// Row expansion. An open row whose id was just toggled slides in; if its window
				// index differs from the list's selected position, collapseTask is posted to
				// scroll to it after 500 ms. A row that was just closed slides out. Other rows set
				// visibility directly, so recycled rows match the expanded set without animating.
				// lastToggledId is reset after animating so the animation plays only once.
				if(detailsView != null){
					if(this.expandedIds.contains((Integer)(int)taskId)){
						if(this.lastToggledId != taskId) {
							detailsView.setVisibility(View.VISIBLE);
						} else {
							MediaUtils.animateViewSlideBack(detailsView, row, true, false);
							this.lastToggledId = 0;
							if(pos != this.activity.historyList.getSelectedItemPosition()) {
								// scroll to the expanded item shortly after
								collapseTask.setScrollPosition(pos);
								row.postDelayed(collapseTask, 500L);
							}
						}
						// Expanded rows and the last selected row use bold labels.
						contactLabel.setTypeface(null, android.graphics.Typeface.BOLD);
						fileNameLabel.setTypeface(null, android.graphics.Typeface.BOLD);
					}
					else{
						if(this.lastToggledId != taskId) {
							detailsView.setVisibility(View.GONE);
						} else {
							MediaUtils.animateViewSlide(detailsView, row, false, false);
							this.lastToggledId = 0;
						}
						if(this.selectedId == taskId) {
							contactLabel.setTypeface(null, android.graphics.Typeface.BOLD);
							fileNameLabel.setTypeface(null, android.graphics.Typeface.BOLD);
						} else {
							contactLabel.setTypeface(null, android.graphics.Typeface.NORMAL);
							fileNameLabel.setTypeface(null, android.graphics.Typeface.NORMAL);
						}
					}
					// Both colour variables are text colours: the first is for the path label and
					// the second for the name label.
					contactLabel.setTextColor(fgColor);
					fileNameLabel.setTextColor(bgColor);
					contactLabel.setText(contactText);
					fileNameLabel.setText(fileName);
				}

				// 전송위치 정보를 설정한다.
				contactLabel = (TextView)row.findViewById(R.id.sfljobhistorylistcell_tasksrcpath);
				contactLabel.setTextColor(fgColor);
				// destText still holds the source line built above at this point.
				contactLabel.setText(this.destText.toString());

				contactLabel = (TextView)row.findViewById(R.id.sfljobhistorylistcell_taskdstpath);
				contactLabel.setTextColor(fgColor);
				// The target line is hidden when the command type has no path label.
				int pathLabelId = this.getPathLabelId(this.taskInfo);
				this.destText.delete(0, this.destText.length());
				if(pathLabelId == 0){
					contactLabel.setVisibility(View.GONE);
				}
				else{
					// SENDFILE targets are recipients. The first recipient comes from the cache or
					// from page 0's first line, and the record's last-send-time field is used as
					// the recipient count; with 3, multirecipient_msg_f is filled with the name
					// and 2.
					if(net.zenvalin.android.client.common.CommandType.SENDFILE == cmdType){
						contactLabel.setVisibility(View.VISIBLE);
						this.destText.append(resource.getString(pathLabelId));
						fileName = (String)this.deviceNames.get((Integer)(int)taskId);
						if(fileName == null){
							this.jobRecord.loadPages(0);
							if(this.jobRecord.fetchPageWith(this.currentTransfer, false, false, true)){
								bFound = true;
								fileName = this.currentTransfer.getFirstLine();
							}
							this.jobRecord.releasePages();
						}
						if(fileName != null && !fileName.isEmpty()){
							fileCount = (int)this.jobRecord.getLastSendTime();
							if(fileCount > 1){
								this.destText.append(resource.getString(R.string.multirecipient_msg_f, fileName.toString(), fileCount - 1));
							}
							else{
								this.destText.append(fileName);
							}
						}
						contactLabel.setText(this.destText.toString());
					}
					else{
						contactLabel.setVisibility(View.VISIBLE);
						// Other types show the record's url, then ">\t" when that url is
						// non-empty, then the command's target path with native separators.
						this.destText.append(resource.getString(pathLabelId)).append(this.jobRecord.getUrl());
						if(!this.jobRecord.getUrl().isEmpty()) {
							this.destText.append(">\t");
						}
						this.destText.append(TextUtil.toNativeSeparators(this.taskInfo.getTargetPathName()));
						contactLabel.setText(this.destText.toString());
					}
				}
				
				// 상태 정보 표시를 설정한다.
				TextView statusLabel = (TextView)row.findViewById(R.id.sfljobhistorylistcell_jobstatus);
				ResultCode rcode = this.jobRecord.getLastResult();
				View retryBtn = (View)row.findViewById(R.id.sfljobhistorylistcell_retrybtn);
				View refreshBtn = (View)row.findViewById(R.id.sfljobhistorylistcell_refreshbtn);
				View gotoBtn = (View)row.findViewById(R.id.sfljobhistorylistcell_gotobtn);
				View viewBtn = (View)row.findViewById(R.id.sfljobhistorylistcell_viewbtn);
				View detailBtn = row.findViewById(R.id.sfljobhistorylistcell_detailsbtn);
				View cancelBtn = (View)row.findViewById(R.id.sfljobhistorylistcell_cancelbtn);
				View deleteBtn = (View)row.findViewById(R.id.sfljobhistorylistcell_removebtn);
				View progressBox = row.findViewById(R.id.sfljobhistorylistcell_progressstatusbox);
				// A record whose offset has reached its total count is treated as stalled
				// (isStalledMate); with a total of 0, any non-negative offset counts as stalled.
				int nTotal = this.jobRecord.getTotalCount();
				boolean isPending = this.activity.taskManager.isPendingId(taskId);
				boolean isStalledMate = false;
				if(this.jobRecord.getOffset() >= nTotal){
					isStalledMate = true;
				}
				TextView infoStatusLabel = (TextView)row.findViewById(R.id.sfljobhistorylistcell_jobinfostatus);
				int statusStringId = 0;
				// Status text, in order. Done counts as failure when the page-number field is
				// nonzero. A device receive that is neither done nor successful is always failure.
				// Then come canceled, pending (refreshing if stalled with a positive total) and
				// error-pending. Anything else is failure.
				if(ResultCode.MRET_SUCCESS == rcode || ResultCode.MRET_ERR_DONE == rcode){
					if(ResultCode.MRET_ERR_DONE == rcode){
						if(this.jobRecord.getPageNumber() > 0){
							statusStringId = R.string.status_fail;
						}
						else{
							statusStringId = R.string.status_done;
						}
					}
					else{
						statusStringId = R.string.status_success;
					}
				}
				else if(net.zenvalin.android.client.common.CommandType.DEVRECV == cmdType){
					statusStringId = R.string.status_fail;
				}
				else if(ResultCode.MRET_ERR_CANCELED == rcode){
					statusStringId = R.string.status_canceled;
				}
				else if(ResultCode.MRET_PENDING == rcode || isPending){
					if(nTotal > 0 && isStalledMate){
						statusStringId = R.string.status_refreshing;
					}
					else{
						statusStringId = R.string.status_pending;
					}
				}
				else if(ResultCode.MRET_ERR_PENDING == rcode){
					if(nTotal <= 0 || isStalledMate){
						statusStringId = R.string.status_err_pending;
					}
					else{
						statusStringId = R.string.status_err_pending;
					}
				}
				else{
					statusStringId = R.string.status_fail;
				}
				// Success, done and pending get the highlight background; every other status,
				// including refreshing and the error states, gets the dark one.
				if(statusStringId == R.string.status_success || statusStringId == R.string.status_done || statusStringId == R.string.status_pending){
					infoStatusLabel.setBackgroundColor(0xFFB388FF);						
				}
				else{
					infoStatusLabel.setBackgroundColor(0xFF3E3E50);						
				}
				if(statusStringId != 0){
					infoStatusLabel.setText(statusStringId);
				}
				else{
					infoStatusLabel.setText("");
				}
				// Collapsed rows stop here; everything below writes to the action, progress and
				// result views.
				if(detailsView.getVisibility() != View.VISIBLE){
					return row;
				}
				else if(ResultCode.MRET_SUCCESS == rcode || ResultCode.MRET_ERR_DONE == rcode){
					retryBtn.setVisibility(View.GONE);
					refreshBtn.setVisibility(View.GONE);
					if(net.zenvalin.android.client.common.CommandType.DEVRECV == cmdType){
						statusLabel.setVisibility(View.GONE);
					}
					else{
						statusLabel.setVisibility(View.VISIBLE);
						if(statusStringId == 0){
							statusLabel.setText("");
						}
						else{
							statusLabel.setText(statusStringId);
						}
					}
					if(net.zenvalin.android.client.common.CommandType.SENDFILE == cmdType){
						gotoBtn.setVisibility(View.GONE);
						if(net.zenvalin.store.MsgType.SendFileTransferDone == this.jobRecord.getMessageType()){
							cancelBtn.setVisibility(View.GONE);
						}
						else{
							cancelBtn.setVisibility(View.VISIBLE);
							if(cancelBtn instanceof TextView){
								TextView b = (TextView)cancelBtn;
								b.setText(this.jobRecord.isPaused() ? R.string.resume : R.string.stop);
							}
						}
					}
					else{
						gotoBtn.setVisibility(View.VISIBLE);
						cancelBtn.setVisibility(View.GONE);
					}
					// The view button appears only when the relevant path is empty: the command
					// path for MKFILE, the target for other types. Further down it is hidden again
					// for SENDFILE and multi-item commands.
					if(net.zenvalin.android.client.common.CommandType.MKFILE == this.taskInfo.getType()){
						viewBtn.setVisibility(this.taskInfo.getPathName().isEmpty() ? View.VISIBLE : View.GONE);
					}
					else{
						viewBtn.setVisibility(this.taskInfo.getTarget().isEmpty() ? View.VISIBLE : View.GONE);
					}
					deleteBtn.setVisibility(View.VISIBLE);
					progressBox.setVisibility(View.GONE);
				}
				else if(net.zenvalin.android.client.common.CommandType.DEVRECV == cmdType){
					statusLabel.setVisibility(View.GONE);
					retryBtn.setVisibility(View.GONE);
					refreshBtn.setVisibility(View.GONE);
					if(this.taskInfo.isDirOrMultiOrList()){
						gotoBtn.setVisibility(nTotal > 0 ? View.VISIBLE : View.GONE);
					}
					else{
						gotoBtn.setVisibility(View.GONE);
					}
					viewBtn.setVisibility(View.GONE);
					cancelBtn.setVisibility(View.GONE);
					deleteBtn.setVisibility(View.VISIBLE);
					progressBox.setVisibility(View.GONE);
				}
				else if(ResultCode.MRET_ERR_CANCELED == rcode){
					statusLabel.setVisibility(View.VISIBLE);
					if(statusStringId == 0){
						statusLabel.setText("");
					}
					else{
						statusLabel.setText(statusStringId);
					}
					retryBtn.setVisibility(View.VISIBLE);
					refreshBtn.setVisibility(View.GONE);
					gotoBtn.setVisibility(View.GONE);
					viewBtn.setVisibility(View.GONE);
					cancelBtn.setVisibility(View.GONE);
					deleteBtn.setVisibility(View.VISIBLE);
					progressBox.setVisibility(View.GONE);
				}
				else if(ResultCode.MRET_PENDING == rcode || isPending){
					statusLabel.setVisibility(View.VISIBLE);
					if(statusStringId == 0){
						statusLabel.setText("");
					}
					else{
						statusLabel.setText(statusStringId);
					}
					retryBtn.setVisibility(View.GONE);
					refreshBtn.setVisibility(View.GONE);
					gotoBtn.setVisibility(View.GONE);
					viewBtn.setVisibility(View.GONE);
					if(net.zenvalin.android.client.common.CommandType.MKFILE == this.taskInfo.getType()){
						cancelBtn.setVisibility(View.GONE);
					}
					else{
						if(net.zenvalin.android.client.common.CommandType.SENDFILE == this.taskInfo.getType()){
							if(cancelBtn instanceof TextView){
								TextView cb = (TextView)cancelBtn;
								cb.setText(R.string.cancel);								
							}
						}
						cancelBtn.setVisibility(View.VISIBLE);
						if(cancelBtn instanceof TextView){
							TextView cb = (TextView)cancelBtn;
							cb.setText(R.string.cancel);								
						}
						if(this.jobRecord.isPaused()){
							cancelBtn.setEnabled(false);
						}
						else{
							cancelBtn.setEnabled(true);
						}
					}
					deleteBtn.setVisibility(View.GONE);
			        // A stalled pending task drops its transferIds entry and leaves the progress
			        // box unchanged.
			        if(nTotal > 0 && isStalledMate){
			        	if(nTotal > 0 && isStalledMate){
			        		this.transferIds.remove(this.jobRecord.getFileId());
			        	}
			        }
			        else{
			        	progressBox.setVisibility(View.VISIBLE);
			        	ProgressBar pb = (ProgressBar)row.findViewById(R.id.sfljobhistorylistcell_progressbar);
			        	TextView subPbTitle = (TextView)row.findViewById(R.id.sfljobhistorylistcell_subtaskdesc);
			        	ProgressBar subPb = (ProgressBar)row.findViewById(R.id.sfljobhistorylistcell_subprogressbar);
			            // The record's offset and sent-bytes field go into progressModel, whose
			            // chunk counts set the overall bar.
			            this.progressModel.update(this.jobRecord.getOffset(), this.jobRecord.getSentBytes());
			            pb.setMax(this.progressModel.getTotalChunks());
			            pb.setProgress(this.progressModel.getProgressChunks());
				        if(nTotal > 0){
				        	subPbTitle.setVisibility(View.VISIBLE);
				        	subPb.setVisibility(View.VISIBLE);
				        	// The sub-task progress reads the page at the record's offset. The
				        	// page 0 result in bFound is reused only when that offset is 0;
				        	// otherwise the page is loaded here.
				        	int pageNum = (int)this.jobRecord.getOffset();
				        	if(pageNum > 0){
				        		bFound = false;
				        	}
				        	// page 0 may already have been fetched above
				        	if(!bFound){
								this.jobRecord.loadPages(pageNum);
								if(this.jobRecord.fetchPageWith(this.currentTransfer, false, false, true)){
									bFound = true;
								}
				        	}
			        		if(bFound){
			        			// When the page count differs from the one stored for this file
			        			// id, the new count is stored and the change is logged. The first
			        			// count seen for a file id is stored without logging.
			        			java.lang.Object tcount = this.transferIds.get(this.jobRecord.getFileId());
			        			boolean bNeedLog = !(tcount != null && tcount.equals(this.currentTransfer.getPageCount()));
			        			if(bNeedLog){
			        				this.transferIds.put(this.jobRecord.getFileId(), this.currentTransfer.getPageCount());
			        				if(tcount != null){
			        					app.archive.IoUtils.reportMessage("task " + this.jobRecord.getFileId() + ": sub-task " + tcount + " -> " + this.currentTransfer.getPageCount());
			        				}
			        			}
			        			// Sub-progress uses the entry's second packed value as done and
			        			// its first as total. SENDFILE titles it with the recipient
			        			// device; other types use the path and formatted sizes.
			        			long doneSize = this.currentTransfer.getSecondPacked();
			        			long totalSize = this.currentTransfer.getFirstPacked();
			        			if(net.zenvalin.android.client.common.CommandType.SENDFILE == cmdType){
			        				subPbTitle.setText(R.string.recipientdevice);
			        				subPbTitle.append(this.currentTransfer.getPath());
			        			}
			        			else{
			        				subPbTitle.setText(this.currentTransfer.getPath() + " ( " + MediaUtils.formatFileSize(doneSize) + " / " + MediaUtils.formatFileSize(totalSize) + " )");
			        			}
			    	            this.progressModel.update(doneSize, totalSize);
			    	            subPb.setMax(this.progressModel.getTotalChunks());
			    	            subPb.setProgress(this.progressModel.getProgressChunks());
			        		}
			        		else{
			        			// No entry on that page, so the stored count is forgotten.
			        			this.transferIds.remove(this.jobRecord.getFileId());
			        		}
				        	// Releases the page loaded at pageNum, or releases again after the
				        	// page 0 read above.
				        	this.jobRecord.releasePages();
				        }
				        else{
				        	subPbTitle.setVisibility(View.GONE);
				        	subPb.setVisibility(View.GONE);
				        }
				    }
			        // Pending rows ask the activity's refresh timer for another pass in 500 ms, so
			        // progress keeps updating while any pending row is bound.
			        this.activity.refreshTimer.scheduleRefresh(500L);
				}
				else if(ResultCode.MRET_ERR_PENDING == rcode && (nTotal <= 0 || isStalledMate)){
					statusLabel.setVisibility(View.VISIBLE);
					if(statusStringId == 0){
						statusLabel.setText("");
					}
					else{
						statusLabel.setText(statusStringId);
					}
					retryBtn.setVisibility(View.GONE);
					refreshBtn.setVisibility(View.VISIBLE);
					gotoBtn.setVisibility(View.GONE);
					viewBtn.setVisibility(View.GONE);
					cancelBtn.setVisibility(View.GONE);
					deleteBtn.setVisibility(View.VISIBLE);
					progressBox.setVisibility(View.GONE);
				}
				else{
					statusLabel.setVisibility(View.VISIBLE);
					if(statusStringId == 0){
						statusLabel.setText("");
					}
					else{
						statusLabel.setText(statusStringId);
					}
					retryBtn.setVisibility(View.VISIBLE);
					refreshBtn.setVisibility(View.GONE);
					gotoBtn.setVisibility(View.GONE);
					viewBtn.setVisibility(View.GONE);
					cancelBtn.setVisibility(View.GONE);
					deleteBtn.setVisibility(View.VISIBLE);
					progressBox.setVisibility(View.GONE);
				}

				// 완료 결과 표시를 설정한다.
		        View completeView = row.findViewById(R.id.sfljobhistorylistcell_result);
				// Count summaries for SENDFILE and multi-item commands; the view button is hidden
				// and the details button shown. For finished SENDFILE and other multi-item tasks,
				// successes = offset − batch size (cancels) − page number (errors): offset 10,
				// batch 2 and page 1 give 7 successes.
				if(net.zenvalin.android.client.common.CommandType.SENDFILE == cmdType || this.taskInfo.isDirOrMultiOrList()){
					viewBtn.setVisibility(View.GONE);
					detailBtn.setVisibility(View.VISIBLE);
					if(net.zenvalin.android.client.common.CommandType.DEVRECV == cmdType){
						((TextView)row.findViewById(R.id.sfljobhistorylistcell_done)).setText(resource.getString(R.string.recvcnt_f, nTotal));					        	        
						((TextView)row.findViewById(R.id.sfljobhistorylistcell_donebyrelay)).setText("");
						((TextView)row.findViewById(R.id.sfljobhistorylistcell_total)).setText(resource.getString(R.string.totalcnt_f, this.jobRecord.getSentBytes()));	
						// Device receive shows received and total counts only, never the result
						// box.
						completeView.setVisibility(View.GONE);
					}
					else if(net.zenvalin.android.client.common.CommandType.SENDFILE == cmdType){
						((TextView)row.findViewById(R.id.sfljobhistorylistcell_done)).setText(resource.getString(R.string.sendfile_donedevcnt_f, this.jobRecord.getOffset()));					        	    
						((TextView)row.findViewById(R.id.sfljobhistorylistcell_donebyrelay)).setText("");
						((TextView)row.findViewById(R.id.sfljobhistorylistcell_total)).setText(resource.getString(R.string.sendfile_totaldevcnt_f, this.jobRecord.getSentBytes()));	
			            if(ResultCode.MRET_SUCCESS == rcode || ResultCode.MRET_ERR_DONE == rcode){
				            int doneCount = (int)this.jobRecord.getOffset();
				            int cancelCount = this.jobRecord.getBatchSize();
				            int errCount = this.jobRecord.getPageNumber();
			            	completeView.setVisibility(View.VISIBLE);
			            	((TextView)row.findViewById(R.id.sfljobhistorylistcell_successcnt)).setText(resource.getString(R.string.sendfile_successdevcnt_f, doneCount - cancelCount - errCount));
			            	((TextView)row.findViewById(R.id.sfljobhistorylistcell_cancelcnt)).setText(resource.getString(R.string.sendfile_canceldevcnt_f, cancelCount));
			            	((TextView)row.findViewById(R.id.sfljobhistorylistcell_errcnt)).setText(resource.getString(R.string.sendfile_errdevcnt_f, errCount));
			            }
			            else{
			            	completeView.setVisibility(View.GONE);
			            }
					}
					else{
						((TextView)row.findViewById(R.id.sfljobhistorylistcell_done)).setText(resource.getString(R.string.donecnt_f, this.jobRecord.getOffset()));					        	    
						((TextView)row.findViewById(R.id.sfljobhistorylistcell_donebyrelay)).setText(resource.getString(R.string.donebyrelaycnt_f, this.jobRecord.getTimestamp()));
						((TextView)row.findViewById(R.id.sfljobhistorylistcell_total)).setText(resource.getString(R.string.totalcnt_f, this.jobRecord.getSentBytes()));	
			            if(ResultCode.MRET_SUCCESS == rcode || ResultCode.MRET_ERR_DONE == rcode){
				            int doneCount = (int)this.jobRecord.getOffset();
				            int cancelCount = this.jobRecord.getBatchSize();
				            int errCount = this.jobRecord.getPageNumber();
			            	completeView.setVisibility(View.VISIBLE);
			            	((TextView)row.findViewById(R.id.sfljobhistorylistcell_successcnt)).setText(resource.getString(R.string.successcnt_f, doneCount - cancelCount - errCount));
			            	((TextView)row.findViewById(R.id.sfljobhistorylistcell_cancelcnt)).setText(resource.getString(R.string.cancelcnt_f, cancelCount));
			            	((TextView)row.findViewById(R.id.sfljobhistorylistcell_errcnt)).setText(resource.getString(R.string.errcnt_f, errCount));
			            }
			            else{
			            	completeView.setVisibility(View.GONE);
			            }
					}
				}
				else{
					detailBtn.setVisibility(View.GONE);
					// Single-item commands show sizes: formatted byte sizes, or for MKFILE the
					// same fields as seconds. The result box is always hidden for them.
					if(net.zenvalin.android.client.common.CommandType.DEVRECV == cmdType){
						((TextView)row.findViewById(R.id.sfljobhistorylistcell_done)).setText(resource.getString(R.string.donesize_f, MediaUtils.formatFileSize(this.jobRecord.getOffset())));					        	    
						((TextView)row.findViewById(R.id.sfljobhistorylistcell_donebyrelay)).setText("");
						((TextView)row.findViewById(R.id.sfljobhistorylistcell_total)).setText(resource.getString(R.string.totalsize_f, MediaUtils.formatFileSize(jobRecord.getSentBytes()), ""));					        	    
					}
					else if(net.zenvalin.android.client.common.CommandType.MKFILE == this.taskInfo.getType()){
						((TextView)row.findViewById(R.id.sfljobhistorylistcell_done)).setText(resource.getString(R.string.donesize_f, String.format("%1$d %2$s", jobRecord.getOffset(), "secs")));
						((TextView)row.findViewById(R.id.sfljobhistorylistcell_donebyrelay)).setText(resource.getString(R.string.donebyrelaysize_f, String.format("%1$d %2$s", jobRecord.getTimestamp(), "secs")));
						((TextView)row.findViewById(R.id.sfljobhistorylistcell_total)).setText(resource.getString(R.string.totalsize_f, String.format("%1$d %2$s", jobRecord.getSentBytes(), "secs")));
					}
					else{
						((TextView)row.findViewById(R.id.sfljobhistorylistcell_done)).setText(resource.getString(R.string.donesize_f, MediaUtils.formatFileSize(this.jobRecord.getOffset())));					        	    
				        ((TextView)row.findViewById(R.id.sfljobhistorylistcell_donebyrelay)).setText(resource.getString(R.string.donebyrelaysize_f, MediaUtils.formatFileSize(this.jobRecord.getTimestamp()), ""));					        	    
					    ((TextView)row.findViewById(R.id.sfljobhistorylistcell_total)).setText(resource.getString(R.string.totalsize_f, MediaUtils.formatFileSize(this.jobRecord.getSentBytes()), ""));						        	    
					}
		            completeView.setVisibility(View.GONE);
				}
				
				// 작업한 날짜를 설정한다.
				contactLabel = (TextView)row.findViewById(R.id.sfljobhistorylistcell_jobdate);
				// The record's remark is split into eight-character pieces. The first is formatted
				// as the date and the second as the time, joined by two spaces.
				String[] dateParts= TextUtil.splitEightChars(this.jobRecord.getRemark());
				contactLabel.setText(TextUtil.formatKoreanDate(dateParts[0], ",", ".", "."));
				contactLabel.append("  ");
				contactLabel.append(TextUtil.formatShortDate(dateParts[1], ":"));
				
				// 버튼 리스너 설정을 한다.
				rowClickListener.bindButtons(retryBtn, refreshBtn, gotoBtn, viewBtn, detailBtn, cancelBtn, deleteBtn, taskId);
				retryBtn.setOnClickListener(rowClickListener);
				refreshBtn.setOnClickListener(rowClickListener);
				gotoBtn.setOnClickListener(rowClickListener);
				viewBtn.setOnClickListener(rowClickListener);
				detailBtn.setOnClickListener(rowClickListener);
				cancelBtn.setOnClickListener(rowClickListener);
				deleteBtn.setOnClickListener(rowClickListener);
				return row;
	        }
	    }
        // Blank row for positions outside the window, ids of 0 or below, or failed loads. It
        // clears the text fields and hides every button and the progress box, so a recycled row
        // shows no stale task.
        TextView tview = (TextView)row.findViewById(R.id.sfljobhistorylistcell_taskoperation);
        tview.setTextColor(0xFFFFFFFF);
        tview.setText("");
        tview = (TextView)row.findViewById(R.id.sfljobhistorylistcell_tasksrcpath);
        tview.setTextColor(0xFFFFFFFF);
        tview.setText("");
        tview = (TextView)row.findViewById(R.id.sfljobhistorylistcell_taskdstpath);
        tview.setTextColor(0xFFFFFFFF);
        tview.setText("");
        tview = (TextView)row.findViewById(R.id.sfljobhistorylistcell_jobstatus);
        tview.setText("");
        tview = (TextView)row.findViewById(R.id.sfljobhistorylistcell_jobdate);
        tview.setText("");
        View view = row.findViewById(R.id.sfljobhistorylistcell_retrybtn);
        view.setVisibility(View.GONE);
        view = row.findViewById(R.id.sfljobhistorylistcell_refreshbtn);
        view.setVisibility(View.GONE);
        view = row.findViewById(R.id.sfljobhistorylistcell_gotobtn);
        view.setVisibility(View.GONE);
        view = row.findViewById(R.id.sfljobhistorylistcell_viewbtn);
        view.setVisibility(View.GONE);
        view = row.findViewById(R.id.sfljobhistorylistcell_detailsbtn);
        view.setVisibility(View.GONE);
        view = row.findViewById(R.id.sfljobhistorylistcell_progressstatusbox);
        view.setVisibility(View.GONE);
        view = row.findViewById(R.id.sfljobhistorylistcell_cancelbtn);
        view.setVisibility(View.GONE);
        view = row.findViewById(R.id.sfljobhistorylistcell_removebtn);
        view.setVisibility(View.GONE);
	    return row;
	}

	/**
	 * Forgets every stored page count, so the next progress pass stores counts again without
	 * logging changes.
	 */
	public void clearTransferIds() {
		this.transferIds.clear();
	}
}
