/*
 * Worker thread that runs a FileSearch over a pooled session, while the command's
 * FileListFetchCallback delivers listing pages to the UI. At most two attempts are made. A retry
 * is taken when no session is obtained, when the search ends with a code other than success, EOF
 * or cancel, or when an exception is thrown. The running command is published as activity.auxTask
 * under auxTaskLock so it can be cancelled. Each attempt's session is returned in finally.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.FileListSorter;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.SessionPool;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.clnt.command.FileSearch;
import net.zenvalin.android.clnt.command.SocketCommand;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.BaseResponse;

//----------------------------------------------------------------------------
//
// background task - fetch file list in asychronous request
//
class RetryingFileListTask extends BaseWorkerThread {

	private String remotePath = "";
	private FileListSorter callback = null;
	
	//------------------------------------------------------------
	// construction
	//
	RetryingFileListTask(SFLPTPFSSearchResultActivity act, String rpath, 
			String vendor, String model, int version, FileListSorter callback) {
		super(act, vendor, model, version);
		remotePath = TextUtil.nonNullOrDefault(rpath, "", true);
		this.callback = callback;
	}
	
	//------------------------------------------------------------
	// fetch the file list, trying at most twice
	//
	@Override 
	public void run() { 		
		SessionPool pool = null;
		Session sess = null;
		FileTransferChannel con = null;
		
		// finally runs on every attempt, including those that continue, so the session is handed
		// back before a retry.
		for (int attempts = 0; attempts < 2; attempts++) {
			con = null;
			sess = null;
			try {
				BaseResponse br = new ValueResponse();
				// connect receives br, so when no session is returned br carries the code used for
				// the retry choice below.
				sess = connect(br, true);
				
				if (sess != null) { 
					con = sess.getConnection();	
					con.acquire();					
					con.setPriority((short) 32);
					SocketCommand cmd = new FileSearch(con, 
							AppPrefs.getInstance().getPageSize(),
							callback.getPathFilter(), callback.getKeyword());
					// The listener starts with a null result; replies reach it through onResult,
					// which posts copies to the UI thread.
					cmd.setListener(new FileListFetchCallback(activity, null, remotePath, callback));
					cmd.setVerifyReply(true);
					synchronized(activity.auxTaskLock) {
						activity.auxTask = cmd;
					}
					
					// play cmd
					cmd.execute();
					br = (BaseResponse)cmd.getResponse(); 
					// On success nothing more is posted here; delivery happens through the
					// listener.
					if (ResultCode.MRET_SUCCESS.getCode() == br.getResCode()) {
						synchronized(activity.auxTaskLock) {
							activity.auxTask = null;
						}
					}
					else {
						// For these codes the session is released here, before finally also hands
						// it to a pool.
						if ((ResultCode.MRET_ERR_CANCELED.getCode() == br.getResCode()) 
								|| (ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == br.getResCode())
								|| (ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == br.getResCode())
								|| (ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == br.getResCode())
								|| (ResultCode.MRET_ERR_COMMUNICATION.getCode() == br.getResCode())
								|| (ResultCode.MRET_ERR_PENDING.getCode() == br.getResCode())
								|| (ResultCode.MRET_PENDING.getCode() == br.getResCode())) {
							sess.release();
						}
						// Example: a communication error on attempt 0 gives 0+1<2, so the loop
						// retries. On attempt 1 it falls through, clears auxTask and posts
						// nothing.
						if ((attempts+1 < 2) && 
								(ResultCode.MRET_EOF.getCode() != br.getResCode()) && 
								(ResultCode.MRET_ERR_CANCELED.getCode() != br.getResCode())) {
							continue;
						}
						synchronized(activity.auxTaskLock) {
							activity.auxTask = null;
						}
					}
				}
				else {
					// Without a session, the connect result is posted to the UI only on the last
					// attempt, or at once when it is a cancel.
					if ((attempts+1 < 2) && (ResultCode.MRET_ERR_CANCELED.getCode() != br.getResCode())) {
						continue;
					}
					activity.getHandler().post(new FileListFetchCallback(activity, br, remotePath, callback));
				}
			}
			catch (Exception e) {
				// An exception becomes MRET_ERR_FAIL carrying the exception message. On the last
				// attempt it is posted with no sorter.
				BaseResponse br = new ValueResponse();
				br.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
				br.setResult(e.getMessage());
				if (sess != null) {
					sess.release();
				}
				if ((attempts+1 < 2)) {
					continue;
				}
				activity.getHandler().post(new FileListFetchCallback(activity, br, remotePath, null));
				
			}
			finally {
				if (con != null) {
					con.release();
				}
				// The pool reference is read under commLock. If the activity has none, the
				// device's pool is taken out of the registry, given the session and put back; with
				// no pool at all, the session is released.
				if (sess != null) {
					synchronized(activity.commLock) {
						pool = activity.ptpSession;
					}
					if (pool != null) {
						pool.giveBack(sess);
					}
					else {
						pool = SessionPoolRegistry.getInstance().remove(activity.devInfo.getUpId());
						if (pool != null) {
							pool.giveBack(sess);
							SessionPoolRegistry.getInstance().add(pool);
						}
						else {
							sess.release();
						}
					}
				}
			}
			// Every path that does not continue exits here, so a completed attempt is never
			// repeated.
			break;
		}
	}
}
