/*
 * Holds one receive task's identity, progress counters and current or previous file names. The
 * task manager keeps a master instance per task id, and views copy it into a scratch instance with
 * `copyFrom` for reading.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.DownloadManager;

public class TaskState {
	final SFLNearDevReceiveActivity activity;
	
	int id;			// 작업 ID 번호
	int prevDone;			// 이전 처리중인 작업 번호
	int done;				// 처리중인 작업 번호
	boolean multi;	// 멀티 작업 여부
	String title;
	String subTitle;
	String currentFile;
	String lastFile;
	String prevFile;
	long timestamp;
	long totalSize;
	int fileCount;
	int prevFileCount;
	int totalFiles;
	int prevTotalFiles;
	int subCount;
	
	long totalBytes;			
	
	boolean active;
	boolean running;
	
	DownloadManager transfer;
	TaskListModel	subTaskList;
	
	public TaskState(SFLNearDevReceiveActivity activity) {
		this.activity = activity;
		
		id = 0;
		prevDone = 0;
		done = 0;
		multi = false;
		title = "";
		subTitle = "";
		currentFile = "";
		lastFile = "";
		prevFile = "";
		timestamp = 0;
		totalSize = 0;
		fileCount = 0;
		prevFileCount = 0;
		totalFiles = 0;
		prevTotalFiles = 0;
		subCount = 0;
		totalBytes = 0;
		// New tasks start active.
		active = true;
		running = false;
		
		transfer = null;
		subTaskList = null;
	}//end of Constructor
	
	/**
	 * Copies every field except `activity`; `transfer` and `subTaskList` are shared references,
	 * not duplicates. A null source leaves this unchanged, and the method returns `this` for
	 * chaining.
	 */
	TaskState copyFrom( TaskState src ) {
		if( src != null ) {
			this.id = src.id;
			this.prevDone = src.prevDone;
			this.done = src.done;
			this.multi = src.multi;
			this.title = src.title;
			this.subTitle = src.subTitle;
			this.currentFile = src.currentFile;
			this.lastFile = src.lastFile;
			this.timestamp = src.timestamp;
			this.prevFile = src.prevFile;
			this.totalSize = src.totalSize;
			this.fileCount = src.fileCount;
			this.prevFileCount = src.prevFileCount;
			this.totalFiles = src.totalFiles;
			this.prevTotalFiles = src.prevTotalFiles;
			this.subCount = src.subCount;
			this.totalBytes = src.totalBytes;
			this.active = src.active;
			this.running = src.running;
			
			this.transfer = src.transfer;
			this.subTaskList = src.subTaskList;
		}//end of if
		
		return this;
	}//end of copyFrom()
	
	/**
	 * Records the current file, subtask number and file count as the previous ones.
	 */
	void snapshot() {
		this.prevFile = this.lastFile;
		this.prevDone = this.done;
		this.prevFileCount = this.fileCount;
	}//end of snapshot()

}//end of TaskState()
