/*
 * Sends a folder's files, or a media selection under a root, to a nearby device as one multi-file
 * put job, and keeps its progress in an ExternalStorage record so a later run can resume it.
 * tryTransfer creates or recounts the record first. runTask then scans the source, starts a
 * background listing thread that fills the record's file list, and opens the job with
 * beginMultiPut. It sends each pending entry with sendFile, sorts each failure into skip, retry,
 * pause or stop, and closes the job with endMultiPut. The counters and the record's short stats
 * change together under statsLock, and the mobile-network pause waits on pauseLock until
 * resumeWork wakes it.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.NearDeviceKeepAliveCommand;
import net.zenvalin.android.clnt.command.MultiPutBeginCommand;
import net.zenvalin.android.clnt.command.MultiPutEndCommand;
import net.zenvalin.android.clnt.command.NearDevicePutTask;
import net.zenvalin.android.clnt.command.SourcePathTask;
import net.zenvalin.android.clnt.command.DirScanTask;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.ExternalStorage;
import net.zenvalin.android.client.common.FileOwnerInfoDatabaseManager;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.MediaScanQueue;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.RemoteFileTransfer;
import net.zenvalin.android.client.common.TextFileReader;
import net.zenvalin.android.client.common.TextFileWriter;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.android.client.common.TransferMode;
import net.zenvalin.android.response.TransferStatusResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.store.IntHolder;
import net.zenvalin.store.Subtask;
import net.zenvalin.store.LongHolder;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.ResultHolder;
import net.zenvalin.store.StringHolder;
import net.zenvalin.store.TransferStats;
import net.zenvalin.store.WaitSendInfo;

import java.io.File;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SendNearFileWork extends AbstractTransferTask
{
	/**
	 * Holds the ids, as Short, of tasks whose listing thread runTask has started. While a task's
	 * id is still here, the send loop treats an exhausted list as unfinished and reads it again;
	 * once the id is gone, the next exhausted list ends the task.
	 */
	static HashSet ACTIVE_TASK_IDS = new HashSet();
	
	/**
	 * Media root; when empty, dirPath is a filesystem directory sent recursively, and when set,
	 * files are found through MediaUtils under this root.
	 */
	String rootPath = "";
	String dirPath = "";
	
	/**
	 * Path of the entry being sent; empty means the loop must fetch the next entry, and a
	 * non-empty value kept across loop passes makes the same file be tried again.
	 */
	String currentFile = "";
	/**
	 * Destination path stored in the current entry, handed to sendFile in its dirPath position and
	 * used there to find a skipped top-level folder.
	 */
	String resumePath = "";
	
	/**
	 * Record slot of this task; 0 means tryTransfer has not allocated one yet.
	 */
	int taskId = 0;
	/**
	 * Id of the current entry inside the record, used to load and save that entry's MessageInfo
	 * and stored result.
	 */
	private int lastOffset = 0;
	/**
	 * Round-trips through TransferCommand's encrypt flag and reaches
	 * NearDevicePutTask.setEncrypted through sendFile.
	 */
	private boolean isResumable = false;
	
	/**
	 * MV makes sendFile delete each source after a successful send, and lets runTask call
	 * deleteSources after a clean finish; other modes keep the sources.
	 */
	CommandType mode = CommandType.DEVSEND;
	
	/**
	 * True until beginMultiPut succeeds or a stored job id greater than zero is loaded; runTask
	 * opens a new job only while it is true.
	 */
	private boolean isNewTransfer = true;
	/**
	 * Guarded by lock; while true, runTask scans the source and starts the listing thread, after
	 * which it is cleared so a later run of this object goes straight to the stored list.
	 */
	boolean canStart = true;
	

	/**
	 * Stored in and read back from the command's no-case-fs flag.
	 */
	boolean isOverwrite = false;
	Object lock = new Object();
	/**
	 * Serialises reads and writes of the record and its short stats between this task and the
	 * counter updates below.
	 */
	Object statsLock = new Object();
	HashSet activeFileSet = new HashSet(); 
	/**
	 * Names from setFilterOptions or loadFilterSet; null means no filter, and it is passed
	 * unchanged to the scans, the listing thread and deleteSources.
	 */
	private Set filterSet = null;
	boolean filterNegative = true;
	private boolean caseInsensitive = false;
	/**
	 * Kept only for negative filters and only used together with isMultiFile; stored as the
	 * command's skip-hidden flag.
	 */
	private boolean isSkipExisting = false;
	/**
	 * Becomes true once any entry ends skipped or failed; it turns the final result into
	 * MRET_ERR_DONE instead of success and mirrors the record's short flag.
	 */
	private boolean hasProgress = false;
	/**
	 * Int copy of the record's sent bytes, passed to progress callbacks and to endMultiPut.
	 */
	private int totalBytes = 0;
	
	/**
	 * Counts every entry that is finished, successful or not; skipCount and errorCount split the
	 * unsuccessful ones, and a skipCount of -1 tells tryTransfer to recount both from the record.
	 */
	int successCount = 0;
	int skipCount = 0;
	int errorCount = 0;
	/**
	 * Failures in a row since the last successful send; the fourth non-skip failure stops the
	 * task.
	 */
	int retryCount = 0;
	
	/**
	 * Set once a sent file's MIME type contains video, audio or image, and never cleared
	 * afterwards.
	 */
	private boolean isMediaType = false;
	
	AlertDialog dialog = null;
	
	/**
	 * Network retries of the current file; reset by a successful send, and at 3 the next network
	 * failure stops the task.
	 */
	private int networkRetryCount = 0;
	
	boolean isMultiFile = false;
	/**
	 * When non-null and not success, overrides the final result and keeps the cache and filter
	 * files; runTask resets it to null when the listing starts.
	 */
	ResultCode pendingResult = null;
	/**
	 * Tells the send loop to resume the current entry, and survives restarts of the outer loop;
	 * the network-retry branch sets it again after each failure.
	 */
	boolean hasPendingRetry = false;
	
	/**
	 * Set by the record-restoring constructor when the record or its filter cannot be loaded;
	 * tryTransfer then marks the record failed instead of running it.
	 */
	private boolean isFailed = false;
		
	/**
	 * Created once in runTask and reused; connectServer refuses to open a channel while it is
	 * null.
	 */
	private RemoteFileTransfer deviceSession = null;
	
	/**
	 * Guards isRemoteOnMobile; the send loop waits on it and resumeWork notifies it.
	 */
	Object pauseLock = new Object();
	
	boolean isRemoteOnMobile = false;
	boolean isPaused = false;
	boolean isWaiting = false;
	/**
	 * Computed from the first source file deleted on SDK 19 or later, then reused for every later
	 * file, so all files are assumed to share that storage.
	 */
	private Boolean onExternalStorage = null;

	private Uri[] sdCardUris = null;
	private String deviceId = "";
	private String deviceKey = "";
	/**
	 * Receiver address; connectServer overwrites both fields when the listener reports a new
	 * address, so later connections use it.
	 */
	private String remotePath = "";
	private int remotePort = 0;
	/**
	 * Sent as the file name of beginMultiPut and in sendFile's rootPath position, and stored as
	 * the record's file path.
	 */
	private String displayName = "";
	private String altName = "";
	
	/**
	 * Holds the job id returned by beginMultiPut; it is stored as the record's priority, and a
	 * value above zero tells a restored task that the job is already open.
	 */
	private int fileSize = 0;

	
	/**
	 * Identity reported by the first successful session; later sessions must report the same one
	 * or connectServer answers MRET_ERR_INVALID_DEVICE.
	 */
	private String targetDevice = "";

	
	private int speedLimit = 0;
	
	TransferCallback listener = null;
	/**
	 * Cancel checker handed to every command and polled with isCancelled3 before each file and
	 * during the mobile-network wait.
	 */
	CancelCallback progressListener = new ConditionProbe(this);
	DialogInterface.OnDismissListener dismissListener = new ResultDismissListener(this);
	/**
	 * True while this object holds the task's pending-id registration in ExternalStorage;
	 * runTask's outer finally gives it back.
	 */
	boolean taskRegistered = false;
	/**
	 * Top-level folders the receiver asked to skip; sendFile answers MRET_ERR_SKIP for any later
	 * file beneath one of them without contacting the receiver.
	 */
	HashSet skippedPaths = new HashSet();

	/**
	 * Directory or media send with default options: no overwrite flag, DEVSEND mode and multi-file
	 * set.
	 */
	public SendNearFileWork(TransferHost uiHandler, String p_remotePath, int p_int, String p_rootPath, String p_displayName,
							String p_altName, String srcPath)
	{
		this(uiHandler, p_remotePath, p_int, p_rootPath, p_displayName, p_altName, srcPath, false, CommandType.DEVSEND, true);
	}
	
	/**
	 * Passes a null root, which becomes "", so the send is always a directory send of srcPath.
	 */
	public SendNearFileWork(TransferHost uiHandler, String p_remotePath, int p_int, String p_displayName, String p_altName,
							String srcPath, boolean isMulti)
	{
		this(uiHandler, p_remotePath, p_int, null, p_displayName, p_altName, srcPath, false, CommandType.DEVSEND, isMulti);
	}

	/**
	 * Rebuilds a task from its stored record; fileID 0 or below leaves every field at its default.
	 * The options come back from the TransferCommand serialised in the record's file name field,
	 * written earlier by tryTransfer.
	 */
	public SendNearFileWork(TransferHost uiHandler, String p_remotePath, int p_int, short fileID)
	{
		super(uiHandler);
		
		if (0 < fileID) {
			synchronized (lock) {
				canStart = true;
			}
			remotePath = TextUtil.nonNullOrDefault(p_remotePath, "", true);
			remotePort = p_int;
			
			WaitSendInfo waitInfo = ExternalStorage.getInstance().newRecord();
			// A record that fails to load leaves the remaining fields at their defaults and marks
			// the task failed, so tryTransfer only records MRET_ERR_FAIL.
			if (ResultCode.MRET_SUCCESS != ExternalStorage.getInstance().loadRecord(fileID, waitInfo)) {
				if (uiHandler != null && uiHandler.getContext() != null) {
					showNotification(uiHandler.getContext(), uiHandler.getContext(),
							uiHandler.getContext().getResources().getString(R.string.transferfail),
							uiHandler.getContext().getResources().getString(R.string.transferfail_msg), true);
					getHost().getHandler().post(new TransferFailMessageDialog(this));
					isFailed = true;
				} else {
					isFailed = true;
				}
				return;
			}
			
			// Sent bytes above zero and not above the total count clear canStart, so runTask skips
			// the scan and listing thread and uses the stored list.
			if (0 < waitInfo.getSentBytes() && waitInfo.getSentBytes() <= waitInfo.getTotalCount()) {
				synchronized (lock) {
					canStart = false;
				}
			}
			
			taskId = fileID;
			TransferCommand command = new TransferCommand(waitInfo.getFileName());
			
			totalBytes = (int)waitInfo.getSentBytes();
			hasProgress = waitInfo.isActive();
			
			displayName = waitInfo.getFilePath();
			dirPath = command.getPathName();
			altName = waitInfo.getUrl();
			
			isMultiFile = command.isMulti();
			
			isSkipExisting = command.isSkipHidden();
			isOverwrite = command.isNoCaseFs();
			rootPath = command.getMediaType();
			// Stored job id; zero or less means beginMultiPut never succeeded, so isNewTransfer
			// stays true and runTask opens a new job.
			fileSize = waitInfo.getPriority();
			
			// Send count of the record, compared below with its offset to decide which counters to
			// trust.
			int fileCount = waitInfo.getSendCount();
			
			isNewTransfer = (0 >= fileSize);
			if (false == isNewTransfer) { 
				targetDevice = command.getTarget();
			}
			
			mode = command.getType();
			
			isResumable = command.isEncrypt();
			
			// The filter is needed by the listing, by later scans and by move-mode source
			// deletion. A failure marks the task failed and returns before the counters are set.
			if (command.isFilterSet() && ResultCode.MRET_SUCCESS != loadFilterSet(fileID)) {
				if (uiHandler != null && uiHandler.getContext() != null) {
					if (uiHandler.getContext() != null) {
						showNotification(uiHandler.getContext(), uiHandler.getContext(),
								uiHandler.getContext().getResources().getString(R.string.transferfail),
								uiHandler.getContext().getResources().getString(R.string.transferfail_msg), true);
					}
					
					getHost().getHandler().post(new TransferFailAlertDialog(this));
					isFailed = true;
				} else {
					System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ DirTransfer stop by error");
					isFailed = true;
				}
				return;
			}
			
			// strip a trailing separator from the source directory
			if (rootPath.isEmpty() && 0 < dirPath.length()) {
				// Only the last character is checked, so a path ending in two separators keeps one
				// of them.
				char tag = dirPath.charAt(dirPath.length() - 1);
				if ('/' == tag || File.separatorChar == tag) {
					dirPath = dirPath.substring(0, dirPath.length() - 1);
				}
			}
			
			// When offset is below the send count, the short stats are rewritten with the send
			// count and successCount takes it; for example, offset 3 with send count 5 gives
			// successCount 5. A skipCount of -1 when the progress flag is set makes tryTransfer
			// recount skips and errors.
			if (waitInfo.getOffset() < fileCount) {
				if (hasProgress) {
					skipCount = -1;
				}
				ExternalStorage.getInstance().updateShortStats(fileID, fileCount, waitInfo.getTimestamp(), waitInfo.getPageNumber(), waitInfo.getBatchSize(), true, waitInfo.getLastSendTime());
				successCount = fileCount;
			} else if (waitInfo.getOffset() > fileCount) {
				if (hasProgress) {
					skipCount = -1;
				} else {
					skipCount = waitInfo.getPageNumber();
					errorCount = waitInfo.getBatchSize();
				}
				ExternalStorage.getInstance().updateShortStats(fileID, fileCount, waitInfo.getTimestamp(), waitInfo.getPageNumber(), waitInfo.getBatchSize(), true, waitInfo.getLastSendTime());
				successCount = fileCount;
			} else {
				successCount = (int)waitInfo.getOffset();
				skipCount = waitInfo.getPageNumber();
				errorCount = waitInfo.getBatchSize();
			}
		}

	}
	
	/**
	 * Main constructor; null strings become "" so later isEmpty checks never meet null.
	 */
	protected SendNearFileWork(TransferHost uiHandler, String p_remotePath, int p_int, String p_rootPath, String p_displayName, String p_altName,
			String srcPath, boolean isOverwrite, CommandType mode, boolean isMulti) {
		super(uiHandler);
		
		remotePath = TextUtil.nonNullOrDefault(p_remotePath, "", true);
		remotePort = p_int;
		rootPath = TextUtil.nonNullOrDefault(p_rootPath, "", true);
		displayName = TextUtil.nonNullOrDefault(p_displayName, "", true);
		dirPath = TextUtil.nonNullOrDefault(srcPath, "", true);
		altName = TextUtil.nonNullOrDefault(p_altName, "", true);
		
		this.mode = mode;
		
		isMultiFile = isMulti;
		
		this.isOverwrite = isOverwrite;
		
		// strip a trailing separator from the source directory
		if (rootPath.isEmpty() && 0 < dirPath.length()) {
			// The send loop accepts a file only when its path starts with dirPath plus a
			// separator, so a kept trailing separator would reject every file; for example,
			// "/sdcard/Pics/" becomes "/sdcard/Pics".
			char tag = dirPath.charAt(dirPath.length() - 1);
			if ('/' == tag || File.separatorChar == tag) {
				dirPath = dirPath.substring(0, dirPath.length() - 1);
			}
		}
		
		// A new task always scans and starts a listing thread on its first run.
		synchronized (lock) {
			canStart = true;
		}
	}
	
	/**
	 * The file saveFilterSet writes and loadFilterSet reads; runTask deletes it after a clean
	 * finish.
	 */
	protected File getCacheFile(int id) {
		return AppPrefs.getInstance().getChkDirMapForSendFile(id);
	}
	/**
	 * The file loadKeyValueMap reads; runTask also deletes it after a clean finish.
	 */
	protected File getFilterSetFile(int id) {
		return AppPrefs.getInstance().getFilterSetForSendFile(id);
	}
		
	/**
	 * Runs the whole send on the calling thread: registration, the first scan and listing thread,
	 * then the job is opened or reused, the send loop runs, and the job is closed. Every exit
	 * after registration releases the channel and the pending id in the outer finally. Results
	 * reach the user through dialogs posted to the host's handler and through the listener.
	 */
	@Override
	protected void runTask(SessionProvider uiHandler) {
		TransferChannel channel = null;
		ResultHolder errorHolder = new ResultHolder();
		TransferStats entry = new TransferStats();
		MessageInfo recordInfo = null;
		String startTime = "";
		TransferCommand command = new TransferCommand();
		int[] fileCount = new int[1];
		IntHolder fileCountHolder = new IntHolder();
		StringHolder pathHolder = new StringHolder();
		StringHolder rootPathHolder = new StringHolder();
		LongHolder sizeHolder = new LongHolder();
		IntHolder handlerHolder = new IntHolder();
		StringHolder resultMsgHolder = new StringHolder();
		
		// Registration keeps two runs of the same task apart; when another holder has it, this run
		// returns before the try, so the finally does not remove the other holder's id.
		if (0 != taskId && !taskRegistered) {
			taskRegistered = ExternalStorage.getInstance().tryAddPendingId(taskId);
			if (!taskRegistered) {
				return;
			}
		}
		
		Resources resource = null;
		// When resources are missing, messages fall back to the bare first path instead of the
		// formatted multi-file text.
		if (null != uiHandler) {
			try {
				resource = uiHandler.getContext().getResources();
			} catch (Exception e) {
			}
		}
		
		try {
			if (null == deviceSession) {
				if (deviceId == null || deviceId.isEmpty()) {
					deviceId = AppPrefs.getDeviceId(uiHandler.getContext(), "");
				}
				
				if (deviceKey == null || deviceKey.isEmpty()) {
					deviceKey = AppPrefs.getInstance().getEncryptionKey();
				}
				
				deviceSession = new RemoteFileTransfer(deviceId, deviceKey);
			}
			
			WaitSendInfo waitInfo = ExternalStorage.getInstance().newRecord();
			
			// Nothing to send; the return still passes through the finally that releases the
			// registration.
			if (rootPath.isEmpty() && TextUtils.isEmpty(dirPath)) {
				return;
			}
			
			getHost().notifyComplete(taskId, 0, ExternalStorage.getInstance(), getCreatedTime());
			
			// Takes ACTIVE_TASK_IDS and then lock; other code that takes both must use the same
			// order.
			synchronized (ACTIVE_TASK_IDS) {
				synchronized (lock) {
					if (!ACTIVE_TASK_IDS.contains((short)taskId) && canStart) {
						ResultCode resCode;
						// This first scan only checks the source and returns the file count as its
						// int value; the count, size and name holders are null here.
						BaseResponse scanResponse = scanSource(uiHandler.getContext(), rootPath, dirPath, filterSet,
								filterNegative, caseInsensitive, (isMultiFile && isSkipExisting),
								null, null, null, progressListener);
						
						if (ResultCode.MRET_SUCCESS.getCode() == scanResponse.getResCode()) {
							synchronized (statsLock) {
								// Tries to load the record up to seven times, 200 ms apart; after
								// the seventh failed load it stops waiting and goes on with
								// whatever waitInfo holds.
								for (int attempt = 0; ResultCode.MRET_SUCCESS != ExternalStorage.getInstance().loadRecord((short)taskId, waitInfo); attempt++) {
									if (attempt > 5) {
										break;
									}
									
									try {
										Thread.sleep(200);
									} catch (Exception e) {
									}
								}
								
								// The stored file size only grows; a smaller scan count never
								// shrinks it.
								if (waitInfo.getFileSize() < scanResponse.getIntValue()) {
									waitInfo.setFileSize((long)scanResponse.getIntValue());
								}
								
								totalBytes = (int)waitInfo.getSentBytes();
								ExternalStorage.getInstance().saveRecord(waitInfo);
							}
							
							// The id goes in before the thread starts, so the send loop cannot see
							// an empty list with the id absent and finish early.
							ACTIVE_TASK_IDS.add((short)taskId);
							pendingResult = null;
							
							// the listing thread fills the task's file list in the background
							Thread thread;
							// A directory is listed recursively with the filter; a media root uses
							// the media thread with the case option instead of the negative and
							// skip options.
							if (rootPath.isEmpty())
							{
								thread = new RecursiveDirListingThread(this, dirPath, taskId, filterSet, filterNegative,
										(isMultiFile && isSkipExisting));
							}
							else
							{
								thread = new NearSendMediaThread(this, uiHandler.getContext(), rootPath, dirPath, taskId, filterSet, caseInsensitive);
							}
							
							// A daemon thread does not keep the process alive.
							thread.setDaemon(true);
							thread.start();
							resCode = ResultCode.MRET_SUCCESS;
						} else {
							resCode = ResultCode.fromCode(scanResponse.getResCode());
						}
						
						// A failed scan is stored as the record's last result and shown in a
						// dialog, and canStart stays true so a later run scans again.
						if (ResultCode.MRET_SUCCESS != resCode) {
							synchronized (statsLock) {
								ExternalStorage.getInstance().loadRecord((short)taskId, waitInfo);
								waitInfo.setLastResult(resCode);
								ExternalStorage.getInstance().saveRecord(waitInfo);
							}
							
							getHost().getHandler().post(new TransferCancelResultDialog(this, resCode));
							return;
						}
						
						// Cleared only after a successful start, so this object never starts a
						// second listing thread.
						canStart = false;
					}
				}
			}
			
			WaitSendInfo workInfo = ExternalStorage.getInstance().newRecord();
			MessageInfo info = ExternalStorage.getInstance().newInfo();
			
			// Reloaded because the listing thread may have changed the record since the scan.
			ResultCode loadResult = ExternalStorage.getInstance().loadRecord((short)taskId, waitInfo);
			if (ResultCode.MRET_SUCCESS != loadResult)
			{
				waitInfo.setLastResult(loadResult);
				ExternalStorage.getInstance().saveRecord(waitInfo);
				getHost().getHandler().post(new NearSendRecordFailDialog(this));
				return;
			}
			
			ResultCode resultCode = ResultCode.MRET_SUCCESS;
			// The job is already open, so its first file name, count and size come from the stored
			// command, and the channel stays null until the first send connects.
			if (false == isNewTransfer) {
				command.parseLine(waitInfo.getFileName());
				pathHolder.text = command.getFirstFileName();
				fileCount[0] = command.getFileCount();
				sizeHolder.amount = command.getTotalFileSize();
				if (null != resource) {
					resultMsgHolder.text = resource.getString(R.string.multifile_msg_f, pathHolder.text, Integer.valueOf(fileCount[0]));
				} else {
					resultMsgHolder.text = pathHolder.text;
				}
				
				if (listener != null) {
					listener.startReceive(taskId, remotePath, remotePort, true, 
										(isMultiFile ? "" : dirPath), pathHolder.text, fileCount[0], 
										sizeHolder.amount, ExternalStorage.getInstance());
				}
				
				channel = null;
			} else {
				// A new job connects first; connectServer puts the target device identity into
				// rootPathHolder, which is stored as the command's target.
				channel = connectServer(null, remotePath, remotePort, progressListener, rootPathHolder, errorHolder, null);
				resultCode = errorHolder.result;
				if (rootPath != null && !rootPath.isEmpty()) {
					// The second scan fills the count, size and first file name that the job
					// needs; in media mode only the base name of the first file is kept.
					if (ResultCode.MRET_SUCCESS == MediaUtils.scanFiles(uiHandler.getContext(), rootPath, dirPath, true, filterNegative, filterSet, fileCountHolder, pathHolder, sizeHolder)) {
						fileCount[0] = fileCountHolder.count;
						pathHolder.text = TextUtil.baseName(pathHolder.text);
					}
				} else {
					scanSource(uiHandler.getContext(), rootPath, dirPath, filterSet, filterNegative, caseInsensitive, (isMultiFile && isSkipExisting), fileCount, sizeHolder, pathHolder, progressListener);
				}
				
				if (null != resource) {
					resultMsgHolder.text = resource.getString(R.string.multifile_msg_f, pathHolder.text, Integer.valueOf(fileCount[0]));
				} else {
					resultMsgHolder.text = pathHolder.text;
				}
				
				if (ResultCode.MRET_SUCCESS == resultCode) {
					if (listener != null) {
						listener.startReceive(taskId, remotePath, remotePort, true, 
											(isMultiFile ? "" : dirPath), pathHolder.text, fileCount[0], 
											sizeHolder.amount, ExternalStorage.getInstance());
					}
					
					// In directory mode the target path is the source folder's base name, for
					// example "Pics" for "/sdcard/Pics"; in multi-file mode it is empty.
					resultCode = beginMultiPut(channel, deviceSession, displayName, (isMultiFile ? "" : TextUtil.baseName(dirPath)),
							pathHolder.text, fileCount[0], sizeHolder.amount, handlerHolder, progressListener);
					
					// The job id and scan results are saved in the record so the restoring
					// constructor can resume this same job later.
					if (ResultCode.MRET_SUCCESS == resultCode) {
						fileSize = handlerHolder.count;
						isNewTransfer = false;
						
						command.parseLine(waitInfo.getFileName());
						command.setTarget(rootPathHolder.text);
						command.setFirstFileName(pathHolder.text);
						command.setTotalFileSize(sizeHolder.amount);
						command.setFileCount(fileCount[0]);
						
						waitInfo.setFileName(command.toString());
						waitInfo.setPriority(fileSize);
						ExternalStorage.getInstance().saveRecord(waitInfo);
					}
				}
			}
			
			// A failure before any file is sent is stored as the record's result, shown with the
			// multi-file message and reported to the listener.
			if (ResultCode.MRET_SUCCESS != resultCode) {
				synchronized (statsLock) {
					ExternalStorage.getInstance().loadRecord((short)taskId, workInfo);
					workInfo.setLastResult(resultCode);
					ExternalStorage.getInstance().saveRecord(workInfo);
				}
				
				getHost().getHandler().post(new ErrorDialogTask(this, resultCode, resultMsgHolder));
				
				if (listener != null) {
					listener.notifyProgress(taskId, successCount, totalBytes, skipCount, errorCount, resultCode, ExternalStorage.getInstance());
				}
				return;
			}
			
			// Becomes true once the listing thread's id has left ACTIVE_TASK_IDS; after that, an
			// exhausted list ends the task.
			boolean listingDone = false;
			TransferStatusResponse sendResponse = null;
			try {
				fileListLoop:
				while (true) {
					// Each outer pass reopens the list at the send count, so entries the listing
					// thread appended since the last pass become visible.
					waitInfo.openPrimary(waitInfo.getSendCount());
					boolean resume = hasPendingRetry;
					if (!TextUtils.isEmpty(currentFile)) {
						// step over the entry that is resumed
						waitInfo.fetchNext((MessageInfo)null);
					}
					// Only the first entry of a pass may be a partly sent file that must be
					// resumed.
					boolean firstItem = true;
					
					fileLoop:
					while (true) {
						ResultCode fileResult = ResultCode.MRET_SUCCESS;
						
						if (TextUtils.isEmpty(currentFile)) {
							// The list is exhausted for now.
							if (!waitInfo.fetchNext(info)) {
								if (!listingDone) {
									synchronized (ACTIVE_TASK_IDS) {
										if (!ACTIVE_TASK_IDS.contains((short)taskId)) {
											listingDone = true;
										}
									}
									// Pages are released before the record is reloaded, and are
									// opened again at the top of the outer loop.
									waitInfo.releasePages();
									
									// wait for the listing thread, then read the list again
									for (int attempt = 0; ; attempt++) {
										// A successful reload restarts the outer pass after 500
										// ms; even when listingDone was just set, one more pass
										// reads entries added at the end of the listing. Six
										// failed reloads, about 2.5 s in all, stop the task with
										// an error notice.
										ResultCode reloadResult = ExternalStorage.getInstance().loadRecord((short)taskId, waitInfo);
										if (ResultCode.MRET_SUCCESS == reloadResult) {
											try {
												Thread.sleep(500L);
											} catch (Exception e) {
											}
											continue fileListLoop;
										}
										
										IoUtils.reportMessage("$$$$$$$$$$$$$$$$$$$$$$$$$ SendNearFileWork fail 3: " + reloadResult + ", " + String.valueOf(taskId));
										if (attempt >= 5) {
											waitInfo.setLastResult(reloadResult);
											ExternalStorage.getInstance().saveRecord(waitInfo);
											getHost().getHandler().post(new TransferStopByErrorNotice(this));
											return;
										}
										
										try {
											Thread.sleep(500L);
										} catch (Exception e) {
										}
									}
								}
								
								// From here the task finishes: the counters are recounted if
								// needed, the record is finalised and the job is closed.
								synchronized (statsLock) {
									ResultCode workResult = ExternalStorage.getInstance().loadRecord((short)taskId, workInfo);
									// Only a record still pending is finalised; a record already
									// canceled or failed keeps its result.
									if (ResultCode.MRET_PENDING == workInfo.getLastResult()) {
										// The short flag means some entry ended unsuccessfully, so
										// skips are recounted from the secondary list and errors
										// from the primary list, and the flag is cleared
										// afterwards.
										if (ExternalStorage.getInstance().isShortFlagSet((short)taskId)) {
											int errorTotal = 0;
											int skipTotal = 0;
											if (ResultCode.MRET_SUCCESS == workResult) {
												workInfo.openSecondary(0);
												while (workInfo.fetchSecondary(info, false, true, false, null)) {
													skipTotal++;
												}
												workInfo.releaseSecondary();
												workInfo.openPrimary(0);
												while (workInfo.fetchPageCounted(info, false, true, false, null)) {
													errorTotal++;
												}
												workInfo.releasePrimary();
												workInfo.setBatchSize(errorTotal);
												workInfo.setPageNumber(skipTotal);
												ExternalStorage.getInstance().updateShortStats((short)taskId, workInfo.getOffset(), workInfo.getTimestamp(), skipTotal, errorTotal, false, -1L);
												skipCount = skipTotal;
												errorCount = errorTotal;
												if (errorCount + skipCount > 0) {
													hasProgress = true;
												} else {
													hasProgress = false;
												}
											}
											ExternalStorage.getInstance().setShortFlag((short)taskId, false, false);
										}
										
										// The final result is pendingResult when it is a failure;
										// otherwise it is MRET_ERR_DONE when any entry was skipped
										// or failed, and success when none was.
										workInfo.setLastResult(pendingResult != null && ResultCode.MRET_SUCCESS != pendingResult
												? pendingResult
												: hasProgress ? ResultCode.MRET_ERR_DONE : ResultCode.MRET_SUCCESS);
										command.parseLine(workInfo.getFileName());
										// The dir-done mark and the deletion of the cache and
										// filter files happen only without a failing
										// pendingResult, so a failed run can still reload its
										// filter.
										if (pendingResult == null || ResultCode.MRET_SUCCESS == pendingResult) {
											command.setRecvDirDone(true);
											workInfo.setFileName(command.toString());
										}
										ExternalStorage.getInstance().saveRecord(workInfo);
										
										if (pendingResult == null || ResultCode.MRET_SUCCESS == pendingResult) {
											File file = getCacheFile(taskId);
											// A file that cannot be deleted now is queued for
											// deletion when the process exits.
											if (file != null && !file.delete()) {
												file.deleteOnExit();
											}
											File filterFile = getFilterSetFile(taskId);
											if (filterFile != null && !filterFile.delete()) {
												filterFile.deleteOnExit();
											}
										}
									}
								}
								
								boolean endDone = false;
								// Sends the end command up to ten times, 500 ms apart;
								// connectServer reuses a live channel, and endDone records whether
								// the receiver accepted the end.
								for (int attempt = 0; attempt < 10; attempt++) {
									channel = connectServer(channel, remotePath, remotePort, progressListener, rootPathHolder, errorHolder, null);
									if (ResultCode.MRET_SUCCESS == errorHolder.result
											&& ResultCode.MRET_SUCCESS == endMultiPut(channel, deviceSession, fileSize, successCount, totalBytes, skipCount, errorCount)) {
										endDone = true;
										break;
									}
									
									try {
										// drop the connection on every third attempt
										if (2 == attempt % 3) {
											// When connectServer returned null, release throws and
											// the catch moves to the next attempt without the 500
											// ms pause.
											channel.release();
											channel = null;
										}
									} catch (Exception e) {
										continue;
									}
									
									try {
										Thread.sleep(500L);
									} catch (Exception e) {
									}
								}
								
								if (listener != null) {
									listener.notifyProgress(taskId, successCount, totalBytes, skipCount, errorCount, workInfo.getLastResult(), ExternalStorage.getInstance());
								}
								
								// The result path is dirPath in directory mode, the root when
								// dirPath is empty, and otherwise the parent of the last current
								// file.
								int totalCount = workInfo.getTotalCount();
								String resultPath = rootPath.isEmpty() ? dirPath
										: dirPath.isEmpty() ? rootPath
										: TextUtil.parentPath(currentFile);
								String firstPath = "";
								// In multi-file mode the first file's path is read from the list
								// for the result message.
								if (isMultiFile) {
									workInfo.openPrimary(0);
									if (workInfo.fetchNext(info)) {
										firstPath = info.getPath();
									}
									workInfo.releasePages();
								}
								
								ResultHolder finalResult = new ResultHolder();
								finalResult.result = workInfo.getLastResult();
								getHost().getHandler().post(new TransferResultDialog(this, resultPath, firstPath, totalCount, finalResult, resultMsgHolder));
								
								// MV removes the sources only after a clean run, a successful end
								// command and the result dialog.
								if (CommandType.MV == mode && endDone && ResultCode.MRET_SUCCESS == workInfo.getLastResult()) {
									// Source deletion runs on this thread after the result dialog
									// has been posted.
									deleteSources(uiHandler.getContext(), rootPath, dirPath, isMultiFile, isSkipExisting, filterSet, filterNegative, caseInsensitive);
								}
								return;
							}
							
							// An entry already finished in an earlier run is counted and skipped;
							// a canceled entry without a start time also gets a start time, sets
							// the progress flag and counts as an error.
							if (ResultCode.MRET_PENDING != info.getResult()) {
								hasPendingRetry = false;
								if (ResultCode.MRET_ERR_CANCELED == info.getResult() && info.getStartTime().isEmpty()) {
									info.setStartTime(TextUtil.formatCalendar((Calendar)null));
									ExternalStorage.getInstance().saveInfo((short)taskId, info, false);
									synchronized (statsLock) {
										if (ResultCode.MRET_SUCCESS == ExternalStorage.getInstance().getShortStats((short)taskId, entry)) {
											if (!hasProgress && ResultCode.MRET_SUCCESS == ExternalStorage.getInstance().setShortFlag((short)taskId, true, false)) {
												hasProgress = true;
											}
											successCount++;
											errorCount++;
											// Advances the stored counters the way a successful
											// send does, but also adds one to the stored error
											// count.
											ExternalStorage.getInstance().updateShortStats((short)taskId, entry.startTime + 1L,
													(info.getFileSize() > 0L ? 1 : 0) + entry.endTime, entry.count,
													entry.errorCount + 1, false, entry.totalSize);
										}
										resume = false;
										firstItem = false;
										continue;
									}
								}
								successCount++;
								resume = false;
								firstItem = false;
								continue;
							}
							
							// A partly sent entry is one with sent bytes, a resume key or a retry
							// count; only the first entry of a pass is checked this way.
							if (firstItem && (info.getSentBytes() > 0L || !info.getResumeKey().isEmpty() || info.getRetryCount() > 0)) {
								resume = true;
								hasPendingRetry = true;
							}
							firstItem = false;
							startTime = TextUtil.formatCalendar((Calendar)null);
							currentFile = info.getPath().trim();
							lastOffset = info.getId();
							
							// a file outside the source directory cannot be sent
							if (rootPath.isEmpty()
									&& (TextUtils.isEmpty(currentFile) || currentFile.indexOf(dirPath + File.separatorChar) != 0)) {
								if (!startTime.isEmpty()) {
									info.setStartTime(startTime);
								}
								// For example, with dirPath "/sdcard/Pics", the file
								// "/sdcard/Pictures/a.jpg" fails the prefix check and is saved as
								// finished with MRET_ERR_INVALID_PATH, without changing any
								// counter.
								info.setResult(ResultCode.MRET_ERR_INVALID_PATH);
								ExternalStorage.getInstance().saveInfo((short)taskId, info, true);
								resume = false;
								hasPendingRetry = false;
								currentFile = "";
								continue;
							}
							resumePath = info.getDstPath();
						}
						
						// Cancellation is checked before each connection, so a cancel lands
						// between files.
						if (ResultCode.MRET_SUCCESS == fileResult && progressListener.isCancelled3()) {
							fileResult = ResultCode.MRET_ERR_CANCELED;
						}
						
						boolean skipNotify = false;
						if (ResultCode.MRET_SUCCESS == fileResult) {
							// The record is marked pending once, in memory and in the short
							// result, before the first send of a run.
							if (ResultCode.MRET_PENDING != waitInfo.getLastResult()) {
								waitInfo.setLastResult(ResultCode.MRET_PENDING);
								ExternalStorage.getInstance().setShortResult(waitInfo.getFileId(), ResultCode.MRET_PENDING);
							}
							
							// Reuses the open channel, or reconnects when an earlier failure
							// released it.
							channel = connectServer(channel, remotePath, remotePort, progressListener, rootPathHolder, errorHolder, null);
							fileResult = errorHolder.result;
							if (ResultCode.MRET_SUCCESS == fileResult) {
								sendResponse = sendFile(channel, currentFile, rootPathHolder.text, displayName, resumePath, fileSize, taskId,
										lastOffset, resume, isResumable, CommandType.MV != mode, successCount, totalBytes,
										deviceSession, progressListener, uiHandler.getContext());
								if (ResultCode.MRET_SUCCESS.getCode() != sendResponse.getResCode()) {
									fileResult = ResultCode.fromCode(sendResponse.getResCode());
									// An int value of 1 with a skip means sendFile skipped the
									// file under a folder already skipped, so no per-file dialog
									// is posted.
									if (fileResult == ResultCode.MRET_ERR_SKIP && sendResponse != null && sendResponse.getIntValue() == 1) {
										skipNotify = true;
									}
								}
							}
						}
						
						// Cleared before the result is judged; only the network-retry branch sets
						// it again.
						hasPendingRetry = false;
						if (ResultCode.MRET_SUCCESS == fileResult) {
							networkRetryCount = 0;
							// Only a task with a record updates the entry; a task without one just
							// moves on.
							if (taskId > 0) {
								retryCount = 0;
								if (recordInfo == null) {
									recordInfo = ExternalStorage.getInstance().newInfo();
								}
								if (entry == null) {
									entry = new TransferStats();
								}
								
								// The entry record is loaded up to twelve times, 200 ms apart. If
								// it never loads, the task ends with TransferStopByErrorDialog.
								for (int attempt = 0; ; attempt++) {
									if (ResultCode.MRET_SUCCESS == ExternalStorage.getInstance().loadInfo(taskId, lastOffset, recordInfo)) {
										// the receiver may have renamed the file
										if (sendResponse != null && !TextUtils.isEmpty(sendResponse.getNewFileName())) {
											String dstPath = recordInfo.getDstPath();
											int lastIndexOf = dstPath.lastIndexOf(File.separatorChar);
											String newDstPath;
											if (lastIndexOf < 0) {
												newDstPath = sendResponse.getNewFileName();
											} else {
												newDstPath = dstPath.substring(0, lastIndexOf + 1) + sendResponse.getNewFileName();
											}
											
											if (!newDstPath.isEmpty()) {
												recordInfo.setDstPath(newDstPath);
											} else {
												IoUtils.reportMessage(">>>>>> SendNearFileWork DstFileNm is empty 1..........");
											}
										}
										
										if (!startTime.isEmpty()) {
											recordInfo.setStartTime(startTime);
										}
										recordInfo.setResult(ResultCode.MRET_SUCCESS);
										ExternalStorage.getInstance().saveInfo((short)taskId, recordInfo, true);
										// Counts the file and advances the stored counters without
										// touching skip or error counts.
										synchronized (statsLock) {
											if (ResultCode.MRET_SUCCESS == ExternalStorage.getInstance().getShortStats((short)taskId, entry)) {
												successCount++;
												ExternalStorage.getInstance().updateShortStats((short)taskId, entry.startTime + 1L,
														(recordInfo.getFileSize() > 0L ? 1 : 0) + entry.endTime, entry.count,
														entry.errorCount, false, entry.totalSize);
											}
										}
										currentFile = "";
										resume = false;
										continue fileLoop;
									}
									
									if (attempt > 10) {
										IoUtils.reportMessage("$$$$$$$$$$$$$$$$$$$$$$$$$ SendNearFileWork fail 4: " + fileResult);
										getHost().getHandler().post(new TransferStopByErrorDialog(this));
										return;
									}
									
									try {
										Thread.sleep(200L);
									} catch (Exception e) {
									}
								}
							}
							resume = false;
							continue;
						}
						
						IoUtils.reportMessage("############ transfer file result : " + String.valueOf(fileResult.getCode()));
						
						// The receiver is on a mobile network, so the task pauses and posts a
						// notice whose buttons call resumeWork.
						if (ResultCode.MRET_ERR_REMOTEDEVICE_ON_MOBILENETWORK == fileResult) {
							synchronized (pauseLock) {
								isRemoteOnMobile = true;
							}
							notifyRemoteMobileNetwork(true);
							
							// wait until the remote device leaves the mobile network or the task is canceled
							boolean resumeTransfer;
							// Waits 3 s at a time while not canceled and while isRemoteOnMobile is
							// set; resumeWork clears the flag and notifies. isWaiting then decides
							// between retrying and failing.
							while (true) {
								if (!progressListener.isCancelled3()) {
									try {
										synchronized (pauseLock) {
											if (isRemoteOnMobile) {
												pauseLock.wait(3000L);
												continue;
											}
										}
									} catch (Exception e) {
										continue;
									}
								}
								
								resumeTransfer = isWaiting;
								if (resumeTransfer) {
									try {
										Thread.sleep(10L);
									} catch (Exception e) {
									}
								}
								break;
							}
							
							// Before the same file is retried, a keep-alive probes the channel; a
							// failed probe drops the channel so the next pass reconnects.
							// currentFile is kept, so the same entry is sent again.
							if (resumeTransfer) {
								if (channel != null) {
									CancellableRequest keepAlive = new NearDeviceKeepAliveCommand(channel);
									keepAlive.setCancelChecker(progressListener);
									keepAlive.execute();
									int keepAliveCode = ((BaseResponse)keepAlive.getResult()).getResCode();
									if (ResultCode.MRET_SUCCESS.getCode() != keepAliveCode) {
										channel.release();
										channel = null;
										resume = false;
										continue;
									}
								}
								resume = false;
								continue;
							}
						}
						
						// For these results the channel is dropped; for any other failure a
						// keep-alive decides whether it is still usable.
						if (ResultCode.MRET_ERR_CANCELED != fileResult
								&& ResultCode.MRET_ERR_COMMUNICATION != fileResult
								&& ResultCode.MRET_ERR_NO_SPACE != fileResult
								&& ResultCode.MRET_ERR_SERVER_DISABLED != fileResult
								&& ResultCode.MRET_ERR_PENDING != fileResult
								&& ResultCode.MRET_PENDING != fileResult
								&& ResultCode.MRET_ERR_NOT_LOGIN != fileResult
								&& ResultCode.MRET_ERR_INVALID_DEVICE != fileResult) {
							if (channel != null) {
								CancellableRequest keepAlive = new NearDeviceKeepAliveCommand(channel);
								keepAlive.setCancelChecker(progressListener);
								keepAlive.execute();
								int keepAliveCode = ((BaseResponse)keepAlive.getResult()).getResCode();
								if (ResultCode.MRET_SUCCESS.getCode() != keepAliveCode) {
									channel.release();
									channel = null;
								}
							}
						} else if (channel != null) {
							channel.release();
							channel = null;
						}
						
						boolean markDone;
						boolean stopTask;
						// Failures not listed here finish the entry with its error and the loop
						// goes on. A cancel counts as stopping only when the listener reports
						// itself canceled.
						if (ResultCode.MRET_ERR_COMMUNICATION != fileResult
								&& ResultCode.MRET_ERR_NO_SPACE != fileResult
								&& ResultCode.MRET_ERR_INVALID_DEVICE != fileResult
								&& ResultCode.MRET_ERR_SERVER_DISABLED != fileResult
								&& ResultCode.MRET_ERR_NOT_LOGIN != fileResult
								&& ResultCode.MRET_ERR_PERMISSION != fileResult
								&& ResultCode.MRET_ERR_PERMISSION_FOR_SRC != fileResult
								&& ResultCode.MRET_ERR_PERMISSION_FOR_DST != fileResult
								&& ResultCode.MRET_ERR_PERMISSION_FOR_MOBILE != fileResult
								&& ResultCode.MRET_ERR_OVER_DOWNLOAD_LIMIT != fileResult
								&& ResultCode.MRET_ERR_TRANSFER_STOPPED != fileResult
								&& ResultCode.MRET_ERR_EXPIRED != fileResult
								&& ResultCode.MRET_ERR_CONNECT_ON_MOBILENETWORK != fileResult
								&& ResultCode.MRET_ERR_REMOTEDEVICE_ON_MOBILENETWORK != fileResult
								&& (ResultCode.MRET_ERR_CANCELED != fileResult || listener == null || !listener.isCancelled())) {
							stopTask = false;
							markDone = true;
						} else {
							boolean alreadySent = false;
							// After a network-type error, an entry whose sent bytes reached its
							// nonzero total, for example 100 of 100, is treated as done instead of
							// stopping or retrying.
							if (ResultCode.MRET_ERR_COMMUNICATION == fileResult
									|| ResultCode.MRET_ERR_NO_SPACE == fileResult
									|| ResultCode.MRET_ERR_NOT_LOGIN == fileResult
									|| ResultCode.MRET_ERR_INVALID_DEVICE == fileResult) {
								if (recordInfo == null) {
									recordInfo = ExternalStorage.getInstance().newInfo();
								}
								if (ResultCode.MRET_SUCCESS == ExternalStorage.getInstance().loadInfo(taskId, lastOffset, recordInfo)
										&& recordInfo.getTotalBytes() > 0L && recordInfo.getSentBytes() >= recordInfo.getTotalBytes()) {
									alreadySent = true;
								}
							}
							
							if (alreadySent) {
								stopTask = false;
								markDone = true;
							} else if (networkRetryCount >= 3
									|| ResultCode.MRET_ERR_NOT_LOGIN != fileResult && ResultCode.MRET_ERR_COMMUNICATION != fileResult) {
								synchronized (statsLock) {
									ExternalStorage.getInstance().setShortResult((short)taskId, fileResult);
								}
								stopTask = true;
								markDone = false;
							} else {
								// retry the same file after a network error
								networkRetryCount++;
								resume = true;
								hasPendingRetry = true;
								// The entry is marked pending again and retried as a resume after
								// 700 ms, keeping currentFile.
								ExternalStorage.getInstance().setLongResult(taskId, lastOffset, ResultCode.MRET_PENDING);
								try {
									Thread.sleep(700L);
								} catch (Exception e) {
								}
								continue;
							}
						}
						
						// A cancel stops the task only when the record itself was paused or
						// canceled; otherwise it falls through and is stored like any other
						// failure.
						if (ResultCode.MRET_ERR_CANCELED == fileResult) {
							boolean isStopped;
							synchronized (statsLock) {
								if (ResultCode.MRET_SUCCESS == ExternalStorage.getInstance().loadRecord((short)taskId, workInfo)) {
									isStopped = workInfo.isPaused() || ResultCode.MRET_ERR_CANCELED == workInfo.getLastResult();
								} else {
									isStopped = false;
								}
								if (isStopped) {
									workInfo.setLastResult(ResultCode.MRET_ERR_CANCELED);
									ExternalStorage.getInstance().saveRecord(workInfo);
								}
							}
							
							if (isStopped) {
								// The canceled entry goes back to pending so a later run sends it
								// again.
								if (ResultCode.MRET_SUCCESS == ExternalStorage.getInstance().loadInfo(taskId, lastOffset, info)
										&& ResultCode.MRET_ERR_CANCELED == info.getResult()) {
									if (!startTime.isEmpty()) {
										info.setStartTime(startTime);
									}
									info.setResult(ResultCode.MRET_PENDING);
									ExternalStorage.getInstance().saveInfo((short)taskId, info, false);
								}
								
								int totalCount = workInfo.getTotalCount();
								String stopPath = rootPath.isEmpty() ? dirPath
										: dirPath.isEmpty() ? rootPath
										: TextUtil.parentPath(currentFile);
								String messagePath = isStopped ? stopPath : currentFile;
								String firstPath = "";
								if (isStopped && isMultiFile) {
									workInfo.openPrimary(0);
									if (workInfo.fetchNext(info)) {
										firstPath = info.getPath();
									}
									workInfo.releasePages();
								}
								getHost().getHandler().post(new NearSendCancelDialog(this, messagePath, firstPath, totalCount));
								return;
							}
						}
						
						// A pending result from the put is stored as a failure so the entry is not
						// left looking unsent.
						if (ResultCode.MRET_PENDING == fileResult) {
							fileResult = ResultCode.MRET_ERR_FAIL;
						}
						
						boolean fileFinished = true;
						if (ResultCode.MRET_SUCCESS == ExternalStorage.getInstance().loadInfo(taskId, lastOffset, info)) {
							if (!startTime.isEmpty()) {
								info.setStartTime(startTime);
							}
							// When stopping, the entry is set back to pending unless it was
							// canceled, so a later run retries it; otherwise its result is stored
							// and markDone finishes it.
							if (!markDone && stopTask) {
								if (stopTask && ResultCode.MRET_ERR_CANCELED != fileResult) {
									info.setResult(ResultCode.MRET_PENDING);
								}
							} else {
								info.setResult(fileResult);
							}
							ExternalStorage.getInstance().saveInfo((short)taskId, info, markDone);
							synchronized (statsLock) {
								if (ResultCode.MRET_SUCCESS == ExternalStorage.getInstance().getShortStats((short)taskId, entry)) {
									if (!hasProgress && ResultCode.MRET_SUCCESS == ExternalStorage.getInstance().setShortFlag((short)taskId, true, false)) {
										hasProgress = true;
									}
									// A pending entry keeps the counters and clears fileFinished,
									// so currentFile stays for the next run. Otherwise it is
									// counted as processed: a cancel adds to errorCount and
									// anything else adds to skipCount.
									if (!markDone && ResultCode.MRET_PENDING == info.getResult()) {
										fileFinished = false;
										ExternalStorage.getInstance().updateShortStats((short)taskId, entry.startTime, entry.endTime,
												skipCount, errorCount, false, entry.totalSize);
									} else {
										successCount++;
										if (ResultCode.MRET_ERR_CANCELED == fileResult) {
											errorCount++;
										} else {
											skipCount++;
										}
										ExternalStorage.getInstance().updateShortStats((short)taskId, entry.startTime + 1L,
												(info.getFileSize() > 0L ? 1 : 0) + entry.endTime, skipCount, errorCount,
												false, entry.totalSize);
										fileFinished = true;
									}
								}
							}
						}
						
						// too many failures in a row stop the task
						if (ResultCode.MRET_ERR_SKIP != fileResult && retryCount++ > 2) {
							// retryCount is read before it grows, so the values 0, 1 and 2 pass
							// and the fourth non-skip failure since the last success stops the
							// task; skips never increase it.
							stopTask = true;
						}
						
						// Kept for the dialog, because currentFile is cleared below for finished
						// entries.
						String finishedFile = currentFile;
						if (fileFinished) {
							currentFile = "";
						}
						
						if (!skipNotify) {
							String skipPath = ResultCode.MRET_ERR_SKIP != fileResult ? ""
									: TextUtil.nonNullOrDefault(sendResponse.getStrValue(), "", false);
							getHost().getHandler().post(new NearSendFileFailDialog(this, fileResult, skipPath, finishedFile, stopTask));
						}
						
						// Stopping stores the failure as the record's short result, reports it and
						// returns; the entry was saved above.
						if (stopTask) {
							synchronized (statsLock) {
								ExternalStorage.getInstance().setShortResult((short)taskId, fileResult);
							}
							
							if (listener != null) {
								listener.notifyProgress(taskId, successCount, totalBytes, skipCount, errorCount, fileResult, ExternalStorage.getInstance());
							}
							return;
						}
						
						// Otherwise the task stays pending and moves to the next entry after 500
						// ms.
						waitInfo.setLastResult(ResultCode.MRET_PENDING);
						ExternalStorage.getInstance().setShortResult((short)taskId, ResultCode.MRET_PENDING);
						resume = false;
						try {
							Thread.sleep(500L);
							resume = false;
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {
				// Any unexpected exception during the loop marks the record failed and reports
				// MRET_ERR_FAIL.
				e.printStackTrace();
				synchronized (statsLock) {
					ExternalStorage.getInstance().setShortResult((short)taskId, ResultCode.MRET_ERR_FAIL);
				}
				getHost().getHandler().post(new TransferStopByErrorDialog(this));
				if (listener != null) {
					listener.notifyProgress(taskId, successCount, totalBytes, skipCount, errorCount, ResultCode.MRET_ERR_FAIL, ExternalStorage.getInstance());
				}
			} finally {
				waitInfo.releasePages();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Reached on every exit after registration, so the channel and the pending id are
			// always released.
			if (channel != null) {
				channel.release();
				channel = null;
			}
			
			if (0 != taskId) {
				ExternalStorage.getInstance().removePendingId(taskId);
				taskRegistered = false;
			}
		}
	}
	
	/**
	 * Prepares the task before runTask and returns true only when it is ready, either as a resumed
	 * record or as a newly recorded one; every other path gives back the registration and returns
	 * false. For a new task it allocates a slot, saves the filter and writes the record with its
	 * serialised options.
	 */
	@Override
	protected boolean tryTransfer() {
		boolean hasFilter = false;
		
		// The assignment inside the condition registers an existing task; a task with id 0
		// registers after allocation below.
		if (taskId == 0 || (taskRegistered = ExternalStorage.getInstance().tryAddPendingId(taskId))) {
			if (isFailed) {
				if (taskId > 0) {
					ExternalStorage.getInstance().setShortResult((short)taskId, ResultCode.MRET_ERR_FAIL);
				}
			} else if (rootPath.isEmpty() && TextUtils.isEmpty(dirPath)) {
				getHost().getHandler().post(new InvalidFilePathDialog(this));
			} else if (taskId > 0) {
				// recount skipped and failed entries of a resumed task
				if (hasProgress || skipCount < 0) {
					skipCount = 0;
					errorCount = 0;
					WaitSendInfo waitInfo = ExternalStorage.getInstance().newRecord();
					if (ResultCode.MRET_SUCCESS == ExternalStorage.getInstance().loadRecord((short)taskId, waitInfo)) {
						MessageInfo info = ExternalStorage.getInstance().newInfo();
						waitInfo.openSecondary(0);
						try {
							while (waitInfo.fetchSecondary(info, false, true, false, null)) {
								skipCount++;
							}
						} finally {
							waitInfo.releaseSecondary();
						}
						waitInfo.openPrimary(0);
						try {
							while (waitInfo.fetchPageCounted(info, false, true, false, null)) {
								errorCount++;
							}
						} finally {
							waitInfo.releasePrimary();
						}
						ExternalStorage.getInstance().updateShortStats((short)taskId, waitInfo.getOffset(), waitInfo.getTimestamp(), skipCount, errorCount, false, -1L);
					}
					
					// Nothing unsuccessful was found, so the progress flag is cleared in memory
					// and in the record.
					if (hasProgress && skipCount + errorCount <= 0) {
						hasProgress = false;
						ExternalStorage.getInstance().setShortFlag((short)taskId, false, false);
					}
				}
				
				getHost().notifyProgress(taskId, 0, ExternalStorage.getInstance(), getCreatedTime());
				return true;
			} else {
				// An allocation of 0 skips registration, and the task then fails below with
				// FailDialogTask.
				taskId = ExternalStorage.getInstance().allocateSlot();
				if (taskId != 0) {
					ExternalStorage.getInstance().tryAddPendingId(taskId);
					taskRegistered = true;
				}
				
				IoUtils.reportMessage("$$$$$$$$$$$$$$$$$$$$$ SendNearFileWork allocTaskID : " + taskId);
				
				// The filter is saved before the record; a failed save stops the task with
				// FailDialogTask.
				if (taskId > 0 && (filterSet == null || ResultCode.MRET_SUCCESS == saveFilterSet(taskId))) {
					// Each flag set here is read back by the record-restoring constructor:
					// skip-hidden, no-case-fs, media type, type, encrypt, path and the filter
					// flag.
					TransferCommand command = new TransferCommand();
					command.setSkipHidden(isSkipExisting);
					command.setMode(isMultiFile ? TransferMode.MULTI : TransferMode.DIR);
					command.setNoCaseFs(isOverwrite);
					command.setMediaType(rootPath);
					command.setType(mode);
					command.setEncrypt(isResumable);
					command.setPath(dirPath);
					if (filterSet != null) {
						hasFilter = true;
					}
					command.setFilterSet(hasFilter);
					
					WaitSendInfo waitInfo = ExternalStorage.getInstance().newRecord();
					waitInfo.setFilePath(displayName);
					waitInfo.setUrl(altName);
					waitInfo.setLastResult(ResultCode.MRET_PENDING);
					waitInfo.setSentBytes(0L);
					waitInfo.setFileSize(0L);
					waitInfo.setFileId((short)taskId);
					waitInfo.setFileName(command.toString());
					waitInfo.setRemark(TextUtil.formatCalendar((Calendar)null));
					// A failed save is only logged; the task still returns true and runTask later
					// meets the load failure.
					if (ResultCode.MRET_SUCCESS != ExternalStorage.getInstance().saveRecord(waitInfo)) {
						IoUtils.reportMessage("$$$$$$$$$$$$$$$$$$$$$$$$$ SendNearFileWork NearFileSendTaskMgr.setTask Fail "
								+ (int)waitInfo.getFileId());
					}
					
					getHost().notifyProgress(taskId, 0, ExternalStorage.getInstance(), getCreatedTime());
					return true;
				}
				
				getHost().getHandler().post(new FailDialogTask(this));
			}
			
			// Gives back the registration taken above on every path that does not return true.
			ExternalStorage.getInstance().removePendingId(taskId);
			taskRegistered = false;
		}
		
		return hasFilter;
	}
	
	/**
	 * Writes the filter to the cache file: the first line is "caseinsensitive" or "casesensitive",
	 * the second "negative" or "positive", then one name per line. No filter writes nothing and
	 * returns success, and a write exception keeps the open result.
	 */
	protected ResultCode saveFilterSet(int processId) {
		ResultCode result = ResultCode.MRET_SUCCESS;
		
		if (null == filterSet) {
			result = ResultCode.MRET_SUCCESS;
		} else {
			TextFileWriter writer = new TextFileWriter();
			
			try {
				result = writer.open(getCacheFile(processId), false);
				if (ResultCode.MRET_SUCCESS != result) {
					return result;
				}
				
				writer.write(caseInsensitive ? "caseinsensitive\n" : "casesensitive\n");
				writer.write(filterNegative ? "negative\n" : "positive\n");
				
				Iterator iter = filterSet.iterator();
				while (iter.hasNext()) {
					String name = (String)iter.next();
					writer.write(name + "\n");
				}
			} catch (Exception e) {
			} finally {
				writer.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the file saveFilterSet wrote. A missing file clears the filter and is success for a
	 * directory send but stays MRET_ERR_NO_EXIST for a multi-file send, so the restoring
	 * constructor marks that task failed. Any header other than the exact words reads as
	 * case-sensitive and positive.
	 */
	protected ResultCode loadFilterSet(int processId) {
		ResultCode result = ResultCode.MRET_SUCCESS;
		TextFileReader reader = new TextFileReader();
		
		try {
			result = reader.open(getCacheFile(processId));
			if (ResultCode.MRET_SUCCESS != result) {
				if (ResultCode.MRET_ERR_NO_EXIST == result) {
					filterSet = null;
					if (!isMultiFile) {
						result = ResultCode.MRET_SUCCESS;
					}
				}
				
				return result;
			}
			
			caseInsensitive = "caseinsensitive".equals(TextUtil.nonNullOrDefault(reader.readLine(), "", false));
			filterNegative = "negative".equals(TextUtil.nonNullOrDefault(reader.readLine(), "", false));
			
			// Reuses the existing set, so names loaded earlier are replaced rather than added to.
			if (null == filterSet) {
				filterSet = new HashSet<>();
			} else {
				filterSet.clear();
			}
			
			while (true) {
				String name = reader.readLine();
				if (null == name) {
					break;
				}
				
				filterSet.add(name);
				IoUtils.reportMessage("&&&&&&&&&&&&&&&&&&&&& filter set : " + name);
			}
		} catch (Exception e) {
		} finally {
			reader.close();
		}
		
		return result;
	}
	
	/**
	 * Reads tab-separated lines from the filter-set file into map, for example "a\tb" gives a to
	 * b, "a" gives a to "", and "a\tb\tc" gives a to b. Blank lines are skipped, a missing file
	 * returns success with map untouched, and a null map gives MRET_ERR_INVALID_PARM.
	 */
	protected ResultCode loadKeyValueMap(int processId, Map map) {
		ResultCode result = ResultCode.MRET_SUCCESS;
		
		if (null == map) {
			result = ResultCode.MRET_ERR_INVALID_PARM;
		} else {
			TextFileReader reader = new TextFileReader();
			String name;
			String[] array;
			
			try {
				result = reader.open(getFilterSetFile(processId));
				if (ResultCode.MRET_SUCCESS != result) {
					if (ResultCode.MRET_ERR_NO_EXIST == result) {
						result = ResultCode.MRET_SUCCESS;
					}
					
					return result;
				}
				
				map.clear();
				
				while (true) {
					name = reader.readLine();
					if (null == name) {
						break;
					}
					
					if (name.isEmpty()) {
						continue;
					}
					
					array = name.split("\t");
					if (null != array) {
						if (0 < array.length) {
							if (1 >= array.length) {
								map.put(array[0], "");
							} else {
								map.put(array[0], array[1]);
							}
							
							IoUtils.reportMessage("&&&&&&&&&&&&&&&&&&&&& key : " + array[0] + ", " + (String)map.get(array[0]));
						}
					}
				}
			} catch (Exception e) {
			} finally {
				reader.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Deletes the sent sources after a move. In media mode it scans again and deletes until a scan
	 * finds nothing, or until five more rounds, 1 s apart, fail to shrink the list below its
	 * smallest size, and it always returns success. In directory mode it deletes the filtered tree
	 * and maps errors to their source variants.
	 */
	protected ResultCode deleteSources(Context context, String rootPath, String dirPath, boolean isMulti, boolean skipHidden,
									   Set filterSet, boolean filterNegative, boolean caseInsensitive) {
		ResultCode result;
		
		if (dirPath != null && !dirPath.isEmpty()) {
			result = ResultCode.MRET_SUCCESS;
			if (rootPath != null && !rootPath.isEmpty()) {
				List list = new LinkedList<>();
				int smallestCount = 200000;
				int retry = 0;
				while (true) {
					list.clear();
					if (ResultCode.MRET_SUCCESS == MediaUtils.scanFiles(context, rootPath, dirPath, false, filterSet, new SubtaskCollector(list, 1000))) {
						for (Subtask item : (List<Subtask>)list) {
							if (item != null) {
								File file = new File(item.getName());
								// An item that is no longer a file still loses its owner entry and
								// gets a media rescan, so the media index forgets it.
								if (file.isFile() && file.exists()) {
									if (ResultCode.MRET_SUCCESS == FileUtils.deletePath(context, file, false, true, false, false, null, null)) {
										FileOwnerInfoDatabaseManager.getInstance().removeOwner(item.getName());
										MediaScanQueue.getInstance().scanPath(item.getName(), true);
									}
									continue;
								}
								FileOwnerInfoDatabaseManager.getInstance().removeOwner(item.getName());
								MediaScanQueue.getInstance().scanPath(item.getName(), true);
							}
						}
					}
					
					if (list.size() <= 0) {
						return result;
					}
					
					// start counting again while the list keeps shrinking
					if (smallestCount > list.size()) {
						// For example, sizes 50, 50, 50, 50, 50, 50 end after the sixth round,
						// while a shrink to 40 starts the count of five again.
						retry = 0;
						smallestCount = list.size();
					}
					
					try {
						Thread.sleep(1000L);
					} catch (Exception e) {
					}
					
					if (retry >= 5) {
						return result;
					}
					retry++;
				}
			}
			
			result = FileUtils.deletePathFiltered(context, new File(dirPath), true, false, isMulti, isMulti && skipHidden, filterSet, filterNegative, null, null);
			if (ResultCode.MRET_SUCCESS != result) {
				if (ResultCode.MRET_ERR_INVALID_PATH == result) {
					result = ResultCode.MRET_ERR_INVALID_SRCPATH;
				} else if (ResultCode.MRET_ERR_NO_EXIST == result) {
					result = ResultCode.MRET_ERR_SRC_NO_EXIST;
				} else if (ResultCode.MRET_ERR_PERMISSION == result) {
					result = ResultCode.MRET_ERR_PERMISSION_FOR_SRC;
				} else if (ResultCode.MRET_ERR_MODIFY_OTHERS == result) {
					result = ResultCode.MRET_ERR_MODIFY_OTHERS_FOR_SRC;
				}
			}
		} else {
			result = ResultCode.MRET_ERR_INVALID_PARM;
		}
		
		return result;
	}
	
	/**
	 * Runs DirScanTask on the path with the listener and the filter, calls onTaskFinished after it
	 * returns, and maps generic path and permission errors to their source variants. A missing
	 * path or listener gives MRET_ERR_INVALID_PARM, and a null response gives MRET_ERR_FAIL.
	 */
	protected ResultCode runSourceScan(String path, Set filterSet, boolean filterValue, boolean filterMode, boolean skipExisting,
									   CancelCallback progressListener, SourceTaskListener taskListener) {
		ResultCode result;
		
		if (path != null && !path.isEmpty() && taskListener != null) {
			DirScanTask task = new DirScanTask(path);
			task.configureFilter(filterValue, skipExisting, filterSet);
			task.setListener(taskListener);
			task.execute();
			
			BaseResponse response = (BaseResponse)task.getResult();
			if (taskListener != null) {
				taskListener.onTaskFinished();
			}
			
			if (response != null) {
				int err = response.getResCode();
				
				if (ResultCode.MRET_ERR_INVALID_PATH.getCode() == err) {
					err = ResultCode.MRET_ERR_INVALID_SRCPATH.getCode();
				} else if (ResultCode.MRET_ERR_NO_EXIST.getCode() == err) {
					err = ResultCode.MRET_ERR_SRC_NO_EXIST.getCode();
				} else if (ResultCode.MRET_ERR_PERMISSION.getCode() == err) {
					err = ResultCode.MRET_ERR_PERMISSION_FOR_SRC.getCode();
				} else if (ResultCode.MRET_ERR_MODIFY_OTHERS.getCode() == err) {
					err = ResultCode.MRET_ERR_MODIFY_OTHERS_FOR_SRC.getCode();
				}
				
				result = ResultCode.fromCode(err);
			} else {
				result = ResultCode.MRET_ERR_FAIL;
			}
		} else {
			result = ResultCode.MRET_ERR_INVALID_PARM;
		}
		
		return result;
	}
	
	/**
	 * Checks the source and, when the holders are given, reports its file count, total size and
	 * first name. A media root is counted through MediaUtils with the count also in the int value;
	 * a directory uses SourcePathTask. A null dirPath, or an empty one without a root, gives
	 * MRET_ERR_INVALID_PARM.
	 */
	protected BaseResponse scanSource(Context context, String rootPath, String dirPath, Set filterSet, boolean filterValue,
									  boolean filterMode, boolean skipExisting, int[] fileCount, LongHolder sizeHolder,
									  StringHolder targetHolder, CancelCallback progressListener) {
		BaseResponse response = null;
		ResultCode resultCode = ResultCode.MRET_SUCCESS;
		
		if (null == dirPath) {
			response = new ValueResponse();
			response.setResCode(ResultCode.MRET_ERR_INVALID_PARM.getCode());
		} else if (null != rootPath && !rootPath.isEmpty()) {
			response = new ValueResponse();
			IntHolder fileCountHolder = new IntHolder();
			fileCountHolder.count = 0;
			
			resultCode = MediaUtils.scanFiles(context, rootPath, dirPath, true, filterValue, filterSet, fileCountHolder, targetHolder, sizeHolder);
			
			response.setResCode(resultCode.getCode());
			response.setIntValue(fileCountHolder.count);
			
			if (null != fileCount && 0 < fileCount.length) {
				fileCount[0] = fileCountHolder.count;
			}
		} else if (dirPath.isEmpty()) {
			response = new ValueResponse();
			response.setResCode(ResultCode.MRET_ERR_INVALID_PARM.getCode());
		} else {
			SourcePathTask task = new SourcePathTask(dirPath);
			task.setOptions(filterValue, skipExisting, filterSet);
			task.execute();
			
			response = (BaseResponse)task.getResult();
			
			if (null != fileCount && 0 < fileCount.length) {
				fileCount[0] = task.getEntryCount();
			}
			
			if (null != targetHolder) {
				targetHolder.text = task.getResultText();
			}
			
			if (null != sizeHolder) {
				sizeHolder.amount = task.getTotalBytes();
			}
			
			task = null;
			
			// A task without a response becomes a plain failure, so callers never receive null.
			if (null == response) {
				response = new ValueResponse();
				response.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
			} else {
				// Generic path and permission codes become their source variants, so dialogs name
				// the source and not the receiver.
				int err = response.getResCode();
				
				if (ResultCode.MRET_ERR_INVALID_PATH.getCode() == err) {
					err = ResultCode.MRET_ERR_INVALID_SRCPATH.getCode();
				} else if (ResultCode.MRET_ERR_NO_EXIST.getCode() == err) {
					err = ResultCode.MRET_ERR_SRC_NO_EXIST.getCode();
				} else if (ResultCode.MRET_ERR_PERMISSION.getCode() == err) {
					err = ResultCode.MRET_ERR_PERMISSION_FOR_SRC.getCode();
				} else if (ResultCode.MRET_ERR_MODIFY_OTHERS.getCode() == err) {
					err = ResultCode.MRET_ERR_MODIFY_OTHERS_FOR_SRC.getCode();
				}
				
				response.setResCode(err);
			}
		}
		
		return response;
	}
	
	/**
	 * Sends the end command with the job id and final counters; a null channel gives
	 * MRET_ERR_INVALID_PARM and a null response gives MRET_ERR_FAIL. Generic path and permission
	 * codes are mapped to their destination variants, because they now concern the receiver.
	 */
	protected ResultCode endMultiPut(TransferChannel channel, RemoteFileTransfer service, int jobId, int successCount,
									int totalCount, int skipCount, int errorCount) {
		ResultCode result = ResultCode.MRET_SUCCESS;
		MultiPutEndCommand command = null;
		
		if (null != channel) {
			int errorCode = 0;
				
			command = new MultiPutEndCommand(channel, jobId, successCount, totalCount, skipCount, errorCount);
			command.execute();
			
			BaseResponse response = (BaseResponse)command.getResult();
			if (null == response) {
				result = ResultCode.MRET_ERR_FAIL;
			} else {
				errorCode = response.getResCode();
				
				if (ResultCode.MRET_ERR_INVALID_PATH.getCode() == errorCode) {
					errorCode = ResultCode.MRET_ERR_INVALID_DSTPATH.getCode();
				} else if (ResultCode.MRET_ERR_NO_EXIST.getCode() == errorCode) {
					errorCode = ResultCode.MRET_ERR_DST_NO_EXIST.getCode();
				} else if (ResultCode.MRET_ERR_PERMISSION.getCode() == errorCode) {
					errorCode = ResultCode.MRET_ERR_PERMISSION_FOR_DST.getCode();
				} else if (ResultCode.MRET_ERR_MODIFY_OTHERS.getCode() == errorCode) {
					errorCode = ResultCode.MRET_ERR_MODIFY_OTHERS_FOR_DST.getCode();
				}
				
				response.setResCode(errorCode);
				
				result = ResultCode.fromCode(response.getResCode());
			}
		} else {
			result = ResultCode.MRET_ERR_INVALID_PARM;
		}
		
		return result;
	}
	
	/**
	 * Opens the job on the receiver with a 120 s receive timeout and the cancel checker, returns
	 * the job id through multiJobHolder, and maps path and permission codes to their destination
	 * variants like endMultiPut.
	 */
	protected ResultCode beginMultiPut(TransferChannel channel, RemoteFileTransfer service, String fileName, String targetPath,
								    String srcPath, int multiFileCount, long Size, IntHolder multiJobHolder, CancelCallback progressListener) {
		ResultCode result = ResultCode.MRET_SUCCESS;
		MultiPutBeginCommand command = null;
		
		if (null != channel) {
			int errorCode = 0;
				
			command = new MultiPutBeginCommand(channel, fileName, targetPath, srcPath, multiFileCount, Size);
			command.setReceiveTimeout(120000);
			command.setCancelChecker(progressListener);
			command.execute();
			
			BaseResponse response = (BaseResponse)command.getResult();
			if (null == response) {
				result = ResultCode.MRET_ERR_FAIL;
			} else {
				errorCode = response.getResCode();
				
				if (ResultCode.MRET_ERR_INVALID_PATH.getCode() == errorCode) {
					errorCode = ResultCode.MRET_ERR_INVALID_DSTPATH.getCode();
				} else if (ResultCode.MRET_ERR_NO_EXIST.getCode() == errorCode) {
					errorCode = ResultCode.MRET_ERR_DST_NO_EXIST.getCode();
				} else if (ResultCode.MRET_ERR_PERMISSION.getCode() == errorCode) {
					errorCode = ResultCode.MRET_ERR_PERMISSION_FOR_DST.getCode();
				} else if (ResultCode.MRET_ERR_MODIFY_OTHERS.getCode() == errorCode) {
					errorCode = ResultCode.MRET_ERR_MODIFY_OTHERS_FOR_DST.getCode();
				}
				
				response.setResCode(errorCode);
				
				if (null != multiJobHolder) {
					multiJobHolder.count = response.getJobId();
				}
				
				result = ResultCode.fromCode(response.getResCode());
			}
		} else {
			result = ResultCode.MRET_ERR_INVALID_PARM;
		}
		
		return result;
	}
	
	protected File getFilterSetFileForTask(int id) {
		return getFilterSetFile(id);
	}
	
	/**
	 * Picks the message for a result. Permission errors name the parent folder, or the path itself
	 * when that parent is empty; communication and not-login share one message, and any unlisted
	 * result gets the generic failure text.
	 */
	protected String getErrorMessage(ResultCode result, String srcPath, String dstPath) {
		String message = "";
		Resources resources = getHost().getContext().getResources();

		if (ResultCode.MRET_ERR_CANCELED == result) {
			message = resources.getString(R.string.transfercancel_msg_f, srcPath);
		} else if (ResultCode.MRET_ERR_TRANSFER_STOPPED == result) {
			message = resources.getString(R.string.transferstop_msg_f, srcPath);
		} else if (ResultCode.MRET_ERR_INVALID_PATH == result) {
			message = resources.getString(R.string.transferfail_invalid_path_msg);
		} else if (ResultCode.MRET_ERR_INVALID_SRCPATH == result) {
			message = resources.getString(R.string.transferfail_invalid_srcpath_msg_f, srcPath);
		} else if (ResultCode.MRET_ERR_INVALID_DSTPATH == result) {
			message = resources.getString(R.string.transferfail_invalid_dstpath_msg_f, dstPath);
		} else if (ResultCode.MRET_ERR_NO_EXIST == result) {
			message = resources.getString(R.string.transferfail_noexist_msg, srcPath);
		} else if (ResultCode.MRET_ERR_SRC_NO_EXIST == result) {
			message = resources.getString(R.string.transferfail_src_noexist_msg_f, srcPath);
		} else if (ResultCode.MRET_ERR_DST_NO_EXIST == result) {
			message = resources.getString(R.string.transferfail_dst_noexist_msg_f, dstPath);
		} else if (ResultCode.MRET_ERR_PERMISSION == result) {
			message = resources.getString(R.string.transferfail_nopermission_msg);
		} else if (ResultCode.MRET_ERR_PERMISSION_FOR_JOB == result) {
			message = resources.getString(R.string.transferfail_job_nopermission_msg);
		} else if (ResultCode.MRET_ERR_PERMISSION_FOR_SRC == result) {
			String path = TextUtil.parentPath(srcPath);
			if (path.isEmpty()) {
				path = srcPath;
			}
			
			message = resources.getString(R.string.transferfail_src_nopermission_msg_f, path);
		} else if (ResultCode.MRET_ERR_PERMISSION_FOR_DST == result) {
			String path = TextUtil.parentPath(dstPath);
			if (path.isEmpty()) {
				path = dstPath;
			}
			
			message = resources.getString(R.string.transferfail_dst_nopermission_msg_f, path);
		} else if (ResultCode.MRET_ERR_MODIFY_OTHERS == result) {
			message = resources.getString(R.string.transferfail_modify_others_msg);
		} else if (ResultCode.MRET_ERR_MODIFY_OTHERS_FOR_JOB == result) {
			message = resources.getString(R.string.transferfail_modify_others_job_msg);
		} else if (ResultCode.MRET_ERR_MODIFY_OTHERS_FOR_SRC == result) {
			message = resources.getString(R.string.transferfail_modify_others_src_msg_f, srcPath); 
		} else if (ResultCode.MRET_ERR_MODIFY_OTHERS_FOR_DST == result) {
			message = resources.getString(R.string.transferfail_modify_others_dst_msg_f, dstPath);
		} else if (ResultCode.MRET_ERR_OUTOFDATA == result) {
			message = resources.getString(R.string.transferfail_nodata_for_relaysvr_msg_f, srcPath);
		} else if (ResultCode.MRET_ERR_NO_SPACE == result) {
			message = resources.getString(R.string.transferfail_nospace_for_file_msg_f, srcPath);
		} else if (ResultCode.MRET_ERR_PERMISSION_FOR_MOBILE == result) {
			message = resources.getString(R.string.fail_nopermission_for_mobile_msg);
		} else if (ResultCode.MRET_ERR_OVER_DOWNLOAD_LIMIT == result) {
			message = resources.getString(R.string.fail_download_already_by_other_device_msg);
		} else if (ResultCode.MRET_ERR_EXPIRED == result) {
			message = resources.getString(R.string.fail_download_time_expired_msg);
		} else if (ResultCode.MRET_ERR_CONNECT_ON_MOBILENETWORK == result) {
			 message = resources.getString(R.string.fail_transfer_on_mobile_msg);
		} else if (ResultCode.MRET_ERR_SERVER_DISABLED == result) {
			message = resources.getString(R.string.zenvalin_file_server_disabled_msg);
		} else if (ResultCode.MRET_ERR_COMMUNICATION == result || ResultCode.MRET_ERR_NOT_LOGIN == result) {
			message = resources.getString(R.string.transferfail_comm_msg_f, srcPath);
		} else if (ResultCode.MRET_ERR_SKIP == result) {
			message = resources.getString(R.string.transferfail_skip_msg_f, srcPath);
		} else if (ResultCode.MRET_ERR_INVALID_DEVICE == result) {
			message = resources.getString(R.string.transferfail_invalid_device, srcPath);
		} else {
			message = resources.getString(R.string.transferfail_msg_f, srcPath);
		}
		
		return message;
	}
	
	/**
	 * Returns a usable channel and its result in errorHolder. An existing channel is returned as
	 * is with success and the known target device, without a liveness check. Otherwise a new
	 * channel gets up to three session attempts, 3 s apart, and a cancel ends them early. The
	 * channel is returned even after three failures, so callers must check errorHolder.
	 */
	protected TransferChannel connectServer(TransferChannel channel, String host, int port, CancelCallback progressListener,
											StringHolder deviceHolder, ResultHolder errorHolder, IntHolder speedHolder) {
		if (channel != null) {
			if (errorHolder != null) {
				errorHolder.result = ResultCode.MRET_SUCCESS;
			}
			if (deviceHolder != null) {
				deviceHolder.text = targetDevice;
			}
		} else if (host == null) {
			if (errorHolder != null) {
				errorHolder.result = ResultCode.MRET_ERR_INVALID_PARM;
			}
			channel = null;
		} else if (deviceSession == null) {
			if (errorHolder != null) {
				errorHolder.result = ResultCode.MRET_ERR_INVALID_STATE;
			}
			channel = null;
		} else {
			TransferChannel newChannel = new TransferChannel();
			if (newChannel.setRemoteAddress(host, port)) {
				StringHolder redirectHost = new StringHolder();
				IntHolder redirectPort = new IntHolder();
				String currentHost = host;
				for (int attempt = 0; attempt < 3; attempt++) {
					// on a retry the listener may report a new address for the device
					if (attempt > 0 && listener != null && listener.matchesSession(redirectHost, redirectPort)
							&& (redirectHost.text != null && !currentHost.equals(redirectHost.text)
							|| redirectPort.count != 0 && redirectPort.count != port)) {
						currentHost = redirectHost.text;
						port = redirectPort.count;
						newChannel.release();
						newChannel = new TransferChannel();
						if (!newChannel.setRemoteAddress(currentHost, port)) {
							if (errorHolder != null) {
								errorHolder.result = ResultCode.MRET_ERR_COMMUNICATION;
							}
							return null;
						}
						remotePath = currentHost;
						remotePort = port;
					}
					
					ResultCode result = deviceSession.execute(newChannel, 10000, progressListener);
					if (errorHolder != null) {
						errorHolder.result = result;
					}
					
					if (ResultCode.MRET_SUCCESS == result) {
						speedLimit = Math.min(deviceSession.getResultCode(), 0);
						// The first successful session fixes targetDevice; a later session
						// reporting a different identity drops the channel and returns null with
						// MRET_ERR_INVALID_DEVICE.
						if (targetDevice != null && !targetDevice.isEmpty()) {
							if (!targetDevice.equals(deviceSession.getMessage()) && errorHolder != null) {
								errorHolder.result = ResultCode.MRET_ERR_INVALID_DEVICE;
								if (newChannel != null) {
									newChannel.release();
									newChannel = null;
								}
							}
						} else {
							targetDevice = deviceSession.getMessage();
						}
						
						if (deviceHolder != null) {
							deviceHolder.text = targetDevice;
						}
						if (speedHolder != null) {
							speedHolder.count = speedLimit;
						}
						break;
					}
					
					if (ResultCode.MRET_ERR_CANCELED == result) {
						break;
					}
					
					try {
						Thread.sleep(3000L);
					} catch (Exception e) {
					}
				}
				
				return newChannel;
			}
			
			if (errorHolder != null) {
				errorHolder.result = ResultCode.MRET_ERR_COMMUNICATION;
			}
			channel = null;
		}
		
		return channel;
	}
	
	/**
	 * Sends one file with NearDevicePutTask. As runTask calls it, filePath is the source, fileName
	 * the target identity, rootPath the display name, dirPath the entry's destination, CS the job
	 * id, wait_info_file_id the task id, file_id the entry id, fileLink the resume flag, reSend
	 * the encrypt flag, and Size and multiJobHolder the processed count and total bytes.
	 */
	protected TransferStatusResponse sendFile(TransferChannel channel, String filePath, String fileName, String rootPath, String dirPath,
			 									int CS, int wait_info_file_id, int file_id, boolean fileLink, boolean reSend, boolean delete,
			 									int Size, int multiJobHolder, RemoteFileTransfer service, 
			 									CancelCallback progressListener, Context processQueue) {
		
		TransferStatusResponse response = new TransferStatusResponse();
		
		if (null == filePath) {
			response.setResCode(ResultCode.MRET_ERR_INVALID_PARM.getCode());
		} else {
			// files below a skipped top level folder are skipped as well
			if (null != dirPath) {
				// The part of dirPath before the first separator after an optional leading one is
				// its top-level folder; a file under a folder already in skippedPaths is skipped
				// with an int value of 1.
				String target = TextUtil.substringRange(dirPath, 0, dirPath.indexOf(File.separatorChar, (File.separatorChar == dirPath.charAt(0) ? 1 : 0)));
				if (null != target && !target.isEmpty() && skippedPaths.contains(target)) {
					response.setResCode(ResultCode.MRET_ERR_SKIP.getCode());
					response.setIntValue(1);
					response.setJobId(0);
					
					if (null != listener) {
						listener.checkResult(wait_info_file_id, file_id, ResultCode.fromCode(response.getResCode()), ExternalStorage.getInstance());
					}
					
					return response;
				}
			}
			
			// Video, Music, Image file type check
			if (false == isMediaType) {
				String extension = FileUtils.getFileExtension(filePath);
				String mime = FileUtils.getMimeType(extension);
				if (null != mime) {
					if ((mime.indexOf("video") >= 0) || (mime.indexOf("audio") >= 0) || (mime.indexOf("image") >= 0)) {
						isMediaType = true;
					}
				}
			}
			
			if (null == channel) {
				response.setResCode(ResultCode.MRET_ERR_INVALID_PARM.getCode());
			} else {
				File file = new File(filePath);
				
				if (null != listener) {
					// The listener hears of each file, with its length, before the put starts.
					listener.startTransfer(wait_info_file_id, file_id, filePath, Size, multiJobHolder, file.length(), ExternalStorage.getInstance());
				}
				
				NearDevicePutTask task = new NearDevicePutTask(channel, processQueue, fileName, rootPath, Size, multiJobHolder, dirPath, file);
				task.setReceiveTimeout(120000);
				task.setWaitAllowed(true);
				task.setCancelChecker(progressListener);
				task.setRetry(fileLink, fileLink);
				task.setPendingJob(CS, wait_info_file_id, file_id);
				task.setEncrypted(reSend);
				task.execute();
				
				response = (TransferStatusResponse)task.getResult();
				if (ResultCode.MRET_SUCCESS.getCode() == response.getResCode()) {
					// A delete flag of false, which runTask passes in MV mode, removes the source
					// after a successful send. Files on external storage are deleted through the
					// persisted document URIs on SDK 19 or later, and other files with
					// File.delete.
					if (!delete) {
						try {
							if (Build.VERSION.SDK_INT >= 19) {
								if (null == onExternalStorage) {
									onExternalStorage = FileUtils.isOnExternalStorage(processQueue, file);
								}
								
								if (null == sdCardUris) {
									sdCardUris = FileUtils.getPersistedUris(processQueue);	
								}
							}
							 
							if ((null != onExternalStorage) && onExternalStorage) {
								FileUtils.deleteDocument(processQueue, sdCardUris, file);
							} else {
								file.delete();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if (ResultCode.MRET_ERR_SKIP.getCode() == response.getResCode()) {
					// The receiver names the folder to skip, and later files beneath it are
					// skipped in sendFile without a put.
					String skipped = response.getStrValue();
					if (null != skipped && !skipped.isEmpty()) {
						skippedPaths.add(skipped);
					}
				}
				
				if (null != listener) {
					listener.checkResult(wait_info_file_id, file_id, ResultCode.fromCode(response.getResCode()), ExternalStorage.getInstance());
				}
			}
		}
		
		return response;
	}
	
	/**
	 * Posts a notification only while no app session is active; tapping it opens the activity
	 * class of resultContext in single-top mode, and isFailed chooses the defaults flag.
	 */
	public synchronized void showNotification(Context context, Context resultContext, String title, String message, boolean isFailed) {
		if (null != this.context && null != resultContext && false == AppPrefs.getInstance().isSessionActive()) {
			Context appContext = this.context;
			NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			
			if (null == title) {
				title = "";
			}
			
			if (null == message) {
				message = "";
			}
			
			Intent myIntent = new Intent(appContext, resultContext.getClass());
			myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			PendingIntent pending = PendingIntent.getActivity(appContext, 1017, myIntent, 0);
			
			NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
			bigText.bigText(message);
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context)
					.setContentTitle(title)
					.setStyle(bigText)
					.setContentText(message)
					.setDefaults(isFailed ? 3 : 0)
					.setContentIntent(pending);

			if (Build.VERSION.SDK_INT >= 21) {
				builder.setSmallIcon(R.drawable.device_access_zenvalin2);
			} else {
				builder.setSmallIcon(R.drawable.device_access_zenvalin2);
			}
			
			nm.notify(AppPrefs.getProtocolVersion(), builder.build());
		}
	}
	
	/**
	 * Ends a wait on pauseLock, as the mobile-network notice buttons do; resume tells the waiting
	 * loop whether to go on with the same file.
	 */
	void resumeWork(boolean resume) {
		// isWaiting is written before the monitor is taken; the send loop reads it only after it
		// leaves its wait.
		isWaiting = resume;
		synchronized (pauseLock) {
			isRemoteOnMobile = false;
			pauseLock.notify();
		}
	}

	/**
	 * The listener must be set before runTask to get callbacks; connectServer's address
	 * redirection and the cancel handling in the send loop also depend on it.
	 */
	public void setListener(TransferCallback param) {
		listener = param;
	}
	
	/**
	 * Posted to the host's handler so the notice is shown on the UI thread.
	 */
	protected void notifyRemoteMobileNetwork(final boolean isAvailable) {
		getHost().getHandler().post(new RemoteMobileNetworkNotifier(this, isAvailable));
	}
	
	/**
	 * Must be called before tryTransfer so saveFilterSet stores the filter; skipExisting is kept
	 * only for negative filters and is otherwise cleared.
	 */
	public void setFilterOptions(boolean negative, boolean skipExisting,
								final Set filterSet, boolean insensitive) {
		if (!rootPath.isEmpty()) {
			
		} 
		
		this.filterSet = filterSet;
			
		filterNegative = negative;
			
		if (negative) {
			isSkipExisting = skipExisting;
		} else {
			isSkipExisting = false;
		}
		caseInsensitive = insensitive;
	}
	
	/**
	 * Every instance reports the full copy mode.
	 */
	@Override
	public CopyMode getCopyMode() {
		return CopyMode.FULL;
	}
	
}
