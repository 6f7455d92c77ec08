package net.zenvalin.android.client.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.ProgressTracker;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.TransferStats;
import net.zenvalin.store.WaitSendInfo;

/**
 * Adapter for the sub-task rows of one parent task. Each call copies the parent out of scanChecker
 * into the reused task field, so a row shows the state as of that call.
 */
class SubtaskListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	final SubTaskPanel owner;
	TaskState task;
	TaskInfo item;
	/**
	 * Key of the parent task, not a list index. Zero or less means no parent, and then the count,
	 * item and id are all empty, null or zero.
	 */
	int position;
	
	private StringBuffer textBuffer;
	private TransferStats sizeHolder;
	private ProgressTracker progressCalc;
	
	private WaitSendInfo fileInfo;
	private MessageInfo recvInfo;
	TransferCommand pathHolder;
	
	Toast toast;
	
	SubtaskListAdapter(SubTaskPanel panel) {
		owner = panel;
		task = new TaskState(panel.activity);
		item = new TaskInfo(panel.activity);
	
		position = 0;
		textBuffer = new StringBuffer();
		sizeHolder = new TransferStats();
		progressCalc = new ProgressTracker();
		
		fileInfo = null;
		recvInfo = null;
		pathHolder = null;
		toast = null;
		
		// The inflater is shared with the owning panel and created only on first use.
		if( null == owner.inflater ) {
			owner.inflater = (LayoutInflater) panel.activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		}
	}//end of Constructor

	public TaskState getTask() {
  	// Returns the shared task object, which the next call overwrites, or null when no parent is
  	// set or the key is unknown.
  	return ( position > 0 ? owner.activity.scanChecker.copyTask(position, task) : null);
  }
	
  public void setPosition(int val) {
  	this.position = val;
  }//end of setPosition()


	@Override
	public int getCount() {
		int ret = 0;
		try {
			if( position > 0 ) {
  			TaskState item = owner.activity.scanChecker.copyTask( position, task);
  			if( null != item ) {
  				if( null != item.subTaskList ) {
  					ret = item.subTaskList.getCount();
  				}//end of if
  			}//end of if
			}//end of if
		} catch (Exception e) {
			e.printStackTrace();
		}
  	return ret;
  }//end of getCount()


	@Override
	public Object getItem(int position) {
		TaskInfo ret = null;
  	try {
  		if( this.position > 0 ) {
  			TaskState item = owner.activity.scanChecker.copyTask( this.position, task);
				if( null != item ) {
					if( null != item.subTaskList ) {
						// A fresh TaskInfo is built here, so the caller's item is not overwritten
						// by later getView calls, which reuse this.item.
						TaskInfo info = new TaskInfo(owner.activity);
						if( item.subTaskList.fillInfoAt(position, info)) {
							ret = info;				
						}//end of if
					}//end of if
				}//end of if
			}//end of if
  	} catch (Exception e) {
  		e.printStackTrace();
  	}
  	return ret;
	}//end of getItem()


	@Override
	public long getItemId(int position) {
		long ret = 0;
		try {
			if( this.position > 0 ) {
				TaskState item = owner.activity.scanChecker.copyTask( this.position, task);
				if( null != item ) {
					if( null != item.subTaskList ) {
						ret = item.subTaskList.getTaskId(position);
					}//end of if
				}//end of if
			}//end of if
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}//end of getItemId()


	@Override
	public View getView(int position, View child, ViewGroup parent) {
		if (child == null) {
			child = owner.inflater.inflate( R.layout.sflneardevreceivesubtaskviewcell, parent, false);
		}//end of if
		
		TaskState parentTask = null;
		TaskInfo item = null;
		try {
			if( this.position > 0 ) {
				parentTask = owner.activity.scanChecker.copyTask( this.position, task);
				if( null != parentTask ) {
					if( null != parentTask.subTaskList ) {
						// Fills the shared this.item, so the row data is valid only until the next
						// getView or onItemClick.
						if( parentTask.subTaskList.fillInfoAt(position, this.item) ) {
							item = this.item;
						}//end of if
					}//end of if
				}//end of if
			}//end of if
		} catch (Exception e) {
		}
		
		// 작업 리스트가 작업 데이터 객체를 받아오지 못했거나 DownloadManager가 설정 되지 않은 경우 빈 셀을 표시한다.
		if( null == parentTask || null == item || null == parentTask.transfer ) {
  			TextView temp = ((TextView)child.findViewById(R.id.sflneardevreceivesubtaskviewcell_filepath));
				temp.setTextColor( 0xff111111 );
				temp.setText("");
				
				temp = ((TextView)child.findViewById(R.id.sflneardevreceivesubtaskviewcell_done));
				temp.setTextColor( 0xff111111 );
				temp.setText("");
				
				temp = ((TextView)child.findViewById(R.id.sflneardevreceivesubtaskviewcell_total));
				temp.setTextColor( 0xff111111 );
				temp.setText("");
				
				temp = ((TextView)child.findViewById(R.id.sflneardevreceivesubtaskviewcell_jobstatus));
				temp.setText("");
				temp = ((TextView)child.findViewById(R.id.sflneardevreceivesubtaskviewcell_jobdate));
				temp.setText("");
				// Hidden here as well, because a recycled cell may still show the previous row's
				// progress.
				child.findViewById(R.id.sflneardevreceivesubtaskviewcell_progressstatusbox).setVisibility( View.GONE );
			
			return child;
		}//end of if
		
		
		// --------------------------- 작업 데이터 객체의 표시 정보 갱신 ----------------------------
  		DownloadManager transfer = parentTask.transfer;
  		owner.activity.getResources();

  		//*******************  1.. 작업의 대상 파일 경로 정보를 표시
  		((TextView)child.findViewById(R.id.sflneardevreceivesubtaskviewcell_filepath)).setText( item.path);
  			
			//*************** 2.. 현재 진행 정보를 표시
			// 2-1. 항목별 진행률 Progress Bar 표시
			// 2-2. 진행된 크기 / 전체 크기 표시
  		long itemSize = 0;
  		long transSize = 0;
  		View progressbox = child.findViewById(R.id.sflneardevreceivesubtaskviewcell_progressstatusbox);
  		// Only the sub-task whose id equals the parent's current done id, while the parent is
  		// active, shows live figures. Other rows use the stored bytesDone and totalBytes.
  		if( parentTask.active && item.taskId == parentTask.done ) {
  			// 현재 진행중인 항목인 경우 처리
	  			sizeHolder.startTime = 0;
	  			transfer.getLongStats( parentTask.id, item.taskId, sizeHolder );
	  			transSize = sizeHolder.startTime;
	  			// The total comes from the parent's totalSize, which updateProgress sets from the
	  			// size reported with the current item.
	  			itemSize = parentTask.totalSize;
	  			
	  			((TextView)child.findViewById(R.id.sflneardevreceivesubtaskviewcell_done)).setText( MediaUtils.formatFileSize( transSize));
	  			((TextView)child.findViewById(R.id.sflneardevreceivesubtaskviewcell_total)).setText( MediaUtils.formatFileSize( itemSize));
	  			
	  			progressbox.setVisibility( View.VISIBLE );
					// 가. 항목별 진행률을 표시하는 '프로그레스 바' 갱신
					{
						ProgressBar bar = (ProgressBar)child.findViewById( R.id.sflneardevreceivesubtaskviewcell_progressbar );
						progressCalc.update(transSize, itemSize);
	    			owner.activity.updateProgressBar( bar, progressCalc.getProgressChunks(), progressCalc.getTotalChunks(), item.taskId );
					}
  		}//end of if
  		else {  			
    		((TextView)child.findViewById(R.id.sflneardevreceivesubtaskviewcell_done)).setText( MediaUtils.formatFileSize( item.bytesDone));
    		((TextView)child.findViewById( R.id.sflneardevreceivesubtaskviewcell_total)).setText( MediaUtils.formatFileSize( item.totalBytes));
    		progressbox.setVisibility( View.GONE );
  		}//end of else
  		
  		
  		// 3. 항목별 작업 상태 정보는 표기하지 않는다.
			((TextView)child.findViewById(R.id.sflneardevreceivesubtaskviewcell_jobstatus)).setVisibility( View.GONE );
  		
  		// 4. 항목별 작업 시간 정보는 표기하지 않는다.
  		((TextView)child.findViewById(R.id.sflneardevreceivesubtaskviewcell_jobdate)).setVisibility( View.GONE );

  	return child;
	}//end of getView()

	
  @Override
  public void onItemClick(AdapterView parent, View clickedView, int position, long id) {
    // Single-pass block: break falls through to the failure toast, while return leaves without
    // one.
    do {
    	// 클릭한 항목의 파일이 수신되어 있는 경우 기본 핸들러로 파일을 연다.
			TaskInfo item = null;
			TaskState parentTask = null;
			try {
				if( 0 < this.position ) {
						parentTask = owner.activity.scanChecker.copyTask( this.position, task);
						if( null != parentTask ) {
							if( null != parentTask.subTaskList ) {
								if( parentTask.subTaskList.fillInfoAt(position, this.item) ) {
									item = this.item;
								}//end of if
							}//end of if
						}//end of if
				}//end of if
			} catch (Exception e) {
			}
    	
			// 작업 데이터 객체를 받아오지 못했거나 DownloadManager가 설정 되지 않은 경우 아무것도 하지 않는다.
			if( null == parentTask || null == item || null == parentTask.transfer ) {
    		return;
    	}//end of if
    	
    	DownloadManager transfer = parentTask.transfer;
    	// Created from the first DownloadManager seen and reused for every later click.
    	if( null == fileInfo ) {
    		fileInfo = transfer.newRecord();
    	}
    	if( null == recvInfo ) {
    		recvInfo = transfer.newInfo();
    	}
    	if( null == pathHolder ) {
    		pathHolder = new TransferCommand();
    	}
    	// The parent key goes to loadRecord as a short, so it must fit in 16 bits.
    	if( ResultCode.MRET_SUCCESS != transfer.loadRecord( (short)this.position, fileInfo) ) {
    		break;
    	}
    	if( ResultCode.MRET_SUCCESS != transfer.loadInfo( this.position, item.taskId, recvInfo) ) {
    		break;
    	}
    	
    	// A non-empty target in the parsed record name means the file is not opened.
    	pathHolder.parseLine( fileInfo.getFileName() );
			// 대상이 지정된 작업은 파일을 열지 않는다.
			if( !pathHolder.getTarget().isEmpty() ) {
				return;
			}//end of if
			
			// 파일이 존재하지 않거나 '폴더' 타입일 경우 적절한 피드백을 준다.
    	String path = TextUtil.toNativeSeparators( pathHolder.getTargetPathName() ) + File.separator + recvInfo.getName();
			File target = new File( path );
			if( target.exists() && target.isFile() ) {
				FileUtils.openFileWith( target, owner.activity, path );
				return;
			}//end of if

		}while( false );
		
  	// One toast is reused. It is cancelled before showing again so repeated clicks do not stack
  	// messages.
  	if( null == toast ) {
  		toast = Toast.makeText(owner.activity, R.string.viewfile_fail_msg, Toast.LENGTH_LONG);
  		toast.show();
  	}//end of if
  	else {
  		toast.cancel();
  		toast.setText(R.string.viewfile_fail_msg);
  		toast.show();
  	}//end of else
  }//end of onItemClick()
  
	
	
}//end of SubtaskListAdapter
