package net.zenvalin.android.conn;

import app.archive.ResultCode;
import app.archive.TransferListener;

class ProgressCallback implements TransferListener {

	ProgressCallback(final HandlerWorker worker) {
		outer = worker;
		result = ResultCode.MRET_SUCCESS;
	}

	@Override
	public boolean isCancelled() {
		return outer.isCancelled();
	}

	@Override
	public boolean onProgress(long done, long total) {
		if (outer.isCancelled()) {
			result = ResultCode.MRET_ERR_CANCELED;
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean onFileDone(String name, ResultCode returnCode, long done, long total) {
		if (ResultCode.MRET_SUCCESS != returnCode && ResultCode.MRET_SUCCESS == result) result = returnCode;

		if (outer.isCancelled()) {
			result = ResultCode.MRET_ERR_CANCELED;
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean onFileFailed(String name, ResultCode returnCode, long done, long total) {
		if (ResultCode.MRET_SUCCESS != returnCode && ResultCode.MRET_SUCCESS == result) result = returnCode;

		if (outer.isCancelled()) {
			result = ResultCode.MRET_ERR_CANCELED;
			return false;
		} else {
			return true;
		}
	}

	public void reset() {
		result = ResultCode.MRET_SUCCESS;
	}

	public ResultCode getResult() {
		return result;
	}

	@Override
	public boolean isFinished() {
		return !outer.isCancelled();
	}

	final HandlerWorker outer;
	ResultCode result;
}
