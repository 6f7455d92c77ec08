/*
 * Turns a set of recipient user ids into a stored send job and then delivers that job to each
 * recipient device. tryTransfer resolves every user to its messenger devices through the central
 * server (collectEntries). It then writes one job record plus one entry per device into
 * DownloadManager. In the foreground, runTask walks those entries and delivers each one, either
 * over a logged-in central connection (openConnection plus uploadFile) or over a peer session
 * (ensureSession via runTransfer), saving each result and the running counters. In the background,
 * runTask instead polls the transfer status of delivered entries and writes progress back until
 * every entry is done, the job is cancelled or it is paused. syncLock guards the read-then-update
 * pairs on per-entry long stats that the transfer steps share.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import app.net.util.NetUtil;
import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.CachedSession;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.DeviceInfoCache;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.BandwidthMode;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.SourceRegistry;
import net.zenvalin.android.client.common.TextFileReader;
import net.zenvalin.android.client.common.TextFileWriter;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.android.client.common.TransferMode;
import net.zenvalin.android.clnt.command.CheckFreeDataCommand;
import net.zenvalin.android.clnt.command.CrossKeyConnect;
import net.zenvalin.android.clnt.command.SeedRequest;
import net.zenvalin.android.clnt.command.DeviceListRequest;
import net.zenvalin.android.clnt.command.GetUpidCommand;
import net.zenvalin.android.clnt.command.IdType;
import net.zenvalin.android.clnt.command.Login;
import net.zenvalin.android.clnt.command.LoginCommand;
import net.zenvalin.android.clnt.command.EncKeyRequest;
import net.zenvalin.android.clnt.command.MessageType;
import net.zenvalin.android.clnt.command.OpenConnCommand;
import net.zenvalin.android.clnt.command.PushMessage;
import net.zenvalin.android.clnt.command.ReceiveCommand;
import net.zenvalin.android.clnt.command.ReceiveRequest;
import net.zenvalin.android.clnt.command.CommandStatus;
import net.zenvalin.android.clnt.command.TargetType;
import net.zenvalin.android.clnt.command.SendResultCommand;
import net.zenvalin.android.clnt.command.SendResultTask;
import net.zenvalin.android.clnt.command.WaitSendCommand;
import net.zenvalin.android.clnt.command.WaitSendSessionCommand;
import net.zenvalin.android.clnt.service.SFLFileSvrService;
import net.zenvalin.android.response.AccountInfoResponse;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.ConnectionMode;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.NetworkType;
import net.zenvalin.http.ReturnHolder;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.DeviceInfo;
import net.zenvalin.response.DeviceListResponse;
import net.zenvalin.response.FileTransferStatus;
import net.zenvalin.response.NameFilter;
import net.zenvalin.response.TransferStatusListResponse;
import net.zenvalin.response.WaitInfoResponse;
import net.zenvalin.store.TransferStats;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.MsgType;
import net.zenvalin.store.ResultHolder;
import net.zenvalin.store.StringHolder;
import net.zenvalin.store.WaitSendInfo;

public class SendFileWork extends AbstractTransferTask {
	static final String[] EMPTY_STRINGS = new String[0];
	private Object taskLock = new Object();
	/**
	 * Id of the job record in DownloadManager. A value of 0 or less means no record exists yet;
	 * tryTransfer then allocates one for a foreground job.
	 */
	private int taskId = 0;
	/**
	 * When positive, runTask delivers only the entry with this sub task id instead of walking
	 * every entry of the job.
	 */
	private int subTaskId = 0;
	
	private String sourceRoot = "";
	/**
	 * Recipient user ids for a new job. For a stored job, tryTransfer refills it from the entries'
	 * paths, which hold user ids.
	 */
	private Set fileSet = null;
	
	/**
	 * Non-empty means recipients are reached through a peer session keyed by this name. Empty
	 * means runTask uses the stored account text as the wait key.
	 */
	private String jobName = "";
    /**
     * Saved as the record's hash. runTask uses it as the session token, and an empty value falls
     * back to the own user id.
     */
    private String message = "";
	/**
	 * body and subject are saved joined as "subject\nbody" in the record's url, and loadTask
	 * splits them at the newline. A newline inside subject would therefore shift text into body.
	 */
	private String body = "";
	private String subject = "";
	private String destPath = "";
	String srcDir = "";
	private String srcFileName = "";
	private String description = "";
	private Map filterMap = null;
	private boolean negativeFilter = false;
	private boolean caseInsensitive = false;
	private Notification notification = null;
	/**
	 * setParams picks DIR when a source directory is given and SINGLE when a file name is given.
	 * The file name is checked second, so it wins when both are given. setFilter switches this to
	 * MULTI.
	 */
	private TransferMode sendType = TransferMode.SINGLE;
	private boolean isFinished = false;
	private boolean encrypted = false;
	private boolean secure = false;
	/**
	 * Entries walked, failed and cancelled in the current foreground run. They are saved in the
	 * record as offset, page number and batch size, and tryTransfer recounts them when a stored
	 * job is reopened.
	 */
	private int fileCount = 0;
	private int failCount = 0;
	private int cancelCount = 0;
	/**
	 * Wait id obtained from the server. 0 means none yet: the background poller then has nothing
	 * to query, and the foreground run first requests one.
	 */
	private int transferType = 0;
	private int extraFlag = 0;
	private String tag = "";
	private String hash = "";
	private int priority = 0;
	private long size = 0;
	
	/**
	 * Holds the token stored on the job record. collectEntries fills it with account info when the
	 * job has no name.
	 */
	private StringHolder accountInfo = new StringHolder();
	/**
	 * Guards each getLongStats/updateLongStats pair so two threads bumping the same entry's
	 * counter do not lose an increment.
	 */
	private Object syncLock = new Object();
	
	/**
	 * Selects delivery through a logged-in central connection (uploadFile) when true, or through a
	 * peer session (runTransfer) when false.
	 */
	boolean useDirect = true;
	
	private MsgType msgType = MsgType.SendFileMsg;
	
	Context context = null;

	/**
	 * Passed as the cancel checker to every command this class runs. runTask sets its message id
	 * and session id so cancels can target the current job and entry.
	 */
	private PendingSendCheck listener = new PendingSendCheck(SendFileWork.this);

	/**
	 * Selects the status-polling path in runTask and the fifth queue instead of the third.
	 */
	boolean isBackground = false;
	boolean paused = false;
	private CopyMode state = CopyMode.PARTIAL;
	/**
	 * Builds a new, unsaved job. taskId stays 0, so tryTransfer allocates a slot and writes the
	 * records before any delivery.
	 */
	public SendFileWork(TransferHost host
			, String sourceRoot
			, Set fileSet
			, String jobName
			, String message
			, String body
			, String subject
			, String destPath
			, String srcDir1
			, String srcFileName
			, String description
			, boolean encrypted
			, boolean secure) {
		super(host);
		if (null != host) {
			context = host.getContext();
		}
		this.setParams(sourceRoot, fileSet, jobName, message, body, subject, destPath, srcDir1, srcFileName, description, encrypted, secure);
	}
	/**
	 * Reopens stored job taskId for a foreground run. A positive subTaskId limits the run to that
	 * one entry.
	 */
	public SendFileWork(TransferHost host, short taskId, int subTaskId) {
		super(host);
		this.loadTask(host, taskId, subTaskId, false);
	}
	/**
	 * Reopens stored job taskId. When isBackground is true, the job polls transfer status instead
	 * of delivering.
	 */
	public SendFileWork(TransferHost host, short taskId, boolean isBackground) {
		super(host);
		this.loadTask(host, taskId, 0, isBackground);
	}
	/**
	 * A null string argument keeps the field's "" default, so later code can call string methods
	 * without null checks. fileSet is stored exactly as given, even when it is null.
	 */
	private void setParams(String sourceRoot
			, Set fileSet
			, String jobName
			, String message
			, String body
			, String subject
			, String destPath
			, String srcDir1
			, String srcFileName
			, String description
			, boolean encrypted
			, boolean secure) {
		if (null != sourceRoot) {
			this.sourceRoot = sourceRoot;
		}
		this.fileSet = fileSet;
		if (null != jobName) {
			this.jobName = jobName;
		}
		if (null != message) {
			this.message = message;
		}
		if (null != body) {
			this.body = body;
		}
		if (null != subject) {
			this.subject = subject;
		}
		if (null != destPath) {
			this.destPath = destPath;
		}
		if (null != srcDir1) {
			this.srcDir = srcDir1;
			this.sendType = TransferMode.DIR;
		}
		if (null != srcFileName) {
			this.srcFileName = srcFileName;
			this.sendType = TransferMode.SINGLE;
		}
		if (null != description) {
			this.description = description;
		}
		this.encrypted = encrypted;
		this.secure = secure;
	}
	/**
	 * Resolves each user id in targets to that user's messenger devices. pubTargets receives
	 * userId → set of device upids, and allDevMap, when given, receives upid → DeviceInfo.
	 * tryTransfer later turns these maps into one entry per device.
	 */
	protected ResultCode collectEntries(Context ctx, Set targets, Map pubTargets, Map allDevMap, StringHolder accountInfo) {
		ResultCode ret = ResultCode.MRET_SUCCESS;
		String myId = AppPrefs.getInstance().getUserId();
		String prevId = AppPrefs.getInstance().getDeviceId(ctx, myId);
		
		Set newList = null;
		// Without both output collections there is nowhere to put results, so the method returns
		// before opening any connection.
		if ((null == targets) || (null == pubTargets)) {
			ret = ResultCode.MRET_ERR_INVALID_PARM;
			return ret;
		}
		TransferChannel sock = null;
		try {
			int totalUser = 0;

			for (Iterator i = targets.iterator(); i.hasNext(); ) {
				String userId = (String)i.next();
				if ((null == userId) || userId.isEmpty()) {
					continue;
				}
				// A single central connection is opened lazily for the first non-empty id and
				// reused for later ids. After a failed device request it is dropped, and the next
				// id reconnects.
				if (null == sock) {
					ResultHolder disp = new ResultHolder();
					sock = openConnection(disp, null);
					if (null == sock) {
						ret = disp.result;
						return ret;
					}

					// Account info is requested each time a connection is opened, but only when a
					// holder is given. A failed request leaves the holder's text unchanged.
					if (null != accountInfo) {
						GetUpidCommand cd = new GetUpidCommand(sock, prevId, null, myId);
						cd.setCancelChecker( this.listener );
						cd.execute();
						ResultCode upidRet = ResultCode.fromCode(((BaseResponse)cd.getResponse()).getResCode());
						if (ResultCode.MRET_SUCCESS == upidRet) {
							accountInfo.text = ((AccountInfoResponse)cd.getResponse()).getAccountInfo();
						}
					}
				}

				// Once a set is handed to pubTargets, newList is nulled so the next user gets a
				// fresh set. Otherwise the set is cleared and reused, so one user's devices never
				// leak into the next.
				if (null == newList) {
					newList = new HashSet();
				} else {
					newList.clear();
				}
				// The third argument is true when the listed user is not the signed-in user.
				DeviceListRequest cd1 = new DeviceListRequest(sock, userId, !myId.equals(userId));
				cd1.setCancelChecker( this.listener );
				cd1.execute();
				NameFilter filt = cd1.getResponse();
				ret = ResultCode.fromCode(((BaseResponse)filt).getResCode());
				// A cancel stops the whole lookup at once. Users already put into pubTargets stay
				// there.
				if (ResultCode.MRET_ERR_CANCELED == ret) {
					return ret;
				}
				// Any other failure skips only this user, and the connection is rebuilt for the
				// next one.
				if (ResultCode.MRET_SUCCESS != ret) {
					sock.release();
					sock = null;
					continue;
				}

				if (filt instanceof DeviceListResponse) {
					DeviceListResponse diFilt = (DeviceListResponse)filt;
					List dl = diFilt.getDevices();
					for (Iterator itr1 = dl.iterator(); itr1.hasNext(); ) {
						DeviceInfo item = (DeviceInfo)itr1.next();
						// Only messenger devices are kept. When no device id is stored for this
						// device (prevId empty), none of the listed devices is treated as the own
						// one and skipped.
						if ((null != item) && item.isMessenger()) {
							// skip this device itself
							if (!(prevId.isEmpty() || (0 != prevId.compareToIgnoreCase(item.getDevId())))) {
								continue;
							}
							String tgt = item.getUpId();
							newList.add(tgt);
							totalUser++;
							if (null != allDevMap) {
								allDevMap.put(tgt, item);
							}
						}
					}
					// Only users with at least one remaining device get a pubTargets entry.
					if (0 < newList.size()) {
						pubTargets.put(userId, newList);
						newList = null;
					}
				}
			}
			// Without this step ret would hold only the last user's result. Example: user A yields
			// two devices and user B's request fails, so ret is B's error; because pubTargets is
			// non-empty, it becomes success. If no user yields a device, ret can still be success
			// with an empty map, and tryTransfer then reports no recipient.
			if (0 < pubTargets.size()) {
				ret = ResultCode.MRET_SUCCESS;
			}
		} catch (Exception e) {
			ret = ResultCode.MRET_ERR_FAIL;
		} finally {
			// The connection is released on every path, including early returns and exceptions.
			if (null != sock) {
				sock.release();
			}
		}
		return ret;
	}
	/**
	 * Delivers one entry over a peer session opened to device fileData with token upId. Each stats
	 * bump adds 1 to the stored startTime, so a later read counts how many steps ran. runTask
	 * copies that count into the entry's sent size when delivery fails.
	 */
	ResultCode runTransfer(String upId, String idName, String aliasName, String fileData, int fileIndex, int fileId, int subTaskId, SessionProvider tunnel) {
		ResultCode ret;

		Session sess = null;
		ReturnHolder disp = new ReturnHolder();
		ret = ResultCode.MRET_SUCCESS;
		TransferStats info = new TransferStats();
		
		try {
			// First bump: the attempt has started, before any session is set up.
			synchronized (syncLock) {
				if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().getLongStats(fileId, subTaskId, info)) {
					DownloadManager.getInstance().updateLongStats(fileId, subTaskId, 1 + info.startTime, info.endTime, true, info.totalSize);
				}
			}
			// A timeout of -1 sets no overall connect timeout. Delivery needs both a session and a
			// success code, because ensureSession can return a session while reporting a failure.
			sess = ensureSession(null, fileData, upId, tunnel, false, -1, disp);
			if ((null != sess) && (ResultCode.MRET_SUCCESS == disp.returnCode)) {
				ReceiveCommand cd = new ReceiveCommand(sess.getConnection(), transferType, fileIndex
						, sourceRoot, hash, idName, aliasName
						, message, body, subject
						, tag, priority
						, srcDir, srcFileName, description
						, encrypted, secure, size);
				if (null != filterMap) {
					cd.setFilterMap(negativeFilter, filterMap, caseInsensitive);
				}
				
				synchronized (syncLock) {
					if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().getLongStats(fileId, subTaskId, info)) {
						DownloadManager.getInstance().updateLongStats(fileId, subTaskId, 1 + info.startTime, info.endTime, true, info.totalSize);
					}
				}
				
				cd.setCancelChecker( this.listener );
				cd.execute();
				synchronized (syncLock) {
					if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().getLongStats(fileId, subTaskId, info)) {
						DownloadManager.getInstance().updateLongStats(fileId, subTaskId, 1 + info.startTime, info.endTime, true, info.totalSize);
					}
				}
				
				ret = ResultCode.fromCode(((BaseResponse)cd.getResponse()).getResCode());
			} else {
				// The session failure code becomes the entry's result.
				ret = disp.returnCode;
			}
		} catch (Exception e) {
			ret = ResultCode.MRET_ERR_FAIL;
			e.printStackTrace();
		} finally {
			// The session is released on every path, so each call builds a fresh one.
			if (null != sess) {
				sess.release();
			}
		}
		return ret;
	}
	/**
	 * Sends one entry's request over an already logged-in central connection, addressed by
	 * IdType.UPID to upId and carrying fileData. The caller owns sock and decides whether to
	 * release it. In runTask, fileId and taskId are the same task id, so all three bumps hit the
	 * same stats.
	 */
	protected ResultCode uploadFile(TransferChannel sock, String upId, String userId, String idName, String aliasName, String fileData, int fileIndex, int fileId, int subTaskId) {
		ResultCode ret = ResultCode.MRET_SUCCESS;
		
		TransferStats info = new TransferStats();
		// With no connection or no address, nothing is sent and the entry fails as an invalid
		// parameter.
		if ((null == sock) || (null == upId)) {
			ret = ResultCode.MRET_ERR_INVALID_PARM;
		} else {
			try {
				synchronized (syncLock) {
					if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().getLongStats(fileId, subTaskId, info)) {
						DownloadManager.getInstance().updateLongStats(fileId, subTaskId, 1 + info.startTime, info.endTime, true, info.totalSize);
					}
				}
				ReceiveRequest cd = new ReceiveRequest(sock, upId, IdType.UPID, fileData); 
				cd.buildMessage(transferType, fileIndex
						, sourceRoot, hash, idName, aliasName
						, message, body, subject, tag, priority
						, srcDir, srcFileName, description
						, negativeFilter, filterMap, caseInsensitive, encrypted, secure, size);
				synchronized (syncLock) {
					if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().getLongStats(taskId, subTaskId, info)) {
						DownloadManager.getInstance().updateLongStats(taskId, subTaskId, 1 + info.startTime, info.endTime, true, info.totalSize);
					}
				}
				cd.setCancelChecker( this.listener );
				cd.execute();
				synchronized (syncLock) {
					if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().getLongStats(taskId, subTaskId, info)) {
						DownloadManager.getInstance().updateLongStats(taskId, subTaskId, 1 + info.startTime, info.endTime, true, info.totalSize);
					}
				}
				ret = ResultCode.fromCode(((BaseResponse)cd.getResponse()).getResCode());
			} catch (Exception e) {
				ret = ResultCode.MRET_ERR_FAIL;
				e.printStackTrace();
			}
		}
		return ret;
	}
	/**
	 * File that holds a task's filter set. saveFilter writes it and loadFilter reads it back.
	 */
	protected File getTaskDir(int taskId) {
		return AppPrefs.getInstance().getFilterSetFile(taskId);
	}
	/**
	 * Maps a result code to a localized message that names what was being sent. The message is
	 * empty when the host has no context.
	 */
	protected String buildErrorMessage(ResultCode err, String srcPath, String rcptName) {
		String msg = "";
		if (null != this.getHost().getContext()) {
			String bn = srcPath;
			if (null == bn) {
				bn = "";
			}
			// The name falls back in this order: srcPath, then srcDir joined with srcFileName,
			// then srcDir alone, then the filter keys. Example with three filter keys: the key the
			// map's iterator yields first, plus 2 via multifile_msg_f. With one key, the key alone
			// is shown.
			if (bn.isEmpty()) {
				if (((null == srcFileName) || srcFileName.isEmpty())
						&& ((null == srcDir) || srcDir.isEmpty())) {
					Resources res = this.getHost().getContext().getResources();
					bn = "";
					if (null != filterMap) {
						if (null != res) {
							int count = filterMap.size();
							for (Iterator it = filterMap.keySet().iterator(); it.hasNext();) {
								bn = (String) it.next();
								bn = TextUtil.nonNullOrDefault(bn, "", false);
								if (0 < (count - 1)) {
									bn = res.getString(R.string.multifile_msg_f, bn, count - 1);
								}
								break;
							}
						}
					}
				} else {
					if (((null != srcFileName) && !srcFileName.isEmpty())) {
						bn = TextUtil.joinPath(srcDir, srcFileName);
					} else {
						bn = srcDir;
					}
				}
			}
			if (ResultCode.MRET_ERR_CANCELED == err ) {
				msg = this.getHost().getContext().getResources().getString(R.string.sendfilecancel_msg_f, bn);
			} else if (ResultCode.MRET_ERR_TRANSFER_STOPPED == err) {
				msg = this.getHost().getContext().getResources().getString(R.string.transferstop_msg_f, bn);
			} else if (ResultCode.MRET_ERR_INVALID_PATH == err) {
				msg = this.getHost().getContext().getResources().getString(R.string.sendfilefail_invalid_path_msg);
			} else if (ResultCode.MRET_ERR_INVALID_SRCPATH == err) {
				msg = this.getHost().getContext().getResources().getString(R.string.sendfilefail_invalid_srcpath_msg_f, bn);
			} else if (ResultCode.MRET_ERR_INVALID_DSTPATH == err) {
				msg = this.getHost().getContext().getResources().getString(R.string.sendfilefail_invalid_dstpath_msg_f, bn);
			} else if (ResultCode.MRET_ERR_NO_EXIST == err) {
				msg = this.getHost().getContext().getResources().getString(R.string.sendfilefail_noexist_msg, bn);
			} else if (ResultCode.MRET_ERR_SRC_NO_EXIST == err) {
				msg = this.getHost().getContext().getResources().getString(R.string.sendfilefail_src_noexist_msg_f, bn);
			} else if (ResultCode.MRET_ERR_DST_NO_EXIST == err) {
				msg = this.getHost().getContext().getResources().getString(R.string.sendfilefail_dst_noexist_msg_f, bn);			
			} else if (ResultCode.MRET_ERR_PERMISSION == err) {
				msg = this.getHost().getContext().getResources().getString(R.string.sendfilefail_nopermission_msg);
			} else if (ResultCode.MRET_ERR_PERMISSION_FOR_JOB == err) {
				msg = this.getHost().getContext().getResources().getString(R.string.sendfilefail_job_nopermission_msg);			
			} else if (ResultCode.MRET_ERR_PERMISSION_FOR_SRC == err) {
				// Permission errors on a source or destination name the parent folder. When the
				// path has no parent, the full name is used.
				String bnp = TextUtil.parentPath(bn);
				if (bnp.isEmpty()) {
					bnp = bn;
				}
				msg = this.getHost().getContext().getResources().getString(R.string.sendfilefail_src_nopermission_msg_f, bnp);			
			} else if (ResultCode.MRET_ERR_PERMISSION_FOR_DST == err) {
				String bnp = TextUtil.parentPath(bn);
				if (bnp.isEmpty()) {
					bnp = bn;
				}
				msg = this.getHost().getContext().getResources().getString(R.string.sendfilefail_dst_nopermission_msg_f, bnp);			
			} else if (ResultCode.MRET_ERR_MODIFY_OTHERS == err) {
				msg = this.getHost().getContext().getResources().getString(R.string.sendfilefail_modify_others_msg);
			} else if (ResultCode.MRET_ERR_MODIFY_OTHERS_FOR_JOB == err) {
				msg = this.getHost().getContext().getResources().getString(R.string.sendfilefail_modify_others_job_msg);			
			} else if (ResultCode.MRET_ERR_MODIFY_OTHERS_FOR_SRC == err) {
				msg = this.getHost().getContext().getResources().getString(R.string.sendfilefail_modify_others_src_msg_f, bn);
			} else if (ResultCode.MRET_ERR_MODIFY_OTHERS_FOR_DST == err) {
				msg = this.getHost().getContext().getResources().getString(R.string.sendfilefail_modify_others_dst_msg_f, bn);			
			} else if (ResultCode.MRET_ERR_OUTOFDATA == err) {
				msg = this.getHost().getContext().getResources().getString(R.string.sendfilefail_nodata_for_relaysvr_msg_f, bn);
			} else if ((ResultCode.MRET_ERR_NOT_CONNECTED == err) && (null != rcptName)) {
				msg = this.getHost().getContext().getResources().getString(R.string.sendfilefail_user_not_connected_msg_f, rcptName);
			} else if (ResultCode.MRET_ERR_NO_RECIPIENT == err) {
				msg = this.getHost().getContext().getResources().getString(R.string.sendfile_fail_no_recipient_msg);
			} else if (ResultCode.MRET_ERR_NOT_SUPPORT == err) {
				msg = this.getHost().getContext().getResources().getString(R.string.zenvalin_fail_not_support);						
			} else if ((ResultCode.MRET_ERR_COMMUNICATION == err) || (ResultCode.MRET_ERR_NOT_LOGIN == err)) {
				msg = this.getHost().getContext().getResources().getString(R.string.sendfilefail_comm_msg_f, bn);
			} else {
				msg = this.getHost().getContext().getResources().getString(R.string.sendfilefail_msg_f, bn);
			}
		}
		return msg;
	}
	/**
	 * Connects to the central host, obtains the password key, fetches a seed and logs in. On
	 * success it caches the key, marks the socket auto-close and puts the key text into
	 * accountInfo. The caller owns and releases the returned socket. On failure it returns null
	 * and writes the reason to err.
	 */
	protected TransferChannel openConnection(ResultHolder err, StringHolder accountInfo) {
		ResultCode ret = ResultCode.MRET_SUCCESS;
		TransferChannel sock = new TransferChannel();
		boolean connected = false;
		
		try {
			sock.setRemoteAddress(AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort());
			
			String pw = null;
			// With no key cached, the server's key and the stored password produce a hex string,
			// which is decoded into the key text.
			if (TextUtils.isEmpty(AppPrefs.getInstance().getEncryptionKey())) {
				EncKeyRequest cd = new EncKeyRequest(sock, AppPrefs.getInstance().getUserId());
				cd.setCancelChecker( this.listener );
				cd.execute();
				// A reply of any other type fails the connect; ret is set here so the finally
				// block reports it.
				if (!(cd.getResponse() instanceof PasswordKeyResponse)) {
					ret = ResultCode.MRET_ERR_FAIL;
					return null;
				}
				PasswordKeyResponse resp = (PasswordKeyResponse)cd.getResponse();
				ret = ResultCode.fromCode(resp.getResCode());
				if (ResultCode.MRET_SUCCESS.getCode() != resp.getResCode()) {
					return null;
				}
				String ks = TextUtil.cryptTextWithKey(resp.getKey(), AppPrefs.getInstance().getPassword(), false);
				pw = new String(TextUtil.fromHexString(ks));
			} else {
				pw = AppPrefs.getInstance().getEncryptionKey();
			}
			if (null == pw) {
				ret = ResultCode.MRET_ERR_FAIL;
				return null;
			}
			SeedRequest cd0 = new SeedRequest(sock);
			cd0.setCancelChecker( this.listener );
			cd0.execute();
			ValueResponse resp0 = (ValueResponse)cd0.getResponse();
			if (ResultCode.MRET_SUCCESS.getCode() != resp0.getResCode()) {
				ret = ResultCode.fromCode(resp0.getResCode());
				return null;
			}
			// An absent seed value is passed to the login as "".
			String map = TextUtil.nonNullOrDefault(resp0.getValue(), "", false);
			LoginCommand cd = new LoginCommand(sock
					, AppPrefs.getInstance().getUserId()
					, AppPrefs.getInstance().getPassword()
					, pw, null, map);
			cd.setCancelChecker( this.listener );
			cd.execute();
			ret = ResultCode.fromCode(((BaseResponse)cd.getResponse()).getResCode());
			if (ResultCode.MRET_SUCCESS != ret) {
				return null;
			}
			// Caching the key lets later connections skip EncKeyRequest.
			AppPrefs.getInstance().setEncryptionKey(pw);
			sock.setAutoClose(true);
			if (null != accountInfo) {
				accountInfo.text = pw;
			}
			connected = true;
			return sock;
		} catch (Exception e) {
			ret = ResultCode.MRET_ERR_FAIL;
			return null;
		} finally {
			// err always receives the final code, including for early returns. Any path that did
			// not reach the connected state releases the socket here.
			if (null != err) {
				err.result = ret;
			}
			if (!connected) {
				sock.release();
			}
		}
	}
	/**
	 * Reuses sess only if it matches both objId and token; otherwise it releases sess and resolves
	 * a new one from tunnel. The connection is then brought up, by cross-key connect and login, if
	 * it is not ready. The returned session can be non-null while err holds a failure, so callers
	 * must check both.
	 */
	protected Session ensureSession(Session sess, String objId, String token, SessionProvider tunnel, boolean relayOnMobile, int timeoutMillis, ReturnHolder err) {
		Session ret;
		TransferChannel psock = null;
		ResultCode res = ResultCode.MRET_SUCCESS;
		// Missing arguments return sess unchanged and unreleased, with an invalid-parameter code.
		if ((null == objId) || (null == token) || (null == tunnel)) {
			if (null != err) {
				err.returnCode = ResultCode.MRET_ERR_INVALID_PARM;
			}
			return sess;
		}
		// A local holder lets every later step write the code without null checks.
		if (null == err) {
			err = new ReturnHolder();
		}
		
		// Example: sess is for device "d1" but objId is "d2". sess is released, and a new session
		// is resolved for "d2".
		if ((null != sess) && (!sess.getSessionId().equals(objId) || !sess.getUserId().equals(token))) {
			sess.release();
			ret = null;
		} else {
			ret = sess;
		}

		if (null == ret) {
			ret = tunnel.resolveEntry(objId, token, err, this.listener);
			// On resolve failure, err holds whatever resolveEntry wrote.
			if (null == ret) {
				return null;
			}
		}
		try {
			int freeDataCode = ResultCode.MRET_SUCCESS.getCode();
			FileTransferChannel sock = ret.getConnection();
			boolean peerReady = sock.isConnected();
			// Only a connection that is not yet up checks the relay data allowance. Any
			// non-success reply forbids relay for this connection.
			if (!peerReady) {
				psock = new TransferChannel();
				psock.setRemoteAddress(AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort());
				CheckFreeDataCommand cd0 = new CheckFreeDataCommand(psock, 10000000L, AppPrefs.getInstance().getUserId(), AppPrefs.getInstance().getPassword(), AppPrefs.getInstance().getEncryptionKey());
				cd0.setCancelChecker( this.listener );
				cd0.execute();
				freeDataCode = ((BaseResponse)cd0.getResponse()).getResCode();
				if (ResultCode.MRET_SUCCESS.getCode() != freeDataCode) {
					sock.setNoRelay(true);
				} else {
					sock.setNoRelay(false);
				}
			}
			if (!ret.getConnection().isReady()) {
				// The P2P-only setting wins. Relay-only applies on a mobile network only when
				// relayOnMobile is set, and every call in this class passes false. Otherwise best
				// effort is used.
				if (AppPrefs.getInstance().getBandwidthMode() == BandwidthMode.P2PONLY) {
					sock.setConnectMode(ConnectionMode.TCPPTPONLY);
				} else if (relayOnMobile && (NetworkType.MOBILE == MediaUtils.getNetworkType())) {
					sock.setConnectMode(ConnectionMode.TCPRELAYONLY);
				} else {
					sock.setConnectMode(ConnectionMode.BESTEFFORT);
				}
				
				// Without a cached session for the token there is no host, port or session key to
				// connect with, so the result is not-login.
				CachedSession ci = DeviceInfoCache.getInstance().getSession(token);
				if (null != ci) {
					DeviceInfo si = SourceRegistry.getInstance().findItem(token, objId);
					// The relay socket is offered unless the registry knows this device and it
					// lacks push support. psock is null when the connection was already up.
					TransferChannel relay = ((null != si) && !si.isPushSupport()) ? null : psock;
					CrossKeyConnect cd = new CrossKeyConnect(sock, relay, ci.getHost(), ci.getPort());
					if (0 < timeoutMillis) {
						cd.setOverallTimeout(timeoutMillis);
					}
					cd.setCancelChecker( this.listener );
					cd.execute();
					int connectCode = ((BaseResponse)cd.getResponse()).getResCode();
					// Example: connect fails and the earlier allowance check said out-of-data, so
					// the user sees out-of-data. A cancel stays a cancel. Every other failure
					// becomes not-login.
					if (ResultCode.MRET_SUCCESS.getCode() != connectCode) {
						if ((ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == connectCode)
								&& (ResultCode.MRET_ERR_OUTOFDATA.getCode() == freeDataCode)) {
							res = ResultCode.MRET_ERR_OUTOFDATA;
						} else if (ResultCode.MRET_ERR_CANCELED.getCode() == connectCode) {
							res = ResultCode.MRET_ERR_CANCELED;
						} else {
							res = ResultCode.MRET_ERR_NOT_LOGIN;
						}
					} else {
						sock.setSessionKey(ci.getSessionKey());

						AppStatusResponse rep = null;
						Login cd2 = null;
						// With a non-empty token, the login's flag is true when the token differs
						// from the own user id. With an empty token, the login is marked super
						// user.
						if ((null != token) && !token.isEmpty()) {
							cd2 = new Login(sock
									, AppPrefs.getInstance().getUserId()
									, AppPrefs.getInstance().getEncryptionKey()
									, AppPrefs.getInstance().getPassword(), null
									, !token.equals(AppPrefs.getInstance().getUserId()), psock);
						} else {
							cd2 = new Login(sock
									, AppPrefs.getInstance().getUserId()
									, AppPrefs.getInstance().getEncryptionKey()
									, AppPrefs.getInstance().getPassword(), null, true, psock);
							cd2.setSuperUser(true);
						}
						cd2.setVerifyReply(true);
						cd2.setCancelChecker( this.listener );
						cd2.execute();
						rep = (AppStatusResponse)cd2.getResponse();
						if (ResultCode.MRET_SUCCESS.getCode() != rep.getResCode()) {
							if (ResultCode.MRET_ERR_CANCELED.getCode() == rep.getResCode()) {
								res = ResultCode.MRET_ERR_CANCELED;
							} else {
								res = ResultCode.MRET_ERR_NOT_LOGIN;
							}
						} else {
							// Records the session number from the login reply on the session.
							ret.setInUse(true, rep.getSessionNo());
						}
					}
				} else {
					res = ResultCode.MRET_ERR_NOT_LOGIN;
				}
			}
			// The central server is told about the remote address only when this call brought the
			// connection from down to up.
			if ((ResultCode.MRET_SUCCESS == res) && (!peerReady && sock.isConnected())) {
				if (null == psock) {
					psock = new TransferChannel();
					psock.setRemoteAddress(AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort());
				}

				OpenConnCommand cd3 = new OpenConnCommand(psock, sock.getRemoteAddress(), 0L, AppPrefs.getInstance().getUserId(), AppPrefs.getInstance().getPassword(), AppPrefs.getInstance().getEncryptionKey());
				cd3.setCancelChecker( this.listener );
				cd3.execute();
				res = ResultCode.fromCode(((BaseResponse)cd3.getResponse()).getResCode());
			}
		} finally {
			// psock is always released here. The session itself is left to the caller.
			if (null != psock) {
				psock.release();
			}
		}
		err.returnCode = res;
		return ret;
	}

	/**
	 * A notification is posted only when both contexts are given and no session is active. Its id
	 * comes from AppPrefs.getProtocolVersion(), so calls with the same code replace each other.
	 */
	public synchronized void showNotification(Context ctx, Context baseCtx, String title, String message) {
		// The checks use the stored context field and baseCtx. The ctx argument is not checked and
		// is replaced below by the application context.
		if ((null != context) && (null != baseCtx)) {
			if (!AppPrefs.getInstance().isSessionActive()) {
				NotificationManager mgr = (NotificationManager)(context.getSystemService(Context.NOTIFICATION_SERVICE));
				ctx = context.getApplicationContext();
				if (null == title) {
					title = "";
				}
				if (null == message) {
					message = "";
				}
				// SINGLE_TOP makes the tap reuse an instance of baseCtx's activity that is already
				// on top instead of stacking a new one.
				Intent notiIntent = new Intent(context, baseCtx.getClass());
				notiIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				PendingIntent contentIntent = PendingIntent.getActivity(ctx, 1017, notiIntent, 0);
				android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(context).
						setContentTitle(title).
						setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(message)).
						setContentText(message).
						setDefaults(3).
						setContentIntent(contentIntent);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					builder.setSmallIcon(R.drawable.device_access_zenvalin2);
				} else {
					builder.setSmallIcon(R.drawable.device_access_zenvalin2);
				}
				mgr.notify(AppPrefs.getProtocolVersion(), builder.build());
			}
		}
	}
	/**
	 * Restores a stored job's fields from its record and from the command line saved in the
	 * record's file name, the same line tryTransfer and runTask write.
	 */
	protected void loadTask(TransferHost host, short taskId, int subTaskId, boolean isBackground) {
		WaitSendInfo fi = null;

		// For a non-positive id nothing is loaded, and the job keeps its defaults.
		if (taskId <= 0) {
			return;
		}

		// Only background jobs take the host's context here, so a foreground job loaded this way
		// keeps a null context.
		if (isBackground && (null != host)) {
			this.context = host.getContext();
		}
		this.isBackground = isBackground;
		
		paused = false;
		fi = DownloadManager.getInstance().newRecord();
		// A missing record shows a failure dialog only for foreground jobs with a context.
		if (ResultCode.MRET_SUCCESS != DownloadManager.getInstance().loadRecord(taskId, fi)) {
			if ((null != host) && (null != host.getContext()) && !isBackground) {
				this.getHost().getHandler().post(new SendFileFailDialog(this));
			}
			return;
		}
		msgType = fi.getMessageType();
		this.accountInfo.text = fi.getToken();
		
		this.taskId = taskId;
		this.subTaskId = subTaskId;
		TransferCommand li = new TransferCommand(fi.getFileName());
		isFinished = fi.isActive();

		jobName = li.getLabel();
		
		sendType = li.getMode();
		sourceRoot = li.getPayload();
		transferType = li.getWaitId();
		extraFlag = li.getFileCount();
		priority = li.getWaitTime();
		size = li.getTotalFileSize();
		tag = li.getFirstFileName();
		hash = li.getExpireDate();
		encrypted = li.isPermMobile();
		secure = li.isAllowAllDevices();
		// Only foreground jobs need the filter. If it fails to load, the remaining fields (source
		// paths, message, subject, destination) keep their defaults.
		if (!isBackground) {
			if (ResultCode.MRET_SUCCESS != this.loadFilter(taskId)) {
				if ((null != host) && (null != host.getContext())) {
					this.getHost().getHandler().post(new SendFileFailNotifier(this));
				}
				return;
			}
		}

		Calendar eaDate = TextUtil.parseCalendar(fi.getRemark(), (TimeZone) null);
		if (null != eaDate) {
			if (System.currentTimeMillis() > eaDate.getTimeInMillis()) {
			} else {
			}
		}
		if (li.isSingle()) {
			String p = li.getPathName();
			srcDir = TextUtil.parentPath(p);
			srcFileName = TextUtil.baseName(p);
			description = li.getAlias();
		} else {
			srcDir = li.getPathName();
		}
		message = fi.getHash();
		// Example: url "Hi\nSee files" gives subject "Hi" and body "See files". Text after a
		// second newline is dropped.
		String vs[] = fi.getUrl().split("\n");
		if (0 < vs.length) {
			subject = vs[0];
		}
		if (1 < vs.length) {
			body = vs[1];
		}
		
		destPath = fi.getFilePath();
		fi.getSendCount();
		
		// At most one trailing separator is trimmed: "/a/b/" becomes "/a/b", and "/a/b//" becomes
		// "/a/b/".
		if (0 < srcDir.length()) {
			char ch = srcDir.charAt(srcDir.length() - 1);
			if ((ch == '/') || (ch == File.separatorChar)) {
				srcDir = srcDir.substring(0, srcDir.length() - 1);				
			}
		}
	}
	/**
	 * Stores the map by reference and forces MULTI mode, so a filtered job is always sent as a
	 * multi-file job.
	 */
	public void setFilter(boolean negativeFilter, Map filter, boolean caseInsensitive) {
		this.filterMap = filter;
		this.negativeFilter = negativeFilter;
		this.caseInsensitive = caseInsensitive;
		this.sendType = TransferMode.MULTI;
	}
	@Override
	final protected boolean requestDownload() {
		boolean changed = false;
		if (null != this.getHost()) {
			synchronized (lock) {
				if (!this.queued) {
					if (this.isBackground) {
						TransferQueue.getInstance().enqueueFifth(this);
					} else {
						TransferQueue.getInstance().enqueueThird(this);
					}
					this.queued = true;
					changed = true;
				}
			}
		}
		return changed;
	}
	protected ResultCode loadFilter(int taskId) {
		ResultCode ret = ResultCode.MRET_SUCCESS;
		TextFileReader reader = new TextFileReader();
		String l = "";
		String[] vs = null;
		try {
			ret = ResultCode.MRET_SUCCESS;
			ret = reader.open( this.getTaskDir(taskId) );
			if (ResultCode.MRET_SUCCESS == ret) {
			} else {
				// A missing file clears the filter. This is success unless the job is MULTI, which
				// needs a filter, so NO_EXIST is returned.
				if (ResultCode.MRET_ERR_NO_EXIST == ret) {
					this.filterMap = null;
					if (TransferMode.MULTI != this.sendType) {
						ret = ResultCode.MRET_SUCCESS;
					}
				}
				return ret;
			}
			
			l = reader.readLine();
			l = TextUtil.defaultIfEmpty(l, "");
			caseInsensitive = "caseinsensitive".equals(l);

			l = reader.readLine();
			l = TextUtil.defaultIfEmpty(l, "");
			negativeFilter = "negative".equals(l);

			if (null == this.filterMap) {
				this.filterMap = new HashMap();
			} else {
				this.filterMap.clear();
			}
			for (;;) {
				l = reader.readLine();
				if (null == l) {
					break;
				}
				// Only the first two tab-separated fields are kept: "a\tb\tc" maps a to b.
				vs = l.split("\t");
				if ((null != vs) && (1 < vs.length)) {
					this.filterMap.put(vs[0], vs[1]);
				} else if (!l.isEmpty()) {
					this.filterMap.put(l, "");
				}
				IoUtils.reportMessage("&&&&&&&&&&&&&&&&&&&&& filter set : " + l);
				l = null;
			}
		} catch (Exception e) {
		} finally {
			if (null != reader) {
				reader.close();
			}
		}
		return ret;
	}

	@Override
	protected void runTask(SessionProvider host) {
		if (null == host) {
			return;
		}
		WaitSendInfo files = DownloadManager.getInstance().newRecord();
		TransferCommand src = new TransferCommand();
		Session sess = null;
		ResultHolder connRet = new ResultHolder();
		StringHolder accHost = new StringHolder();

		ResultCode ret = ResultCode.MRET_SUCCESS;
		// waitKey, extInfo and token start as the job name, the destination path and the message
		// text. The foreground path may replace waitKey and extInfo.
		String waitKey = jobName;
		String extInfo = destPath;
		String token = TextUtil.nonNullOrDefault(message, "", false);
		Context activity = host.getContext();
		ReturnHolder disp = new ReturnHolder();
		new HashMap();
		ResultHolder displayResult = new ResultHolder();
		TransferStats lnginfo = new TransferStats();
		try {
			getHost().notifyComplete(taskId, 0, DownloadManager.getInstance(), getCreatedTime());
			if (isBackground) {
				// A background job without a wait id has nothing the server can report on.
				if (0 == transferType) {
					return;
				}
				List list = null;
				Map map = null;
				int retryCount = 0;
				MessageInfo entry = null;
				// Each round reloads the record, collects the entries not yet done, asks for their
				// status, saves changes and sleeps before the next round.
				for (;;) {
					try {
						if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadRecord((short) taskId, files)) {
							if (null == list) {
								list = new ArrayList();
							} else {
								list.clear();
							}
							if (null == map) {
								map = new HashMap();
							} else {
								map.clear();
							}
							if (null == entry) {
								entry = DownloadManager.getInstance().newInfo();
							}
							files.loadPages(0);
							boolean allDone = true;
							try {
								// Every entry not yet done is collected, but only SendFileTransfer
								// entries are queried, keyed by the recipient device's sub task id.
								while (files.fetchNext(entry)) {
									if (MsgType.SendFileTransferDone != entry.getMsgType()) {
										allDone = false;
										if (MsgType.SendFileTransfer == entry.getMsgType()) {
											list.add(new CommandStatus(entry.getSubTaskId(), entry.getStatus()));
											// sub task id in the high word, status code in the low word
											map.put(entry.getSubTaskId(), (long) entry.getSubTaskId() << 32 | entry.getStatus().getCode());
										}
									}
								}
								// Polling ends when no entry is left undone and the record's
								// offset is positive. The foreground run sets the offset to its
								// entry count when it finishes, so a job whose delivery has not
								// finished keeps polling.
								if (allDone && (0L < files.getOffset())) {
									return;
								}
							} catch (Exception e) {
							} finally {
								files.releasePages();
							}
						}

						if ((null != list) && !list.isEmpty()) {
							long startTime = NetUtil.currentMillis();
							TransferStatusListResponse status;
							// Without a job name, status comes through SendResultTask on the app
							// context. With one, it comes over a peer session that is kept across
							// rounds.
							if ((null == waitKey) || waitKey.isEmpty()) {
								if (null == activity) {
									return;
								}
								SendResultTask cd = new SendResultTask(activity, transferType, 500000, 30000, list);
								cd.setCancelChecker(this.listener);
								cd.execute();
								status = (TransferStatusListResponse) cd.getResponse();
							} else {
								if (null == sess) {
									sess = ensureSession(sess, waitKey, token, host, false, -1, disp);
								}
								if (null != sess) {
									retryCount = 0;
									SendResultCommand cd = new SendResultCommand(sess.getConnection(), transferType, 1000000, 30000, list);
									cd.setCancelChecker(this.listener);
									cd.execute();
									status = (TransferStatusListResponse) cd.getResponse();
									retryCount = 0;
								} else {
									try {
										// Backoff while no session can be made: the first 5 tries
										// wait 3 s, tries 6 to 15 wait 7 s, and later tries wait
										// 40 s. retryCount resets once a session exists.
										Thread.sleep(retryCount < 5 ? 3000 : retryCount < 15 ? 7000 : 40000);
									} catch (Exception e) {
									}
									retryCount++;
									status = null;
								}
							}
							if (null != status) {
								if (ResultCode.MRET_SUCCESS.getCode() != status.getResCode()) {
									// A failed status reply drops the session, so the next round
									// reconnects.
									if (null != sess) {
										sess.release();
										sess = null;
									}
								} else {
									// The record is reloaded and saved only when the server's
									// maximum done bytes differ from what is stored.
									if ((MsgType.SendFileTransfer == files.getMessageType())
											&& (status.getMaxDoneBytes() != files.getSentBytes())
											&& (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadRecord((short) taskId, files))) {
										files.setSentBytes(status.getMaxDoneBytes());
										DownloadManager.getInstance().saveRecord(files);
									}
									if (null == entry) {
										entry = DownloadManager.getInstance().newInfo();
									}
									for (Object o : status.getTransfers()) {
										FileTransferStatus item = (FileTransferStatus) o;
										if (null == item) {
											continue;
										}
										Long packed = (Long) map.get(item.getWaitDevId());
										if (null == packed) {
											continue;
										}
										// Example: sub task id 7 with status code 3 is packed as
										// (7 << 32) | 3. The unsigned shift gives back 7, and the
										// int cast gives back 3. When the reported status equals
										// the saved one, only the done bytes are written into the
										// long stats.
										int subId = (int) (packed.longValue() >>> 32);
										if (item.getStatus() == (int) packed.longValue()) {
											synchronized (syncLock) {
												if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().getLongStats(taskId, subId, lnginfo)) {
													DownloadManager.getInstance().updateLongStats(taskId, subId, item.getDoneBytes(), lnginfo.endTime, true, lnginfo.totalSize);
												}
											}
											continue;
										}
										if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadInfo(taskId, subId, entry)) {
											if ((ResultCode.MRET_SUCCESS.getCode() == item.getStatus())
													&& (0 < item.getTotalBytes()) && (item.getDoneBytes() >= item.getTotalBytes())) {
												entry.setMsgType(MsgType.SendFileTransferDone);
											}
											entry.setSubTaskId(subId);
											// A successful but incomplete report yields PENDING or
											// SUCCESS. Example: the entry is PENDING with sent
											// size 500 and sent time 2, and the report says 500
											// bytes and 2 files, so the entry becomes SUCCESS. A
											// report of 600 bytes keeps it PENDING. An entry
											// already SUCCESS stays SUCCESS.
											if ((ResultCode.MRET_SUCCESS.getCode() == item.getStatus()) && (item.getDoneBytes() < item.getTotalBytes())) {
												if ((ResultCode.MRET_SUCCESS != entry.getStatus())
														&& ((ResultCode.MRET_PENDING != entry.getStatus())
																|| (entry.getSentSize() != item.getDoneBytes())
																|| (entry.getSentTime() != item.getDoneFiles()))) {
													entry.setStatus(ResultCode.MRET_PENDING);
												} else {
													entry.setStatus(ResultCode.MRET_SUCCESS);
												}
											} else {
												entry.setStatus(ResultCode.fromCode(item.getStatus()));
											}
											// Only a non-empty file name overwrites the entry's
											// error text.
											if (!item.getFileName().isEmpty()) {
												entry.setErrorText(item.getFileName());
											}
											entry.setReady(item.isCancel());
											entry.setProgress(item.getDoneBytes(), item.getDoneFiles());
											entry.setTotal(item.getTotalBytes(), item.getTotalFiles());
											DownloadManager.getInstance().saveInfo((short) taskId, entry, false);
										}
									}
									TransferHost h = getHost();
									if (null != h) {
										h.showNotice("", "");
									}
								}
								long elapsed = NetUtil.elapsed(startTime, NetUtil.currentMillis());
								// Rounds are paced at 5 s with a peer session and 2 s without,
								// with a floor of 1 s. Example at 5 s: 1200 ms elapsed waits 3800
								// ms; 4500 ms waits 1000 ms instead of 500 ms; 6000 ms waits 1000
								// ms.
								int interval = 5000;
								if ((null == waitKey) || waitKey.isEmpty()) {
									interval = 2000;
								}
								long delay;
								if (elapsed <= interval) {
									delay = interval - elapsed;
								} else {
									delay = 1000L;
								}
								if (delay < 1000L) {
									delay = 1000L;
								}
								try {
									Thread.sleep(delay);
								} catch (Exception e) {
								}
							}
						} else {
							try {
								Thread.sleep(5000L);
							} catch (Exception e) {
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Cancel and pause are checked once per round, after any sleep.
					if (listener.isCancelled3() || paused) {
						break;
					}
				}
			} else {
				listener.setMsgId(taskId);
				// An empty message means recipients belong to the signed-in user.
				String userId = token.isEmpty() ? AppPrefs.getInstance().getUserId() : token;
				WaitInfoResponse waitInfo;
				if ((null != waitKey) && !waitKey.isEmpty()) {
					if ((null == extInfo) || extInfo.isEmpty()) {
						extInfo = waitKey;
					}
					// With no wait id yet, one is requested over a peer session to the job, and
					// that session is released right after. A job that already has a wait id skips
					// the request.
					if (0 == transferType) {
						sess = ensureSession(null, waitKey, userId, host, false, -1, disp);
						ret = disp.returnCode;
						if (ResultCode.MRET_SUCCESS == ret) {
							WaitSendSessionCommand cd = new WaitSendSessionCommand(sess.getConnection(), fileSet, srcDir, srcFileName);
							if (null != this.filterMap) {
								cd.setFileList(negativeFilter, this.filterMap.keySet());
							}
							cd.setPermMobile(encrypted);
							cd.setNegativeDevices(secure);
							cd.setWaitTime(extraFlag);
							cd.setCancelChecker(this.listener);
							cd.execute();
							waitInfo = (WaitInfoResponse) cd.getResponse();
						} else {
							waitInfo = null;
						}
						if (null != sess) {
							sess.release();
							sess = null;
						}
					} else {
						ret = ResultCode.MRET_SUCCESS;
						waitInfo = null;
					}
				} else {
					// A job without a name uses the stored account token as its key and the
					// nickname, or else the key, as its display name. An empty token cannot be
					// sent, so the result is invalid state.
					waitKey = TextUtil.nonNullOrDefault(accountInfo.text, "", false);
					extInfo = AppPrefs.getInstance().getNickName();
					if ((null == extInfo) || extInfo.isEmpty()) {
						extInfo = waitKey;
					}
					if (waitKey.isEmpty()) {
						ret = ResultCode.MRET_ERR_INVALID_STATE;
						waitInfo = null;
					} else if (0 == transferType) {
						if (null == activity) {
							ret = ResultCode.MRET_ERR_INVALID_STATE;
							waitInfo = null;
						} else {
							WaitSendCommand cd2 = new WaitSendCommand(activity, fileSet, srcDir, srcFileName);
							if (null != this.filterMap) {
								cd2.setFileList(negativeFilter, this.filterMap.keySet());
							}
							cd2.setPermMobile(encrypted);
							cd2.setNegativeDevices(secure);
							cd2.setWaitTime(extraFlag);
							cd2.setCancelChecker(this.listener);
							cd2.execute();
							waitInfo = (WaitInfoResponse) cd2.getResponse();
						}
					} else {
						ret = ResultCode.MRET_SUCCESS;
						waitInfo = null;
					}
				}

				// A granted wait is written into the record's command line with a fresh timestamp,
				// so a later loadTask or background poll sees the wait id and file details.
				if (null != waitInfo) {
					ret = ResultCode.fromCode(waitInfo.getResCode());
					if (ResultCode.MRET_SUCCESS == ret) {
						transferType = waitInfo.getWaitId();
						priority = waitInfo.getFileCount();
						size = waitInfo.getTotalSize();
						tag = waitInfo.getFirstFileName();
						hash = waitInfo.getExpireDateTime();
						if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadRecord((short) taskId, files)) {
							src.parseLine(files.getFileName());
							src.setWait(transferType, 0, 0L);
							src.setFirstFileName(tag);
							src.setFileCount(priority);
							src.setTotalFileSize(size);
							src.setExpireDate(hash);
							files.setFileName(src.toString());
							files.setRemark(TextUtil.formatCalendar(null));
							DownloadManager.getInstance().saveRecord(files);
						}
					}
				}

				displayResult.result = ret;
				// A failed wait request records the result and time, shows a dialog and delivers
				// nothing.
				if (ResultCode.MRET_SUCCESS != ret) {
					if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadRecord((short) taskId, files)) {
						files.setLastResult(ret);
						files.setRemark(TextUtil.formatCalendar(null));
						DownloadManager.getInstance().saveRecord(files);
					}
					Handler handler = getHost().getHandler();
					if (null != handler) {
						handler.post(new ResultContextDialog(this, displayResult));
					}
					return;
				}
				if (ResultCode.MRET_SUCCESS != DownloadManager.getInstance().loadRecord((short) taskId, files)) {
					return;
				}

				TransferChannel sock = null;
				try {
					MessageInfo entry = DownloadManager.getInstance().newInfo();
					// With no specific entry, the walk starts at the record's send count, so
					// already-sent pages are not walked again.
					if (0 >= subTaskId) {
						files.loadPages(files.getSendCount());
						int sent = 0;
						for (;;) {
							// At the end of the entries the record is reloaded, with up to 5 tries
							// 500 ms apart, and totals are saved. The result is SUCCESS only with
							// no cancel and no failure, otherwise DONE. The message id switches
							// the record to SendFileTransfer, the polled state.
							if (!files.fetchNext(entry)) {
								ResultCode loadRet = ResultCode.MRET_ERR_FAIL;
								files.releasePages();
								for (int retry = 0; retry < 5; retry++) {
									loadRet = DownloadManager.getInstance().loadRecord((short) taskId, files);
									if (ResultCode.MRET_SUCCESS == loadRet) {
										break;
									}
									try {
										Thread.sleep(500L);
									} catch (Exception e) {
									}
								}
								if (ResultCode.MRET_SUCCESS == loadRet) {
									if ((0 >= cancelCount) && (0 >= failCount)) {
										files.setLastResult(ResultCode.MRET_SUCCESS);
									} else {
										files.setLastResult(ResultCode.MRET_ERR_DONE);
									}
									files.setOffset((long) fileCount);
									files.setBatchSize(cancelCount);
									files.setPageNumber(failCount);
									files.setMessageId(MsgType.SendFileTransfer);
									DownloadManager.getInstance().saveRecord(files);
									// The service is started only when at least one entry was sent
									// and the job has no name.
									if ((null != activity) && (0 != sent) && ((null == jobName) || jobName.isEmpty())) {
										activity.startService(new Intent(activity, SFLFileSvrService.class));
									}
								}
								break;
							}
							// Every entry fetched counts, including those skipped below because
							// they are no longer waiting.
							fileCount++;
							// Only entries still waiting are delivered, so rerunning a job resumes
							// where it stopped.
							if (MsgType.SendFileMsg != entry.getMsgType()) {
								continue;
							}
							String name = entry.getName();
							String path = entry.getPath();
							int fileIndex = entry.getSubTaskId();
							ResultCode result;
							if ((null != name) && !name.isEmpty()) {
								listener.setSessionId(entry.getSubTaskId());
								if (useDirect) {
									// One central connection serves consecutive entries. After a
									// failed upload it is dropped, and the next entry reconnects.
									if (null == sock) {
										sock = openConnection(connRet, accHost);
									}
									if (null == sock) {
										result = connRet.result;
									} else {
										result = uploadFile(sock, accHost.text, path, waitKey, extInfo, name, fileIndex, taskId, entry.getSubTaskId());
										if (ResultCode.MRET_SUCCESS != result) {
											sock.release();
											sock = null;
										} else {
											// In this walk the push message's reply does not
											// change the entry's result.
											sent = 1;
											PushMessage cd = new PushMessage(sock, accHost.text, MessageType.UPDATEMSG, TargetType.UPID, name);
											cd.setCancelChecker(this.listener);
											cd.execute();
										}
									}
								} else {
									result = runTransfer(path, waitKey, extInfo, name, fileIndex, taskId, entry.getSubTaskId(), host);
									if (ResultCode.MRET_SUCCESS == result) {
										sent = 1;
									}
								}
							} else {
								result = ResultCode.MRET_ERR_NOT_CONNECTED;
							}
							// A delivered entry gets NO_EXIST status, its full size as sent size
							// and type SendFileTransfer. That type is what the background poller
							// queries.
							if (ResultCode.MRET_SUCCESS == result) {
								entry.setStatus(ResultCode.MRET_ERR_NO_EXIST);
								entry.setSentSize(entry.getTotalSize());
								entry.setMsgType(MsgType.SendFileTransfer);
								DownloadManager.getInstance().saveInfo((short) taskId, entry, true);
							} else {
								// On failure the sent size becomes the step count from the long
								// stats.
								if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().getLongStats(taskId, entry.getSubTaskId(), lnginfo)) {
									entry.setSentSize(lnginfo.startTime);
								}
								if (ResultCode.MRET_ERR_CANCELED == result) {
									// A cancel is counted only when its long flag can be set. If
									// the whole task is flagged, counters are saved with CANCELED
									// and the walk stops without the end-of-walk totals.
									if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().setLongFlag(taskId, entry.getSubTaskId(), true, true)) {
										cancelCount++;
									}
									entry.setStatus(result);
									DownloadManager.getInstance().saveInfo((short) taskId, entry, true);
									if (DownloadManager.getInstance().isShortFlagSet((short) taskId)) {
										files.setBatchSize(cancelCount);
										files.setPageNumber(failCount);
										files.setOffset((long) fileCount);
										files.setLastResult(ResultCode.MRET_ERR_CANCELED);
										DownloadManager.getInstance().saveRecord(files);
										files.releasePages();
										break;
									}
								} else {
									failCount++;
									entry.setStatus(result);
									DownloadManager.getInstance().saveInfo((short) taskId, entry, true);
								}
							}
							// Stats are refreshed after every entry, and entries are spaced 500 ms
							// apart.
							DownloadManager.getInstance().updateShortStats((short) taskId, fileCount, files.getTimestamp(), failCount, cancelCount, true, files.getLastSendTime());
							try {
								Thread.sleep(500L);
							} catch (Exception e) {
							}
						}
					} else if ((ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadInfo(taskId, subTaskId, entry))
							&& (MsgType.SendFileMsg == entry.getMsgType())) {
						String name = entry.getName();
						String path = entry.getPath();
						int fileIndex = entry.getSubTaskId();
						ResultCode result;
						if ((null != name) && !name.isEmpty()) {
							entry.setSentSize(0L);
							entry.setStatus(ResultCode.MRET_PENDING);
							DownloadManager.getInstance().saveInfo((short) taskId, entry, false);
							listener.setSessionId(entry.getSubTaskId());
							if (useDirect) {
								sock = openConnection(connRet, accHost);
								if (null == sock) {
									result = connRet.result;
								} else {
									result = uploadFile(sock, accHost.text, path, waitKey, extInfo, name, fileIndex, taskId, entry.getSubTaskId());
									if (ResultCode.MRET_SUCCESS != result) {
										sock.release();
										sock = null;
									} else {
										PushMessage cd = new PushMessage(sock, accHost.text, MessageType.UPDATEMSG, TargetType.UPID, name);
										cd.setCancelChecker(this.listener);
										cd.execute();
										// Unlike the full walk, here the push message's reply
										// becomes the entry's result.
										result = ResultCode.fromCode(((BaseResponse) cd.getResponse()).getResCode());
									}
								}
							} else {
								result = runTransfer(path, waitKey, extInfo, name, fileIndex, taskId, entry.getSubTaskId(), host);
							}
						} else {
							result = ResultCode.MRET_ERR_NOT_CONNECTED;
						}
						if (ResultCode.MRET_SUCCESS == result) {
							entry.setStatus(ResultCode.MRET_ERR_NO_EXIST);
							entry.setSentSize(entry.getTotalSize());
							entry.setMsgType(MsgType.SendFileTransfer);
							DownloadManager.getInstance().saveInfo((short) taskId, entry, true);
							if (ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadRecord((short) taskId, files)) {
								// After a single resend succeeds, a pending record is enabled
								// again. Any other non-success record result is changed to
								// ERR_PENDING, and a success result is left as it is.
								if (ResultCode.MRET_PENDING == files.getLastResult()) {
									DownloadManager.getInstance().setEnabled((short) taskId, true);
								} else if (ResultCode.MRET_SUCCESS != files.getLastResult()) {
									files.setLastResult(ResultCode.MRET_ERR_PENDING);
									DownloadManager.getInstance().saveRecord(files);
								}
							}
						} else {
							entry.setStatus(result);
							DownloadManager.getInstance().saveInfo((short) taskId, entry, true);
						}
					}
				} catch (Exception e) {
					files.releasePages();
				} finally {
					if (null != sock) {
						sock.release();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			// The background poll's peer session is released when the run ends.
			if (null != sess) {
				sess.release();
			}
		}
	}
	@Override
	final protected boolean checkAndReset() {
		boolean changed = false;
		if (!tryTransfer()) {
			synchronized (lock) {
				queued = false;
			}
		} else {
			if (isBackground) {
				TransferQueue.getInstance().enqueueFifth(this);
			} else {
				TransferQueue.getInstance().enqueueThird(this);
			}
			changed = false;
		}
		return changed;
	}
	/**
	 * Writes the filter file in the format loadFilter reads. With no filter it writes nothing and
	 * succeeds. A key or value containing a tab or newline would not read back the same.
	 */
	protected ResultCode saveFilter(int taskId) {
		ResultCode ret = ResultCode.MRET_SUCCESS;
		if (null == this.filterMap) {
			ret = ResultCode.MRET_SUCCESS;
			return ret;
		}
		TextFileWriter reader = new TextFileWriter();
		String k, val, l;
		try {
			ret = ResultCode.MRET_SUCCESS;
			ret = reader.open( this.getTaskDir(taskId), false);
			if (ResultCode.MRET_SUCCESS != ret) {
				return ret;
			}
			l = caseInsensitive ? "caseinsensitive\n" : "casesensitive\n";
			reader.write(l);
			
			l = negativeFilter ? "negative\n" : "positive\n";
			reader.write(l);

			for (Iterator it = this.filterMap.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, String> entry = (Map.Entry<String, String>)it.next();
				if (null == entry) {
					continue;
				}
				k = entry.getKey();
				k = TextUtil.nonNullOrDefault(k, "", true);

				val = entry.getValue();
				val = TextUtil.nonNullOrDefault(val, "", true);

				l = k + "\t" + val + "\n";
				reader.write(l);
			}
		} catch (Exception e) {
			ret = ResultCode.MRET_ERR_FAIL;
		} finally {
			if (null != reader) {reader.close();}
		}
		return ret;
	}
	@Override
	protected boolean tryTransfer() {
		ResultCode ret = ResultCode.MRET_SUCCESS;
		IoUtils.parseScheme(jobName);
		if ((taskId <= 0) && !isBackground) {
			taskId = DownloadManager.getInstance().allocateSlot();
			IoUtils.reportMessage("$$$$$$$$$$$$$$$$$$$$$ SendFileWork allocTaskID : " + taskId);
			if (taskId <= 0) {
				Handler h = this.getHost().getHandler();
				if (null != h) {
					h.post(new SendStopErrorDialog(this));
				}
				return false;
			}
			if (null != this.filterMap){
				if (ResultCode.MRET_SUCCESS != this.saveFilter(taskId)) {
					Handler h = this.getHost().getHandler();
					if (null != h) {
						h.post(new SendStopErrorDialog(this));
					}
					return false;
				}
			}
			if (null != fileSet) {
				Iterator i0 = fileSet.iterator();
				// Only the first id the set's iterator yields must be non-empty; later ids are
				// checked inside collectEntries.
				if ((null != i0) && i0.hasNext() && !TextUtil.nonNullOrDefault((String) i0.next(), "", true).isEmpty()) {
					Map map = new HashMap();
					Map fromPub = new HashMap();
					if (null != context) {
						// Account info is requested only for unnamed jobs, which later use it as
						// their wait key.
						ret = collectEntries(context, fileSet, map, fromPub, jobName != null && !jobName.isEmpty() ? null : accountInfo);
						if ((ResultCode.MRET_SUCCESS == ret) && !fromPub.isEmpty()) {
							TransferCommand li = new TransferCommand();
							li.setMode(sendType);
							li.setType(CommandType.SENDFILE);
							li.setPath((null != srcFileName) && !srcFileName.isEmpty() ? TextUtil.joinPath(srcDir, srcFileName) : srcDir);
							li.setAlias(description);
							li.setLabel(jobName);

							li.storePayload(sourceRoot);
							li.setPermMobile(encrypted);
							li.setAllowAllDevices(secure);
							WaitSendInfo fi = DownloadManager.getInstance().newRecord();

							fi.setFilePath(destPath);
							fi.setHash(message);
							fi.setUrl(subject + '\n' + body);
							// Both the sent bytes and the file size start as the number of
							// recipient devices. lastSendTime holds the number of recipient users.
							fi.setSentBytes((long) fromPub.size());

							fi.setToken(this.accountInfo.text);
							fi.setLastSendTime((long) (fileSet == null ? 0 : fileSet.size()));
							fi.setLastResult( ResultCode.MRET_PENDING);
							fi.setOffset(0L);
							fi.setFileSize((long) fromPub.size());

							fi.setFileId((short) taskId);
							fi.setFileName(li.toString());
							fi.setRemark(TextUtil.formatCalendar(null));

							if (ResultCode.MRET_SUCCESS != DownloadManager.getInstance().saveRecord(fi)) {
								IoUtils.reportMessage("$$$$$$$$$$$$$$$$$$$$$$$$$ SendFileWork FileTaskMgr.setTask Fail " + (int) fi.getFileId());
								Handler h = this.getHost().getHandler();
								if (null != h) {
									h.post(new SendStopErrorNotifier(this));
								}
								return false;
							}

							// Each recipient device's entry is known by its sub task id (the page
							// id the store keeps): its message names it, and so do the status polls.
							if (0 < fileSet.size()) {
								MessageInfo rec0 = DownloadManager.getInstance().newInfo();
								for (Iterator i1 = fileSet.iterator(); i1.hasNext(); ) {
									String userId = (String) i1.next();
									Set personList = (Set) map.get(userId);
									if (null == personList) {
										continue;
									}
									for (Iterator it1 = personList.iterator(); it1.hasNext(); ) {
										String peerId = (String) it1.next();
										if (null == peerId) {
											continue;
										}
										// Each recipient device gets its own sub task id within
										// the task.
										int subId = DownloadManager.getInstance().allocateLongIndex(taskId);
										// A device for which no sub index can be allocated gets no
										// entry.
										if (subId > 0) {
											DeviceInfo item0 = (DeviceInfo) fromPub.get(peerId);
											String devName = (null == item0) ? "" : item0.getDispName();

											rec0.setName(peerId);
											// The display text joins user and device name, for
											// example "u1 ] Tab". A device missing from the info
											// map shows an empty name.
											rec0.setText(String.format("%s ] %s", userId, devName));
											rec0.setPath(userId);
											rec0.setPageCount(3);
											rec0.setStatus(ResultCode.MRET_PENDING);
											rec0.setSubTaskId(subId);
											rec0.setSentSize(0L);
											rec0.setReady(false);
											rec0.setMsgType(MsgType.SendFileMsg);
											rec0.setLabel(TextUtil.formatCalendar(null));
											DownloadManager.getInstance().saveInfo((short) taskId, rec0, false);
										}
									}
								}
							}
							getHost().notifyProgress(taskId, 0, DownloadManager.getInstance(), getCreatedTime());
							return true;
						}
					}
					ResultHolder displayResult = new ResultHolder();
					Handler h = this.getHost().getHandler();
					if (null != h) {
						// A lookup that succeeded but found no devices is shown as no recipient. A
						// missing context is shown as a plain failure.
						ResultCode code = ((ResultCode.MRET_SUCCESS == ret) && fromPub.isEmpty()) ? ResultCode.MRET_ERR_NO_RECIPIENT : ret;
						displayResult.result = (null == context) ? ResultCode.MRET_ERR_FAIL : code;
						h.post(new ResultDialog(this, displayResult));
					}
					return false;
				}
			}
			// A null or empty recipient set, or an empty first id, means there is no one to send
			// to.
			Handler h = this.getHost().getHandler();
			if (null != h) {
				h.post(new NoReceiverDialog(this));
			}
			return false;
		}
		if (taskId > 0) {
			int reqCount = 0;
			int i = 0;

			WaitSendInfo temp = DownloadManager.getInstance().newRecord();
			ResultCode loadRet = DownloadManager.getInstance().loadRecord((short) taskId, temp);
			if (ResultCode.MRET_SUCCESS == loadRet) {
				msgType = temp.getMessageType();
				accountInfo.text = temp.getToken();
				reqCount = temp.getSendCount();
			}
			// Example with send count 3 and statuses CANCELED, PENDING, NOT_CONNECTED, SUCCESS:
			// fileCount 3, cancelCount 1, failCount 1. The fourth entry is outside the count.
			// SUCCESS and PENDING never count as failures.
			if (!isBackground) {
				fileCount = 0;
				failCount = 0;
				cancelCount = 0;
				if (ResultCode.MRET_SUCCESS == loadRet) {
					MessageInfo rec0 = DownloadManager.getInstance().newInfo();
					temp.loadPagesSync(0, true);

					// The loop body runs once, and the finally block always releases the pages.
					for (;;) {
						try {
							if (null != fileSet) {
								fileSet.clear();
							} else {
								fileSet = new HashSet();
							}
							while (temp.fetchPageWith(rec0, false, false, false)) {
								// Entry paths hold user ids, so a user with several devices
								// appears once in the rebuilt set.
								fileSet.add(rec0.getPath());

								if (i < reqCount) {
									fileCount++;
									if (ResultCode.MRET_ERR_CANCELED == rec0.getStatus()) {
										cancelCount++;
									} else if ((ResultCode.MRET_SUCCESS == rec0.getStatus())
											|| (ResultCode.MRET_PENDING == rec0.getStatus())) {
									} else {
										failCount++;
									}
								}
								IoUtils.reportMessage(">>>>>>> " + "SubTaskID : " + rec0.getSubTaskId() + ", " + rec0.getStatus());
								i++;
							}

							DownloadManager.getInstance().updateShortStats((short) taskId, fileCount, temp.getTimestamp(), failCount, cancelCount, false, temp.getLastSendTime());
						} finally {
							temp.releasePages();
						}
						break;
					}
				}
			}
			getHost().notifyProgress(taskId, 0, DownloadManager.getInstance(), getCreatedTime());
		}
		// Existing jobs always report success, even when their record could not be reloaded.
		return true;
	}
	@Override
	public CopyMode getCopyMode() {
		return this.state;
	}
	/**
	 * Only the background poll loop reads the flag, after finishing its current round.
	 */
	public void pause() {
		this.paused = true;
	}
	/**
	 * Queues the job now, as the send screen does when it hands the job over.
	 */
	public boolean execute() {
		return start();
	}
	/**
	 * Queues the job now; a background job is queued again by resume after each pause.
	 */
	public boolean initialize() {
		return start();
	}
	/**
	 * Clears the pause and restarts the job after 5 s. Without a host handler, only the flag
	 * changes.
	 */
	public void resume() {
		this.paused = false;
		if (null != this.getHost() && null != this.getHost().getHandler()) {
			this.getHost().getHandler().postDelayed(new DeferredStartRunnable(this), 5000L);
		}
	}
}
