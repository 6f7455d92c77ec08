/*
 * Looks up file info for one remote path on a worker thread and hands each outcome to the
 * activity's list handler as FileInfoRequest callbacks built by the subclass. It gets a session
 * through connect, holds its transfer channel only for the request, publishes the command as the
 * activity's current transfer, and hands the session back to the activity's pool or the registry
 * pool when done.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.SessionPool;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.BaseResponse;

/**
 * Runs one getinfo request on resultPath and reports through callbacks posted to the activity handler.
 * The finally block always posts one closing callback with showProgress set.
 */
abstract class NetworkTaskRunnable extends RequestThread {
    /**
     * Stays empty when the constructor gets a null result path.
     */
    private String resultPath = "";
	private String displayPath = "";
	
	NetworkTaskRunnable(SFLPTPFSFileListActivity activity, String displayPath, String path, String command, int requestFlag, String resultPath) {
		super(activity, path, command, requestFlag);
		this.displayPath = TextUtil.nonNullOrDefault(displayPath, "", true);
		if (null != resultPath) {
			this.resultPath = resultPath;
		}
	}

	/**
	 * The subclass's FileInfoRequest hooks decide what the user sees for each result.
	 */
	protected abstract FileInfoRequest createCallback(BaseResponse request, String path, boolean showProgress, boolean runAfter);
	
	@Override
	public void run() {
		FileTransferChannel transferChannel = null;
		Session connection = null;
		String requestPath = "";
		// Stays false unless the reply is success or cancel; it is passed as runAfter in the
		// closing callback, so onStart runs only then.
		boolean success = false;
		
		try {
			if (null != activity.getCurrentQuery() && null != resultPath) {
				requestPath = resultPath;
			} else {
				return;
			}
			
			try {
				// connect is given this response; when it returns no session, the same response is
				// posted so the callback can report its code.
				BaseResponse cancel = new ValueResponse();

				connection = connect(cancel);
				if (null == connection) {
					activity.getListHandler().post(createCallback(cancel, requestPath, false, false));
					success = false;
					return;
				}
				
				transferChannel = connection.getConnection(); 
				// Paired with the release in the inner finally.
				transferChannel.acquire();
				
				// The command's listener is a callback with no request; its onResult posts a new
				// FileInfoRequest holding the reply.
				net.zenvalin.android.clnt.command.FileInfoRequest stopCheck = new net.zenvalin.android.clnt.command.FileInfoRequest(transferChannel, requestPath);
				stopCheck.setVerifyReply(true);
				stopCheck.setResultListener(createCallback(null, requestPath, false, false));
				
				// Under mTransferLock the command is cancelled up front if the activity is
				// loading, and then stored as mCurrentTranser.
				synchronized (activity.mTransferLock) {
					if (activity.isLoading()) {
						stopCheck.cancel();
					}
					
					activity.mCurrentTranser = stopCheck;
				}

				stopCheck.execute();
				
				BaseResponse reply = (BaseResponse)stopCheck.getResponse();
				if (ResultCode.MRET_SUCCESS.getCode() == reply.getResCode()) {
					success = true;
				} else if (ResultCode.MRET_ERR_CANCELED.getCode() == reply.getResCode() ||
						ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == reply.getResCode() ||
						ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == reply.getResCode() || 
						ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == reply.getResCode() || 
						ResultCode.MRET_ERR_COMMUNICATION.getCode() == reply.getResCode() || 
						ResultCode.MRET_ERR_PENDING.getCode() == reply.getResCode() || 
						ResultCode.MRET_PENDING.getCode() == reply.getResCode()) {
					// release the session and return it to the pool
					connection.release();
					
					// The pool reference is read under mConnectionLock, but giveBack runs outside
					// the lock.
					SessionPool pool = null;
					synchronized(activity.mConnectionLock) {
						pool = activity.mConnection;
					}
					
					if (null != pool) {
						pool.giveBack(connection);
					} else {
						// With no activity pool, the registry pool for this upload id is taken
						// out, given the session and put back.
						pool = SessionPoolRegistry.getInstance().remove(activity.devInfo.getUpId());
						if (null != pool) {
							pool.giveBack(connection);
							SessionPoolRegistry.getInstance().add(pool);
						}
					}
					
					// Clearing the session keeps the outer finally from returning it a second
					// time.
					connection = null;
					
					// A cancelled reply counts as success, so onStart still runs in the closing
					// callback.
					if (ResultCode.MRET_ERR_CANCELED.getCode() == reply.getResCode()) {
						success = true;
					} else {
						success = false;
					}
				} else {
					success = false;
				}
			} finally {
				if (null != transferChannel) {
					transferChannel.release();
					// Cleared so the outer finally does not release the channel again.
					transferChannel = null;
				}
			}
		} catch (Exception e) {
			// Any exception is reported as an MRET_ERR_FAIL response carrying the exception
			// message.
			if (null != connection) {
				connection.release();
			}
			
			BaseResponse failedRequest = new ValueResponse();
			failedRequest.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
			failedRequest.setResult(e.getMessage());

			activity.getListHandler().post(createCallback(failedRequest, requestPath, false, false));
		} finally {
			// showProgress true closes the request dialog and resets fetch state; a null request
			// skips outcome handling.
			activity.getListHandler().post(createCallback(null, requestPath, true, success));
			
			if (null != transferChannel) {
				transferChannel.release();
			}
			
			if (null != connection) {
				SessionPool pool = null;
				synchronized(activity.mConnectionLock) {
					pool = activity.mConnection;
				}
				
				if (null != pool) {
					pool.giveBack(connection);
				} else {
					pool = SessionPoolRegistry.getInstance().remove(activity.devInfo.getUpId());
					if (null != pool) {
						pool.giveBack(connection);
						SessionPoolRegistry.getInstance().add(pool);
					} else {
						// With no pool anywhere, the session is only released.
						connection.release();
					}
				}				
			}
		}	
	}
}
