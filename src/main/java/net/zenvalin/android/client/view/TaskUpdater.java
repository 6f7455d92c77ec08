package net.zenvalin.android.client.view;

/**
 * Runs on the UI thread. It drains updateQueue into each task's sub-task list, then refreshes the
 * views once.
 */
class TaskUpdater implements Runnable {
	final TaskManager owner;
	private TaskState target;
	private boolean active;
	
	TaskUpdater( TaskManager owner) {
		this.owner = owner;
		this.target = null;
		this.active = false;
	}//end of Constructor
	
	public void setTarget( TaskState target, boolean active) {
		this.target = target;
		this.active = active;
	}//end of setTarget()

	@Override
	public void run() {
		for(;;) {
			Long taskId = (Long) owner.updateQueue.poll();
			synchronized( owner.order ) {
				if( target != null ) {
					// Applied on every pass while the queue drains, using the flag given to
					// setTarget.
					target.active = active;
				}//end of if
				
				if( taskId != null ) {
					// 상위 32비트는 작업 키, 하위 32비트는 하위 작업 ID
					int key = (int) ( taskId.longValue() >>> 32);
					int value = ( (int)(taskId.longValue()) & (int)(~0L) );
					
					TaskState task = (TaskState) owner.tasks.get( key );
					if( task.subTaskList != null ) {
						task.subTaskList.addTaskId(value);
					}
					continue;
				}//end of if
			}//end of synchronized
			
			if( owner.activity.subTaskPanel != null ) {
				owner.activity.subTaskPanel.refresh(false);
			}//end of if
			owner.activity.deviceAdapter.notifyDataSetChanged();
			
			// Cleared so later runs leave the active flag alone until setTarget is called again.
			target = null;
			break;
		}//end of get all queues
		
		owner.activity.postScanUpdate(false);
	}//end of run()
	
	
}//end of TaskUpdater
