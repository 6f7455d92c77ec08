package net.zenvalin.android.conn;

import app.archive.ResultCode;

class TransferState {
	public TransferState() {
		reset();
	}

	public void reset() {
		count = 0;
		doneCount = 0;
		failCount = 0;
		state = ResultCode.MRET_PENDING.getCode();
		lastState = ResultCode.MRET_PENDING.getCode();
		startTime = 0;
		lastTime = 0;
		updateTime = 0;
		paused = false;
		message = "";
	}

	int count;
	int doneCount;
	int failCount;
	int state;
	long startTime;
	long lastTime;
	long updateTime;
	int lastState;
	boolean paused;
	String message;
}
