/*
 * Backs the list of receive tasks with rows built from the activity's task manager, held in
 * `activity.scanChecker`. Each row reads a position's task by copying it into the one reusable
 * `tempTask` instance. Rows show the file name or group text, counts or sizes, a timestamp, and
 * progress bars that appear only while the task is active. A tap on a task that has subtasks
 * selects it and switches to the subtask panel. A tap on a task without subtasks opens its
 * received file, or shows a failure toast.
 */
package net.zenvalin.android.client.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.ProgressTracker;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.store.TransferStats;
import net.zenvalin.store.WaitSendInfo;

class TaskListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	final SFLNearDevReceiveActivity activity;
	/**
	 * Scratch copy that every lookup overwrites, so a row's data is valid only until the next
	 * `getItem` or `getView` call.
	 */
	private TaskState tempTask;
	private LayoutInflater inflater;
	private Resources resources;
	/**
	 * Id of the task last opened into the subtask panel; its row is drawn bold, and 0 matches no
	 * task.
	 */
	private int selectedId;
	private StringBuffer textBuffer;
	/**
	 * Reused stats record; its `startTime` field is read as the number of bytes transferred so
	 * far.
	 */
	private TransferStats fileInfo;	
	private ProgressTracker progressCalc;
	private Calendar calendar;
	/**
	 * Created lazily from the first task's `DownloadManager` on first click, then reused for every
	 * later click.
	 */
	WaitSendInfo taskInfo;
	TransferCommand pathHolder;
	
	Toast toast;
	
	
	TaskListAdapter(SFLNearDevReceiveActivity activity) {
		this.activity = activity;
		this.tempTask = new TaskState(activity);
		this.inflater = null;
		this.resources = null;
		this.selectedId = 0;
		
		textBuffer = new StringBuffer();
		fileInfo = new TransferStats();
		progressCalc = new ProgressTracker();
		
		calendar = Calendar.getInstance();
	  taskInfo = null;
	  pathHolder = null;
		toast = null;
		
		inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	}//end of Constructor

	@Override
	public int getCount() {
		return activity.scanChecker.size();
	}//end of getCount()

	@Override
	public Object getItem(int position) {
		TaskState ret = null;
		try {
			// Returns the shared `tempTask` itself, not a new object, or null on a missing task or
			// an out-of-range position.
			ret = activity.scanChecker.copyTaskAt(position, tempTask);
		} catch (Exception e) {
		}
		
		return ret;
	}//end of getItem()

	@Override
	public long getItemId(int position) {
		// 작업 리스트에서는 position 위치에 있는 작업의 키값을 ID로 사용한다.
		long ret = 0;
		try {
			// A position that is out of range or empty yields id 0, which `onItemClick` treats as
			// no task.
			ret = activity.scanChecker.getTaskIdAt(position);
		} catch (Exception e) {
		}
		return ret;
	}//end of getItemId()

	@Override
	public View getView(int position, View child, ViewGroup parent) {
		TaskState taskItem = null;
		if( resources == null ) {
			resources = activity.getResources();
		}
		
		if (child == null) {
			child = inflater.inflate( R.layout.sflneardevrecvtasklistcell, parent, false);
		}//end of if
		
		// `copyTaskAt` returns its destination, so `taskItem` and `tempTask` are the same object
		// whenever this is non-null.
		taskItem = activity.scanChecker.copyTaskAt(position, tempTask);
  	// A recycled view may still hold another task's text, so all fields are blanked and the
  	// progress box hidden before returning.
  	if( taskItem == null || taskItem.transfer == null ) {
  			TextView temp = ((TextView)child.findViewById(R.id.sflneardevrecvtasklistcell_tasksrcpath));
				temp.setTextColor( 0xff111111 );
				temp.setText("");
				
				((TextView)child.findViewById(R.id.sflneardevrecvtasklistcell_done)).setText("");
				((TextView)child.findViewById(R.id.sflneardevrecvtasklistcell_total)).setText("");
				((TextView)child.findViewById(R.id.sflneardevrecvtasklistcell_jobdate)).setText("");
				
				child.findViewById( R.id.sflneardevrecvtasklistcell_progressstatusbox ).setVisibility( View.GONE );
			
			return child;
  	}//end of if
  	
  	
			Resources res = activity.getResources();
  		
  		// 1.. 결과 목록 표시 정보를 표시
  		// 1-1. 작업 크기/그룹 정보
  		textBuffer.delete(0, textBuffer.length());
  		if( taskItem.multi ) {
    		if( !taskItem.subTitle.isEmpty() ) {
    			textBuffer.append( taskItem.subTitle );
    		}
    		else {
					if( taskItem.totalFiles > 1 ) {
						// For groups with several files, the current name is shown with the
						// remaining count; for example, `totalFiles` 5 passes 4.
						textBuffer.append(res.getString(R.string.multifile_msg_f, taskItem.currentFile, taskItem.totalFiles - 1));
					}
					else {
						// Before the first file name arrives, `currentFile` is empty, so the
						// previous file name is shown instead.
						textBuffer.append( taskItem.currentFile.isEmpty() ? taskItem.prevFile : taskItem.currentFile );
					}
    		}
  		}
  		else {
  			textBuffer.append( taskItem.currentFile.isEmpty() ? taskItem.prevFile : taskItem.currentFile );
  		}//end of else
  		
  		final TextView sendpath = (TextView)child.findViewById(R.id.sflneardevrecvtasklistcell_tasksrcpath);
  		// Typeface is set on both branches because recycled views keep whatever style the previous
  		// row left.
  		final boolean itemSelected = ( selectedId == taskItem.id);
  		sendpath.setVisibility( View.VISIBLE );
  		sendpath.setTextColor( 0xff111111 );
  		if( itemSelected ) {
 				sendpath.setTypeface(null, Typeface.BOLD);
  		}//end of if
  		else {
  			sendpath.setTypeface(null, Typeface.NORMAL);
  		}//end of else
  		
  		sendpath.setText( textBuffer.toString() );
  			
  		
  		// 1-2. 작업 진행/완료 계수
  		textBuffer.delete(0, textBuffer.length());
  		
  		TextView done = (TextView)child.findViewById(R.id.sflneardevrecvtasklistcell_done);
  		if(  taskItem.multi ) {
  			if( resources != null ) {
			  	done.setText( resources.getString(R.string.recvcnt_f, taskItem.prevFileCount) );  				
  			}
  			else {
  				// `tempTask` is the same instance as `taskItem` here, so this shows the same value
  				// as the formatted branch.
  				done.setText( String.valueOf(tempTask.prevFileCount) );
  			}
  		}
  		else {
	    	if( resources != null ) {
		  		done.setText( res.getString(R.string.recvsize_f, MediaUtils.formatFileSize(taskItem.totalSize)) );
	    	}
	    	else {
	    		done.setText( MediaUtils.formatFileSize(taskItem.totalSize) );
	    	}
  		}//end of else

  		TextView total = (TextView)child.findViewById( R.id.sflneardevrecvtasklistcell_total );
  		if( taskItem.multi ) {
  			if( resources != null ) {
    			total.setText( resources.getString(R.string.totalcnt_f, tempTask.totalFiles) );  				
  			}
  			else {
  				total.setText( String.valueOf(taskItem.totalFiles) );
  			}
  		}
  		else {
	  		if( resources != null ) {
	  			total.setText( res.getString(R.string.totalsize_f, MediaUtils.formatFileSize(taskItem.totalBytes)));
	  		}
	  		else {
	  			total.setText( MediaUtils.formatFileSize(taskItem.totalBytes));
	  		}
  		}//end of else

  		// 1-3. 작업 시간 정보를 표기 
  		TextView timestamp = ((TextView) child.findViewById(R.id.sflneardevrecvtasklistcell_jobdate));
  		// The calendar is reused across rows; the formatted string is split into a date part and a
  		// time part, shown with two spaces between them.
  		calendar.setTimeInMillis( taskItem.timestamp );
  		String crafted = TextUtil.formatCalendar( calendar );
  		String formatted[] = TextUtil.splitEightChars(crafted);
  		crafted = TextUtil.formatKoreanDate(formatted[0], ",", ".", ".");
  		timestamp.setText( crafted );
  		timestamp.append( "  " );
  		timestamp.append( TextUtil.formatShortDate( formatted[1], ":"));  		
  		
  		
  		// 2.프로그레스 바 갱신(해당 작업이 진행 중일 때만 이 항목을 표시한다)
  		View progressbox = child.findViewById( R.id.sflneardevrecvtasklistcell_progressstatusbox );
  		// The progress box is shown only for tasks flagged active; otherwise it is hidden, so
  		// recycled rows lose stale bars.
  		boolean currentProcessing = taskItem.active;
  		if( currentProcessing ) {
  			
  			progressbox.setVisibility( View.VISIBLE );
  			// 2-1. 항목별 진행률 Progress Bar 표시
				{
					// 상위 '프로그레스 바'는 작업 전체의 진행률을 표시
					ProgressBar bar = (ProgressBar)child.findViewById( R.id.sflneardevrecvtasklistcell_progressbar );
					// Group tasks measure overall progress in files done against the file total;
					// single tasks measure bytes read from the transfer stats against `totalSize`.
					if( taskItem.multi ) {
						progressCalc.update(taskItem.prevFileCount, taskItem.totalFiles);
					}//end of if
					else {
		  			taskItem.transfer.getShortStats( (short)taskItem.id, fileInfo );
						progressCalc.update( fileInfo.startTime, taskItem.totalSize );
					}//end of else
					
					bar.setProgress( progressCalc.getProgressChunks() );
					bar.setMax( progressCalc.getTotalChunks());
					
					// 하위 '프로그레스 바'는 개별 항목의 진행률을 표시. (멀티 작업일 때만 표시해 준다)
				  TextView subdesc = (TextView) child.findViewById( R.id.sflneardevrecvtasklistcell_subtaskdesc );
				  subdesc.setVisibility( View.VISIBLE );
  				ProgressBar subbar = (ProgressBar) child.findViewById( R.id.sflneardevrecvtasklistcell_subprogressbar );
  				subbar.setVisibility( View.VISIBLE );
  				
  				if( taskItem.multi ) {
    				// The sub bar tracks the subtask recorded as `prevDone`; it is updated only
    				// when its stats load, and only when `totalSize` is positive, which avoids a
    				// zero total.
    				if( ResultCode.MRET_SUCCESS == taskItem.transfer.getLongStats( taskItem.id, taskItem.prevDone, fileInfo ) ) {
    					long size = fileInfo.startTime;
    					long totalSize = taskItem.totalSize;
    					subdesc.setText(taskItem.prevFile + " ( " + MediaUtils.formatFileSize(size) + " / " + MediaUtils.formatFileSize(totalSize) + " )" );
    					if( totalSize > 0 ) {
	    					progressCalc.update( size, totalSize );
	    					activity.updateProgressBar( subbar, progressCalc.getProgressChunks(), progressCalc.getTotalChunks(), taskItem.prevDone );
    					}//end of if
    				}//end of if
  				}//end of if(multi)
  				else {
    				subdesc.setVisibility( View.GONE );
    				subbar.setVisibility( View.GONE );
  				}//end of else
			}//end of item progress bar
  		}//end of if
  		else {
    		progressbox.setVisibility( View.GONE );
  		}//end of else 
  	
  	return child;
	}//end of getView()
	

  @Override
  public void onItemClick(AdapterView parent, View clickedView, int position, long id) {
  	// The `do`/`while(false)` block lets `break` jump to the subtask panel switch below, while
  	// `return` ends the click entirely.
  	int downloadId = 0;
  	TaskState taskItem = null;
  	do {
  		try {
    		// 1. 하위 태스크 목록이 있는 경우 선택한 작업의 하위 탭으로 이동한다.
				downloadId = activity.scanChecker.getTaskIdAt(position);
				taskItem = activity.scanChecker.copyTaskAt(position, tempTask);
				// A task with at least one subtask always goes to the subtask panel instead of
				// opening a file; an exception during lookup also leads there.
				if( taskItem != null && taskItem.subTaskList != null && taskItem.subTaskList.getCount() > 0 ) {
					break;
				}
				
				if( downloadId <= 0 || taskItem == null) {
					return;
				}//end of if
  		} catch (Exception e) {
  			break;
  		}
  		
  		// 2. 하위 태스크 목록이 없는 작업은 해당 파일을 연다.
  		try {
				DownloadManager transfer = taskItem.transfer;
				if( null == transfer ) {
					return;
				}//end of if
				
				if( null == taskInfo ) {
		  		taskInfo = transfer.newRecord();
		  	}
				if( null == pathHolder ) {
					pathHolder = new TransferCommand();
				}
				
		  	// The record is keyed by the task id narrowed to `short`; its file name is parsed into
		  	// a target and a path.
		  	if( ResultCode.MRET_SUCCESS == transfer.loadRecord( (short)downloadId, taskInfo) ) {
					pathHolder.parseLine( taskInfo.getFileName() );
					// 대상이 지정된 작업은 파일을 열지 않는다.
					if( !pathHolder.getTarget().isEmpty() ) {
						return;
					}//end of if
					
					// 파일이 존재하지 않거나 '폴더' 타입일 경우 적절한 피드백을 준다.
					String path = TextUtil.toNativeSeparators( pathHolder.getTargetPathName() );
					File target = new File( path );
					// Opens only an existing regular file; a missing path or a directory falls
					// through to the failure toast.
					if( target.exists() && target.isFile() ) {
						FileUtils.openFileWith( target, activity, path );
						return;
					}//end of if
		  	}//end of if
		  	
		  	// One toast is reused and cancelled before each show, so repeated taps replace the
		  	// message instead of queueing copies.
		  	if( null == toast ) {
		  		toast = Toast.makeText(activity, R.string.viewfile_fail_msg, Toast.LENGTH_LONG);
		  		toast.show();
		  	}//end of if
		  	else {
		  		toast.cancel();
		  		toast.setText(R.string.viewfile_fail_msg);
		  		toast.show();
		  	}//end of else
  		} catch (Exception e) {
  			// nothing
  		}
  		// Ends the file-open path so the panel switch below runs only after a `break`.
  		return;
  	}while(false);
  	
  	// Guards against id 0, the value returned for bad positions.
  	if( downloadId > 0 ) {
  		selectedId = downloadId;
  		// Redraws the list so the new `selectedId` row turns bold before the panel takes over.
  		notifyDataSetChanged();
  		// 서브 태스크 패널 모드 표시 전환
  		activity.subTaskPanel.onTaskChanged(downloadId);
  		activity.subTaskPanel.show();
  		activity.subTaskPanel.refresh(true);
  	}//end of if
  		
  }//end of onItemClick()

	
}//end of TaskListAdapter
