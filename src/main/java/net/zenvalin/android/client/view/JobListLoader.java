/*
 * Background thread that reads one window of task ids from the task store and hands it to the UI
 * thread for display. It counts all tasks first, picks ids in the range start to start+count, and
 * posts a JobListUpdater with the ids and the total. With a filter, it walks the whole store and
 * the total becomes the number of matching tasks.
 */
package net.zenvalin.android.client.view;

import java.util.ArrayList;

import app.archive.IoUtils;
import app.archive.ResultCode;
import net.zenvalin.store.SlotCursor;

class JobListLoader extends Thread {
	final SFLJobHistoryActivity activity;
	private int start;
	private int count;
	JobListLoader(SFLJobHistoryActivity activity,int start,int count) {
		super();
		this.activity = activity;
		this.start = 0;
		this.count = 0;
		
		this.start = start;
		this.count = count;
	}
	
	/**
	 * The number of tasks in the store: the slots in use that a fresh cursor walks.
	 */
	private int countTasks() {
		int n = 0;
		// The count uses its own cursor and releases it, so the main walk below starts from a
		// fresh position.
		SlotCursor counter = activity.taskManager.openCursor(true);
		if (null != counter) {
			int[] state = new int[1];
			// nextSlot returns a positive id while slots remain, so the loop stops at the first
			// zero or negative id.
			while (counter.nextSlot(state) > 0) {
				n++;
			}
			counter.release();
		}
		return n;
	}

	@Override
	public void run() {
		int total = countTasks();
		int []taskType = new int[1];
		ArrayList<Short> ids = new ArrayList<Short>();
		SlotCursor cursor = activity.taskManager.openCursor(true);
		
		IoUtils.reportMessage("$$$$$$$$$$$$$ JOB TASK COUNT : "
			+String.valueOf(total));
		
		if(null!=cursor) {
			int pos;
			int end = this.start + this.count;
			ResultCode filter = activity.filterStatus;
			boolean isForward;
			
			// countTasks never returns a negative value, so every unfiltered load takes this
			// direction-choosing path.
			if(null==filter && total>=0) {
				// A window in the first half of the list is read from the front; otherwise from
				// the back, so fewer slots are skipped. For example, total=1000, start=900,
				// count=100 gives end=1000, which is not below 500, so the walk starts at pos 999.
				isForward = end < (total>>1);
				if(ResultCode.MRET_SUCCESS==cursor.load(
					isForward,true)) {
					pos= isForward ? 0:total-1;
					
					while(true) {
						short id = cursor.nextSlot(taskType);
						if(id>0) {
							if(pos>=start
								&&pos<end){
								if(isForward) {
									ids.add(id);
								}
								else {
									// In a backward walk, ids arrive newest-first, so inserting at
									// index 0 keeps the list in ascending position order.
									ids.add(0,id);
								}
							}
							
							if(isForward) {
								pos++;
								if(end>pos) {
									// Forward walking stops once pos reaches end. In the example
									// start=0, count=100, it stops after pos 99.
									continue;
								}
							}
							else {
								pos--;
								if(pos>=start) {
									// Backward walking stops once pos falls below start, so the
									// walk from 999 ends after pos 900.
									continue;
								}
							}
						}
						
						// The total is counted again after the walk, so the reported total
						// reflects the store at the end of the read.
						total = countTasks();
						break;
					}
				}
			}
			else {
				// Filtered loads must test every slot, so pos here counts matching tasks only, not
				// store slots.
				pos = 0;
				
				if(ResultCode.MRET_SUCCESS==cursor.load(
					true,true)) {
					while(true) {
						short id = cursor.nextSlot(taskType);
						if(id>0) {
							// compare the filter
							// taskType[0] = file
							// status
							// result code
							if(null==filter || filter.getCode()
								==taskType[0] ||
								(ResultCode.MRET_ERR==filter 
								&& ResultCode.MRET_SUCCESS.
								getCode() != taskType[0] &&
								ResultCode.MRET_PENDING.
								getCode() != taskType[0] &&
								ResultCode.MRET_ERR_CANCELED.
								getCode() != taskType[0])) {
								// add id to the id list
								if(pos>=start
									&&pos<end) {
									ids.add(id);
								}
								
								// Only matches advance pos, so start and end index the filtered
								// list, and the final pos is the number of matches.
								pos++;
							}
						}
						else {
							break;
						}
					}
					
					total = pos;
				}
				else {
					// If the cursor cannot be loaded, the filtered result is empty with a total of
					// zero.
					total = 0;
				}
			}
			
			
			cursor.release();
		}
		
		// The id list is handed to the UI-thread runnable, so it is not touched again on this
		// thread.
		JobListUpdater updater = new JobListUpdater(activity,
			this.start,ids.size(),total,ids);
		activity.getHandler().post(updater);
	}
}
