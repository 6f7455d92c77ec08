package net.zenvalin.android.client.view;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Tasks are kept by id in tasks and in display order in order. Every access to either one,
 * TaskUpdater's included, locks on order.
 */
class TaskManager {
	final SFLNearDevReceiveActivity activity;
	Hashtable tasks;
	List order;
	TaskUpdater updater;
	BlockingQueue updateQueue;
	
	TaskManager( SFLNearDevReceiveActivity activity) {
		this.activity = activity;
		tasks = new Hashtable();			// ID: Integer , Value: TaskState
		order = new ArrayList(100);		// 작업 목록 테이블 처리를 위한 키 값(taskId)들을 보관할 리스트
		updater = new TaskUpdater(this);
		updateQueue = new ArrayBlockingQueue(100);
	}//end of Constructor
	
	/**
	 * Returns 0 for an out-of-range position or a null slot.
	 */
	public int getTaskIdAt(int position) {
		int ret = 0;
		
		try {
			synchronized( order ) {
				Integer key = (Integer) order.get(position);
				if( key == null) {
					ret = 0;
				}
				else {
					ret = key.intValue();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}//end of getTaskIdAt()
	
	public void updateProgress(int taskId, int done, String current, int fileCount, int fileTotal, long size) {
		long notifyId = 0;
		synchronized( order ) {
			TaskState task = (TaskState) tasks.get(taskId);
			if( task != null ) {
				task.active = true;
				task.prevDone = task.done;
				// A notification is made only when the done id changes to a non-zero value.
				if( done != 0 && task.done != done ) {
					// Packs the task id into the upper 32 bits and done into the lower, e.g. task
					// 3, done 7 gives 0x0000000300000007. done must not be negative, or sign
					// extension fills the upper half.
					notifyId = ( (long)taskId << 32 ) | (long)done;
				}//end of if
				task.done = done;
				
				if( current != null ) {
					task.prevFile = task.lastFile;
					task.lastFile = current;
				}//end of if
				
				// The file count only moves forward.
				if( fileCount > task.fileCount ) {
					task.prevFileCount = task.fileCount;
					task.fileCount = fileCount;
				}//end of if
				if( fileTotal > 0 ) {
					task.totalFiles = fileTotal;			
				}//end of if
				
				task.totalSize = size;
				// On the first report with no previous state, the previous fields are seeded from
				// the current values.
				if(  0 >= task.prevDone && ( task.prevFile == null || task.prevFile.isEmpty() ) ) {
					task.prevDone = done;
					task.prevFile = current;
					task.prevFileCount = fileCount;
				}//end of if
				
				if( 0 != notifyId ) {
					task.snapshot();
				}//end of if
				
			}//end of if
		}//end of synchronized(order)
		
		if( 0 != notifyId ) {
			try {
				// Offered outside the lock. This waits up to 5 s while the 100-slot queue is full,
				// then drops the id.
				updateQueue.offer( Long.valueOf(notifyId), 5000, TimeUnit.MILLISECONDS );
			} catch (Exception e) {
			}
		}//end of if
		
		// A UI refresh is posted on every call, even when the task id is unknown.
		activity.runOnUiThread(updater);
	}//end of updateProgress()
	
	public void updateStatus(int taskId, boolean running, int currentFileCount, int totalFiles, int maxTotalFiles, int maxBatchCount) {
		synchronized( order ) {
			TaskState task = (TaskState) tasks.get(taskId);
			if( task != null ) {
				task.running = running;
				// A stopped task refreshes at once. In the else branch running is always true.
				if( ! task.running ) {
					activity.runOnUiThread(updater);
				}
				else {
					if( running ) {
						if( task.subTaskList != null ) {
							task.subTaskList.reload( activity.stoppedByOom );
						}
						if( currentFileCount > task.prevFileCount ) {
							task.fileCount = currentFileCount;
							task.prevFileCount = currentFileCount;
						}
						if( totalFiles >= 0 ) {
							task.totalFiles = totalFiles;
						}//end of if
						if( maxTotalFiles >= 0 ) {
							task.prevTotalFiles = maxTotalFiles;
						}//end of if
						if( maxBatchCount >= 0 ) {
							task.subCount = maxBatchCount;
						}
					}//end of if
					
					updater.setTarget(task,false);
					// After an out-of-memory stop, the flag is cleared and the refresh runs
					// immediately. Otherwise it is delayed 1 s through handler7.
					if( activity.stoppedByOom ) {
						activity.stoppedByOom = false;
						activity.runOnUiThread(updater);
					}
					else {
						activity.handler7.postDelayed( updater, 1000);
					}
				}//end of else
			}//end of if
		}//end of synchronized
	}//end of updateStatus()
	
	public boolean hasActiveTask() {
		synchronized( order ) {
			for( Integer key : (List<Integer>) order ) {
				TaskState task = (TaskState) tasks.get(key.intValue());
				if( task != null && task.active ) {
					return true;
				}//end if
			}//end of for
		}
		
		return false;
	}//end of hasActiveTask()
	
	/**
	 * Returns false only for id 0 or a null task. A duplicate id replaces the stored state, keeps
	 * its single entry in order and posts no refresh.
	 */
	public boolean addTask(int taskId, TaskState task) {
		boolean ret = false;
		do {
			if( taskId == 0 || task == null ) {
				break;
			}//end if
			
			synchronized( order ) {
				ret = true;
				if( tasks.put( taskId, task) == null ) {
					order.add( Integer.valueOf(taskId) );
					activity.runOnUiThread(updater);
				}
			}//end of syn
		}while( false );
		
		return ret;
	}//end of addTask()
	
	public int size() {
		synchronized( order ) {
			return order.size();
		}
	}//end of size()
	
	/**
	 * Returns dest itself after copying under the lock. Returns null for a null dest, an
	 * out-of-range position or a missing task.
	 */
	public TaskState copyTaskAt(  int position, TaskState dest ) {
		TaskState ret = null;
		if( dest == null ) {
			return ret;
		}//end of if
		
		do {
			try {
				synchronized( order ) {
					Integer key = (Integer) order.get( position );
					TaskState task = (TaskState) tasks.get( key.intValue() );
					if( task == null ) {
						ret = null;
						break;
					}//end if
					
					ret = dest.copyFrom(task);
				}//end of synchronized(order)
			} catch (Exception e) {
				e.printStackTrace();
			}//end of try catch
			
		}while( false );
		return ret;
	}//end of copyTaskAt()
	
	/**
	 * Same as copyTaskAt, but looks the task up by key instead of by position.
	 */
	public TaskState copyTask( int key, TaskState dest ) {
		TaskState ret = null;
		if( dest == null ) {
			return ret;
		}//end of if
		
		do {
			try {
				synchronized( order ) {
					TaskState task = (TaskState)tasks.get(key);
					if( task == null ) {
						ret = null;
						break;
					}//end if
					
					ret = dest.copyFrom(task);
				}//end of synchronized(order)
			} catch (Exception e) {
				e.printStackTrace();
			}//end of try catch
			
		}while( false );
		return ret;
	}//end of copyTask()
	
	public void refreshView() {
		if( activity.subTaskPanel != null && activity.subTaskPanel.isShowing() ) {
			activity.subTaskPanel.refresh(false);
		}
		else {
			activity.deviceAdapter.notifyDataSetChanged();
		}
	}//end of refreshView()

}//end of TaskManager
