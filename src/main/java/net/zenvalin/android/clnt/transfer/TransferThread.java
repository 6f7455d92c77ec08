/*
 * Receives files that an authenticated peer pushes over a TransferChannel, with one connection per
 * thread. run() reads text commands with exchangeMessage and passes them to handleAuth,
 * handleCancelJob, handleMultiPutBegin, receiveFile or handleMultiPutEnd, then answers each with a
 * JSON reply through sendMessage. A multi-file task starts with a begin step that picks the target
 * folder and allocates a task id, continues with one put per file, and closes with an end step; a
 * lone put without a task id asks for its own folder. When a user choice is needed, the thread
 * posts a task to the host's UI handler and blocks on one of its lock objects until the answer
 * fields are set. Progress, results and resume data are kept in InternalStorage, so a later retry
 * can continue a partial file.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.FileCollisionDialog;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.InternalStorage;
import net.zenvalin.android.client.common.MediaScanQueue;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.TextFileReader;
import net.zenvalin.android.client.common.TextFileWriter;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.android.client.common.TransferMode;
import net.zenvalin.android.response.TransferStatusResponse;
import net.zenvalin.android.response.ValueResponse;
import app.net.util.NetUtil;
import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.http.NetworkType;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.store.BooleanHolder;
import net.zenvalin.store.Command;
import net.zenvalin.store.ContentType;
import net.zenvalin.store.FileHeader;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.MessageType;
import net.zenvalin.store.NameValuePair;
import net.zenvalin.store.StatusCode;
import net.zenvalin.store.ResponseParser;
import net.zenvalin.store.ResultHolder;
import net.zenvalin.store.StringHolder;
import net.zenvalin.store.TransferStats;
import net.zenvalin.store.WaitSendInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Map;

/**
 * Serves one connection. The prompt, ready and ack handshakes go through pathLock, readyLock and
 * ackLock, and the choice fields tied to each handshake are read once its wait has ended.
 */
class TransferThread extends Thread
{
	/**
	 * Task that created this thread; it supplies cancelCheck, uiHost, getHost(), activeTasks and
	 * the per-task fileStates used throughout.
	 */
	final DevRecvTask owner;

	/**
	 * Refreshed at the top of each run() iteration, just before the next command is read.
	 */
	private long lastCommandTime = 0;

	/**
	 * Acquired in the constructor and reset and nulled when run() stops; once it is null, no more
	 * commands are read.
	 */
	private TransferChannel connection = null;

	Context context = null;

	/**
	 * Reused for every message in both directions: exchangeMessage fills it with the incoming
	 * command, and each reply overwrites its text and status before sendMessage.
	 */
	private FileHeader fileHeader = new FileHeader();

	/**
	 * Holds the parsed command and its numbered name/value pairs; receiveFile and the handlers
	 * read the pairs by index.
	 */
	private ResponseParser parser = new ResponseParser();

	private ValueResponse valueResponse = new ValueResponse();

	/**
	 * Scratch records reused across calls. waitSendInfo holds a lone-file or task record with a
	 * short id, and messageInfo holds one file inside a multi-file task; every load overwrites
	 * them.
	 */
	private WaitSendInfo waitSendInfo = InternalStorage.getInstance().newRecord();
	private MessageInfo messageInfo = InternalStorage.getInstance().newInfo();

	/**
	 * Parsed form of a record's stored command line; for a task it also carries the target folder
	 * and mode restored from storage.
	 */
	private TransferCommand command = new TransferCommand();

	// sender id received with the auth request
	String peerId = "";
	private boolean authenticated = false;
	/**
	 * Target folder of the multi-file task in progress. run() sets it from a successful begin
	 * step, and receiveFile restores it from the stored record when it is still empty.
	 */
	private String pendingDir = "";

	/**
	 * True when the current task is a DIR transfer, which keeps the sender's folder instead of
	 * mapping each top-level folder separately.
	 */
	private boolean isDirMode = false;

	/**
	 * Multi-file task whose folder-name decisions are currently loaded in dirCache; when a put
	 * names another task, the cache is cleared and reloaded.
	 */
	int currentTaskId = 0;
	/**
	 * Last task the UI received a totals update for; run()'s finally skips its closing update when
	 * this equals a non-zero currentTaskId.
	 */
	private int lastTaskId = 0;

	/**
	 * JSON reply of receiveFile; its fields are reused, so each path sets the code and text it
	 * sends.
	 */
	private TransferStatusResponse statusResponse = new TransferStatusResponse();

	/**
	 * Eight bytes holding the final received byte count, which is sent back after a file
	 * completes.
	 */
	ByteBuffer headerBuffer = ByteBuffer.wrap(new byte[8]);

	/**
	 * Maps a source top-level folder name to the name chosen for it in the target folder; an empty
	 * value means the folder is skipped. Non-empty entries are also appended to the task file, so
	 * readTaskInfo can restore them.
	 */
	Hashtable<String, String> dirCache = new Hashtable<>();

	TextFileWriter fileWriter = new TextFileWriter();

	/**
	 * Answer of the save-folder prompt. promptAnswered is handed over under pathLock, while
	 * abandoned, confirmed and selectedPath carry the answer and are read once the wait ends.
	 */
	boolean promptAnswered = false;
	Object pathLock = new Object();
	boolean abandoned = false;
	boolean confirmed = false;
	String selectedPath = "";

	// choices of the collision dialog for a multi transfer target
	boolean multiOverwrite = false;
	boolean multiRename = false;
	boolean multiSkip = false;
	/**
	 * Read by handleMultiPutBegin after the existing-folder wait ends; when true, the begin step
	 * is answered as abandoned.
	 */
	boolean multiAbandoned = false;

	/**
	 * Folder-collision choices for multi-file tasks. They are loaded from the task's ChoiceFlags
	 * and, after the folder dialog, read again as its answer.
	 */
	boolean overwriteSet = false;
	boolean renameSet = false;
	private boolean skipSet = false;

	/**
	 * Read after the folder-collision wait; when true, the put is answered as canceled.
	 */
	boolean abandonedPending = false;

	// choices of the file exists dialog
	boolean lastOverwrite = false;
	boolean lastRename = false;
	boolean lastSkip = false;
	/**
	 * Read after the file-exists wait; when true, the put is answered as canceled.
	 */
	boolean abandonedSignal = false;

	private int commMode = 0;

	/**
	 * Handshake for the task posted by postPath: cleared before posting, then waited on until it
	 * becomes true.
	 */
	boolean ready = false;
	Object readyLock = new Object();

	FileCollisionDialog collisionDialog = null;
	FileCollisionDialog pendingDialog = null;

	/**
	 * Handshake for the file-exists and existing-folder tasks: set true before posting, then
	 * waited on until it becomes false.
	 */
	Object ackLock = new Object();
	boolean ackPending = false;

	protected PendingNamesDismissListener pathDialogListener = new PendingNamesDismissListener(this);
	protected PendingNameDismissListener folderDialogListener = new PendingNameDismissListener(this);
	PendingDismissListener fileDialogListener = new PendingDismissListener(this);
	PutFileExistsDismissListener statusDialogListener = new PutFileExistsDismissListener(this);

	/**
	 * Scratch stats read from and written back to InternalStorage for the current short task id.
	 */
	private TransferStats stats = new TransferStats();

	/**
	 * Acquires the channel before keeping it; run() resets it when the thread stops.
	 */
	public TransferThread(DevRecvTask task, Context context, TransferChannel channel)
	{
		super();

		owner = task;

		this.context = context;

		if (null != channel)
		{
			channel.acquire();
		}

		connection = channel;
	}

	private boolean isAborted()
	{
		return false;
	}

	/**
	 * Sleeps at most 2 s at a time and subtracts the measured elapsed time, so a wake-up that
	 * comes early or an ignored interrupt does not shorten the wait. For example, 5000 sleeps
	 * 2000, 2000 and then about 1000. Returns the remaining time, which is zero or below once the
	 * full time has passed.
	 */
	long waitFor(long time)
	{
		long currentTime = NetUtil.currentMillis();

		while (0 < time && !isAborted())
		{
			long sleepTime = (time < 2000)? time : 2000;

			try
			{
				Thread.sleep(sleepTime);
			} catch (Exception ex) {}

			long newTime = NetUtil.currentMillis();

			time -= NetUtil.unsignedDiff(currentTime, newTime);

			currentTime = newTime;
		}

		return time;
	}

	/**
	 * Loads the key-tab-value lines written by writeLine from the task file into taskMap, clearing
	 * the map only after the file opens. A line without a tab gives an empty value, empty lines
	 * are skipped, and a later duplicate key replaces an earlier one. A missing file counts as
	 * success with the map left unchanged; an exception while reading is swallowed and the open
	 * result is kept.
	 */
	protected ResultCode readTaskInfo(int taskId, Map<String, String> taskMap)
	{
		ResultCode ret = ResultCode.MRET_SUCCESS;

		if (null == taskMap)
		{
			ret = ResultCode.MRET_ERR_INVALID_PARM;
		}
		else
		{
			TextFileReader reader = new TextFileReader();

			try
			{
				ResultCode reqRet = ResultCode.MRET_SUCCESS;

				ret = reader.open(getTaskDir(taskId));

				if (reqRet == ret)
				{
					taskMap.clear();

					while (true)
					{
						String line = reader.readLine();

						if (null == line)
						{
							break;
						}

						if (!line.isEmpty())
						{
							String splits[] = line.split("\t");

							if (null != splits && 1 <= splits.length)
							{
								if (splits.length < 2)
								{
									taskMap.put(splits[0], "");
								}
								else
								{
									taskMap.put(splits[0], splits[1]);
								}

								IoUtils.reportMessage("&&&&&&&&&&&&&&&&&&&&& key : " + splits[0] + ", " + taskMap.get(splits[0]));
							}
						}
					}
				}
				else if (ResultCode.MRET_ERR_NO_EXIST == ret)
				{
					ret = ResultCode.MRET_SUCCESS;
				}
			}
			catch (Exception ex) { }
			finally
			{
				reader.close();
			}
		}

		return ret;
	}

	/**
	 * Handles one put. It parses the request, resolves and checks the target path, asks the user
	 * where needed, opens the output and replies with a JSON status, then reads data until the
	 * channel reports completion and sends back the byte count. Any result other than success
	 * makes run() drop the connection, so refusals that leave the link usable return the result of
	 * sending their reply.
	 */
	ResultCode receiveFile(Context context, TransferChannel connection, ResponseParser parser)
	{
		if (null == context ||
			  null == connection ||
			  null == parser)
		{
			return ResultCode.MRET_ERR_INVALID_PARM;
		}

		ResultCode result = ResultCode.MRET_SUCCESS;

		File newFile = null;

		boolean overwrite = false;
		boolean rename = false;
		boolean retry = false;
		boolean cont = false;

		int taskId = 0;
		int priorId = 0;

		boolean compress = false;

		OutputStream fileOutput = null;

		ResultHolder resultHolder = new ResultHolder();

		WaitSendInfo waitSendInfo = this.waitSendInfo;
		MessageInfo messageInfo = this.messageInfo;

		// task id of a multi transfer, 0 or less for a single file
		int requestTaskId = 0;
		String remark = "";

		// Pair 0 carries the task id as its name and the sender's remark as its value. A
		// non-numeric id is answered as an invalid message.
		NameValuePair taskPair = parser.getPair(0);

		if (null != taskPair)
		{
			try
			{
				taskId = Integer.parseInt(taskPair.getName().trim());
				remark = taskPair.getValue();
				requestTaskId = taskId;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();

				statusResponse.setResult("invalid message.");
				statusResponse.setResCode(ResultCode.MRET_ERR_INVALID_MSG.getCode());
				statusResponse.setJobId(0);

				fileHeader.setText(statusResponse.toJson());
				fileHeader.setStatus(StatusCode.SUCCESS);
				return sendMessage(connection, fileHeader, MessageType.JSON, true, 30000);
			}
		}

		// Pair 1 carries the index and total of this file within a multi-file task; both stay 0
		// when the pair is absent or malformed.
		int index = 0;
		int total = 0;

		NameValuePair countPair = parser.getPair(1);

		if (null != countPair)
		{
			try
			{
				index = Integer.parseInt(countPair.getName().trim());
				total = Integer.parseInt(countPair.getValue().trim());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		// Pair 2 carries the size in bytes. It stays 0 when missing or unparsable, and a negative
		// size is refused later for new transfers.
		long fileSize = 0;

		NameValuePair sizePair = parser.getPair(2);

		if (null != sizePair)
		{
			try
			{
				fileSize = Long.parseLong(sizePair.getName().trim());
			}
			catch (Exception ex) {}
		}

		String remoteDir = "";

		// Pair 3 carries the path relative to the target folder. After native separators are
		// applied, one leading separator is removed, so /docs/a.txt becomes docs/a.txt and a lone
		// separator becomes empty.
		NameValuePair pathPair = parser.getPair(3);

		if (null != pathPair)
		{
			remoteDir = TextUtil.toNativeSeparators(pathPair.getName()).trim();

			if (!remoteDir.isEmpty() && File.separatorChar == remoteDir.charAt(0))
			{
				remoteDir = (1 < remoteDir.length()) ? remoteDir.substring(1) : "";
			}
		}

		// The remaining pairs are option flags. Of overwrite and rename, the last one given wins;
		// mkdirs is accepted with no effect; and a retry id goes to taskId for a lone file or to
		// priorId for a file inside a task.
		for (int i = 4; ; i++)
		{
			NameValuePair pair = parser.getPair(i);

			if (null == pair)
			{
				break;
			}

			String name = pair.getName();

			if (0 == name.compareToIgnoreCase("overwrite"))
			{
				rename = false;
				overwrite = true;
				continue;
			}

			if (0 == name.compareToIgnoreCase("rename"))
			{
				rename = true;
				overwrite = false;
				continue;
			}

			if (0 == name.compareToIgnoreCase("mkdirs"))
			{
				continue;
			}

			if (0 == name.compareToIgnoreCase("compress"))
			{
				compress = true;
				continue;
			}

			// retry:continue: must be tested before retry:, because the shorter prefix also
			// matches it. Continue means the existing partial file is appended to. A bad number
			// resets taskId to 0, even when the number was meant for priorId.
			if (0 == name.indexOf("retry:continue:"))
			{
				retry = true;
				cont = true;

				try
				{
					if (0 >= requestTaskId)
					{
						taskId = Integer.parseInt(name.substring("retry:continue:".length()).trim());
					}
					else
					{
						priorId = Integer.parseInt(name.substring("retry:continue:".length()).trim());
					}
				}
				catch (Exception ex)
				{
					taskId = 0;
				}

				continue;
			}

			if (0 == name.indexOf("retry:"))
			{
				retry = true;
				cont = false;

				try
				{
					if (0 >= requestTaskId)
					{
						taskId = Integer.parseInt(name.substring("retry:".length()).trim());
					}
					else
					{
						priorId = Integer.parseInt(name.substring("retry:".length()).trim());
					}
				}
				catch (Exception ex)
				{
					taskId = 0;
				}

				continue;
			}
		}

		// For a fresh put within a task, raises the stored first stats field to this file's
		// position when it is lower. Index 3 of 10 stores 4, and index 10 of 10 stores the total,
		// 10.
		if (!retry && 0 < requestTaskId
				&& ResultCode.MRET_SUCCESS == InternalStorage.getInstance().getShortStats((short)requestTaskId, stats)
				&& stats.startTime < index + 1)
		{
			InternalStorage.getInstance().updateShortStats((short)requestTaskId, (index >= total)? total : index + 1, stats.endTime, stats.count, stats.errorCount, true, stats.totalSize);
		}

		// Switching to another task drops the folder-name decisions of the previous one and loads
		// any that were saved for the new task.
		if (0 < requestTaskId && currentTaskId != requestTaskId)
		{
			currentTaskId = requestTaskId;
			dirCache.clear();
			readTaskInfo(requestTaskId, dirCache);
		}

		String fullpath;

		// 다운로드 폴더선택한 경우에
		if (!retry && 0 >= requestTaskId)
		{
			// A lone put that is not a retry has no folder yet, so the user is asked for one. The
			// message names the remark, the file's base name and its formatted size.
			String toastMsg = null;

			if (null != this.context)
			{
				Resources r = this.context.getResources();

				if (null != r)
				{
					toastMsg = r.getString(R.string.devrecv_file_receive_msg_f, remark, TextUtil.baseName(remoteDir), MediaUtils.formatFileSize(fileSize));
				}
			}

			ProcessItemThread promptTask = new ProcessItemThread();

			// Repeats the prompt until an existing folder is chosen and uiHost.checkFile accepts
			// it; a missing or rejected folder posts a toast and asks again.
			while (true)
			{
				synchronized(pathLock)
				{
					promptAnswered = false;
				}

				promptPath(peerId, (null != toastMsg)? toastMsg : "select down path...", promptTask);

				// Polls every 3 s, so a cancel is seen even without a notify. promptAnswered is
				// cleared before each prompt, so an earlier answer cannot end this wait.
				while (!owner.cancelCheck.isCancelled3())
				{
					try
					{
						synchronized(pathLock)
						{
							if (promptAnswered)
							{
								break;
							}

							pathLock.wait(3000);
						}
					} catch (Exception ex) {}
				}

				if (owner.cancelCheck.isCancelled3())
				{
					statusResponse.setResult("canceled...");
					// Replies that the transfer was stopped, rather than canceled, while the UI
					// host is active.
					statusResponse.setResCode((null != owner.uiHost && owner.uiHost.isActive())? ResultCode.MRET_ERR_TRANSFER_STOPPED.getCode() : ResultCode.MRET_ERR_CANCELED.getCode());

					fileHeader.setText(statusResponse.toJson());
					fileHeader.setStatus(StatusCode.SUCCESS);

					return sendMessage(connection, fileHeader, MessageType.JSON, true, 30000);
				}

				if (abandoned)
				{
					statusResponse.setResult("abandoned...");
					statusResponse.setResCode(ResultCode.MRET_ERR_TRANSFER_STOPPED.getCode());

					fileHeader.setText(statusResponse.toJson());
					fileHeader.setStatus(StatusCode.SUCCESS);

					return sendMessage(connection, fileHeader, MessageType.JSON, true, 30000);
				}

				if (!confirmed)
				{
					statusResponse.setResult("canceled...");
					statusResponse.setResCode(ResultCode.MRET_ERR_TRANSFER_STOPPED.getCode());

					fileHeader.setText(statusResponse.toJson());
					fileHeader.setStatus(StatusCode.SUCCESS);

					return sendMessage(connection, fileHeader, MessageType.JSON, true, 30000);
				}

				// 선택된 폴더 존재여부 확인
				fullpath = TextUtil.nonNullOrDefault(selectedPath, "", false);

				if (new File(fullpath).exists())
				{
					boolean continueFlag = true;

					if (null != owner.uiHost)
					{
						continueFlag = owner.uiHost.checkFile(fullpath);
					}

					// A cancel of the prompt task noticed after checkFile ends the put as
					// abandoned instead of going on with the chosen folder.
					if (promptTask.isCancelled())
					{
						statusResponse.setResult("abandoned...");
						statusResponse.setResCode(ResultCode.MRET_ERR_TRANSFER_STOPPED.getCode());

						fileHeader.setText(statusResponse.toJson());
						fileHeader.setStatus(StatusCode.SUCCESS);

						return sendMessage(connection, fileHeader, MessageType.JSON, true, 30000);
					}

					if (continueFlag)
					{
						break;
					}

					try
					{
						if (null != owner.getHost())
						{
							owner.getHost().getHandler().post(new DownDirDeniedToast(this));
						}
					}
					catch (Exception ex) {}

					continue;
				}

				try
				{
					if (null != owner.getHost())
					{
						owner.getHost().getHandler().post(new DstMissingToast(this));
					}
				} catch (Exception ex) {}
			}
		}
		else
		{
			fullpath = "";
		}

		// Retries, and the first put of a task on a thread whose pendingDir is still empty, load
		// the stored record. For a task, its command restores the target folder and DIR mode.
		if (retry || 0 < requestTaskId && pendingDir.isEmpty())
		{
			statusResponse.setResCode(InternalStorage.getInstance().loadRecord((short)taskId, waitSendInfo).getCode());

			if (ResultCode.MRET_SUCCESS.getCode() != statusResponse.getResCode())
			{
				statusResponse.setResult("fail to get Task Info...");
				statusResponse.setJobId(taskId);

				fileHeader.setText(statusResponse.toJson());
				fileHeader.setStatus(StatusCode.SUCCESS);

				return sendMessage(connection, fileHeader, MessageType.JSON, true, 30000);
			}

			command.reset();
			command.parseLine(waitSendInfo.getFileName());

			if (0 < requestTaskId && pendingDir.isEmpty())
			{
				pendingDir = command.getTargetPathName();
				isDirMode = (TransferMode.DIR == command.getMode());
			}

			remark = waitSendInfo.getRemark();
		}

		boolean dirMode;

		// A task's folder comes from the begin step, not from a prompt. The UI is told about the
		// task once, when activeTasks reports the id as newly added.
		if (0 < requestTaskId)
		{
			fullpath = pendingDir;
			dirMode = isDirMode;

			// 새로운 Task 에 대해서는 UI 처리를 진행
			if (owner.activeTasks.add(requestTaskId) && null != owner.uiHost)
			{
				owner.uiHost.handleDetailedResult(requestTaskId, true, remark, dirMode? TextUtil.baseName(fullpath) : "", command.isDirOrMultiOrList()? command.getFirstFileName() : command.getPathName(), (int)waitSendInfo.getSentBytes(), command.getTotalFileSize(),
						InternalStorage.getInstance());
			}
		}
		else
		{
			dirMode = false;
		}

		long offset;
		// the previous transfer is already done or pending, only the data is received
		boolean continueTransfer;
		String tempFileName;

		// A retry only resumes a transfer that the same peer started, which is checked against the
		// label stored in the command.
		if (retry)
		{
			if (!peerId.equals(command.getLabel()))
			{
				statusResponse.setResCode(ResultCode.MRET_ERR_MODIFY_OTHERS.getCode());
				statusResponse.setResult("can not retry task initiated by others");
				statusResponse.setJobId(taskId);

				fileHeader.setText(statusResponse.toJson());
				fileHeader.setStatus(StatusCode.SUCCESS);

				return sendMessage(connection, fileHeader, MessageType.JSON, true, 30000);
			}

			// If the stored lone-file run already succeeded or is still pending, the put is
			// answered with success and no file is opened. continueTransfer then sends control
			// straight to the receive loop with offset 0.
			if (0 >= requestTaskId)
			{
				if (ResultCode.MRET_SUCCESS == waitSendInfo.getLastResult() ||
					ResultCode.MRET_PENDING == waitSendInfo.getLastResult())
				{
					statusResponse.setResCode(ResultCode.MRET_SUCCESS.getCode());
					statusResponse.setResult((ResultCode.MRET_SUCCESS == waitSendInfo.getLastResult())? "transfer done" : "transfer continue");
					statusResponse.setJobId(taskId);

					fileHeader.setText(statusResponse.toJson());
					fileHeader.setStatus(StatusCode.SUCCESS);

					if (ResultCode.MRET_SUCCESS != (result = sendMessage(connection, fileHeader, MessageType.JSON, true, 30000)))
					{
						return result;
					}

					continueTransfer = true;
					tempFileName = "";
					offset = 0;
				}
				else
				{
					// Otherwise the target comes from the stored record. With continue, the offset
					// is the length of the partial file: for example, 400 bytes already on disk of
					// a 1000-byte file gives offset 400, and 600 bytes are asked for.
					if (!cont)
					{
						offset = 0;
					}
					else
					{
						File retryFile = new File(waitSendInfo.getDescription().isEmpty()? command.getTargetPathName() : waitSendInfo.getDescription());

						offset = retryFile.exists()? retryFile.length() : 0;
					}

					remoteDir = command.getTargetPathName();

					taskId = waitSendInfo.getFileId();

					// The size the sender gave takes precedence; the stored size is used only when
					// the request sent none or zero.
					if (fileSize <= 0)
					{
						fileSize = waitSendInfo.getFileSize();
					}

					tempFileName = waitSendInfo.getDescription();

					if (!tempFileName.isEmpty())
					{
						File tempFile = new File(tempFileName);

						if (tempFile.exists())
						{
							tempFile.setLastModified(System.currentTimeMillis());
						}
					}

					continueTransfer = false;
				}
			}
			else
			{
				// For a file inside a task, the same decision is made on that file's own record,
				// which is keyed by task id and file id.
				statusResponse.setResCode(InternalStorage.getInstance().loadInfo(requestTaskId, priorId, messageInfo).getCode());

				if (ResultCode.MRET_SUCCESS == messageInfo.getStatus() ||
					ResultCode.MRET_PENDING == messageInfo.getStatus())
				{
					statusResponse.setResCode(ResultCode.MRET_SUCCESS.getCode());
					statusResponse.setResult((ResultCode.MRET_SUCCESS == messageInfo.getStatus())? "transfer done" : "transfer continue");
					statusResponse.setJobId(priorId);

					fileHeader.setText(statusResponse.toJson());
					fileHeader.setStatus(StatusCode.SUCCESS);

					if (ResultCode.MRET_SUCCESS != (result = sendMessage(connection, fileHeader, MessageType.JSON, true, 30000)))
					{
						return result;
					}

					continueTransfer = true;
					tempFileName = "";
					offset = 0;
				}
				else
				{
					if (!cont)
					{
						offset = 0;
					}
					else
					{
						// With no temp path, the partial data is looked for under the file's
						// stored name inside the task folder.
						File retryFile = messageInfo.getTempPath().isEmpty()? new File(fullpath, messageInfo.getName()) : new File(messageInfo.getTempPath());

						offset = retryFile.exists()? retryFile.length() : 0;
					}

					remoteDir = messageInfo.getName();

					priorId = messageInfo.getFileId();

					if (fileSize <= 0)
					{
						fileSize = messageInfo.getFileSize();
					}

					tempFileName = messageInfo.getTempPath();

					if (!tempFileName.isEmpty())
					{
						File tempFile = new File(tempFileName);

						if (tempFile.exists())
						{
							tempFile.setLastModified(System.currentTimeMillis());
						}
					}

					continueTransfer = false;
				}
			}
		}
		else
		{
			// A lone put's relative path is joined to the chosen folder now; a task's path is
			// joined only after the folder renaming below.
			if (0 >= requestTaskId)
			{
				remoteDir = TextUtil.joinPath(fullpath, remoteDir);
			}

			if (fileSize < 0)
			{
				statusResponse.setResult(String.format("Invalid file size(%d)", fileSize));
				statusResponse.setResCode(ResultCode.MRET_ERR_INVALID_PARM.getCode());
				statusResponse.setJobId(0);

				fileHeader.setText(statusResponse.toJson());
				fileHeader.setStatus(StatusCode.SUCCESS);

				return sendMessage(connection, fileHeader, MessageType.JSON, true, 30000);
			}

			// Rejects an empty path, or one that leaves the target folder once canonicalised, such
			// as ../x.
			if (remoteDir.isEmpty() ||
					!isInsideDir(fullpath, (0 >= requestTaskId)? remoteDir : TextUtil.joinPath(fullpath, remoteDir)))
			{
				statusResponse.setResult("Invalid Path");
				statusResponse.setResCode(ResultCode.MRET_ERR_INVALID_PATH.getCode());
				statusResponse.setJobId(0);

				fileHeader.setText(statusResponse.toJson());
				fileHeader.setStatus(StatusCode.SUCCESS);

				return sendMessage(connection, fileHeader, MessageType.JSON, true, 30000);
			}

			offset = 0;
			continueTransfer = false;
			tempFileName = "";
		}

		try
		{
			String targetPath;

			// Skipped when a retry found the transfer already done or still pending.
			if (!continueTransfer)
			{
				// In a multi-file task that is not in DIR mode, each top-level source folder is
				// mapped once to a target name, taken from the task's choice flags, the cache, or
				// a dialog.
				if (0 < requestTaskId && !dirMode)
				{
					synchronized (owner.fileStates)
					{
						ChoiceFlags choiceFlags = owner.getFileState(currentTaskId);

						overwriteSet = choiceFlags.firstChoice;
						renameSet = choiceFlags.secondChoice;
						skipSet = choiceFlags.thirdChoice;
					}

					if (!remoteDir.isEmpty())
					{
						// The folder name is the part before the first separator that follows an
						// optional leading one.
						int separatorOffset = (File.separatorChar == remoteDir.charAt(0))? 1 : 0;
						String srcDirName = TextUtil.substringRange(remoteDir, 0, remoteDir.indexOf(File.separatorChar, separatorOffset));

						if (!srcDirName.isEmpty())
						{
							String targetName = dirCache.get(srcDirName);

							// 기존에 결정된 이름이 존재하지 않은경우에
							if (null == targetName)
							{
								String targetFullPath = fullpath + File.separator + srcDirName;

								// overwrite 가 지정된 경우에는 targetName 을 불변한다.
								if (overwriteSet)
								{
									targetName = srcDirName;
								}
								else if (!new File(targetFullPath).exists())
								{
									targetName = srcDirName;
								}
								else
								{
									int suffix = 0;
									File newDirFile = new File(targetFullPath);

									if (renameSet || skipSet)
									{
										// auto rename의 경우에는 이름의 변경처리를 진행한다.
										if (renameSet)
										{
											// Tries suffix 1, 2 and so on with appendIndexSuffix
											// until no folder with that name exists. A null result
											// gives an empty name, which makes the folder skipped.
											String renamedFullPath = targetFullPath;

											for (; newDirFile.exists(); newDirFile = new File(renamedFullPath))
											{
												suffix++;
												renamedFullPath = TextUtil.appendIndexSuffix(targetFullPath, suffix);

												if (null == renamedFullPath)
												{
													renamedFullPath = "";
													break;
												}
											}

											targetName = TextUtil.baseName(renamedFullPath);
										}
										else
										{
											// Skip leaves the name empty, so every file under this
											// folder is answered as skipped.
											targetName = "";
										}
									}
									// overwrite, auto rename의 경우가 아닌 경우에는 다이얼로그 창을 표기해준다.
									else
									{
										// With no stored choice, posts a FileExistsTask for the
										// existing folder and waits for ready, checking for a
										// cancel every 3 s.
										synchronized(readyLock)
										{
											ready = false;
										}

										postPath(targetFullPath);

										while (!owner.cancelCheck.isCancelled3())
										{
											try
											{
												synchronized (readyLock)
												{
													if (ready)
													{
														break;
													}

													readyLock.wait(3000);
												}
											}
											catch (Exception ex) {}
										}

										if (owner.cancelCheck.isCancelled3())
										{
											statusResponse.setResult("canceled...");
											statusResponse.setResCode((null != owner.uiHost && owner.uiHost.isActive())? ResultCode.MRET_ERR_TRANSFER_STOPPED.getCode() : ResultCode.MRET_ERR_CANCELED.getCode());

											fileHeader.setText(statusResponse.toJson());
											fileHeader.setStatus(StatusCode.SUCCESS);

											return sendMessage(connection, fileHeader, MessageType.JSON, true, 30000);
										}

										if (abandonedPending)
										{
											statusResponse.setResult("abandoned...");
											statusResponse.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());

											fileHeader.setText(statusResponse.toJson());
											fileHeader.setStatus(StatusCode.SUCCESS);

											return sendMessage(connection, fileHeader, MessageType.JSON, true, 30000);
										}

										// The dialog's answer arrives in the same overwriteSet and
										// renameSet fields; when neither is set, the folder is
										// skipped.
										if (overwriteSet)
										{
											targetName = srcDirName;
										}
										else if (renameSet)
										{
											String renamedFullPath = targetFullPath;

											for (; newDirFile.exists(); newDirFile = new File(renamedFullPath))
											{
												suffix++;
												renamedFullPath = TextUtil.appendIndexSuffix(targetFullPath, suffix);

												if (null == renamedFullPath)
												{
													renamedFullPath = "";
													break;
												}
											}

											targetName = TextUtil.baseName(renamedFullPath);
										}
										else
										{
											targetName = "";
										}
									}
								}

								// An empty decision is cached only in memory and not written to
								// the task file, so it lasts only while this thread keeps the
								// cache for the task.
								dirCache.put(srcDirName, targetName);

								if (!targetName.isEmpty())
								{
									// 파일 캐시 기록
									fileWriter.open(getTaskDir(requestTaskId), true);

									try
									{
										writeLine(fileWriter, srcDirName, targetName);
										fileWriter.flush();
									}
									finally
									{
										fileWriter.close();
									}
								}
							}

							if (!targetName.isEmpty())
							{
								// Replaces only the folder part of the path: with target name N,
								// photos/a.jpg becomes N/a.jpg.
								remoteDir = targetName + TextUtil.substringFrom(remoteDir, srcDirName.length());
							}
							else
							{
								statusResponse.setResult("skip file send...");
								statusResponse.setResCode(ResultCode.MRET_ERR_SKIP.getCode());
								statusResponse.setStrValue(srcDirName);
								statusResponse.setJobId(0);

								fileHeader.setText(statusResponse.toJson());
								fileHeader.setStatus(StatusCode.SUCCESS);

								return sendMessage(connection, fileHeader, MessageType.JSON, true, 30000);
							}
						}
					}
				}

				targetPath = (0 >= requestTaskId)? remoteDir : TextUtil.joinPath(fullpath, remoteDir);

				// Checked again because the mapped folder name can change the path; retries are
				// exempt because their path comes from the stored record.
				if (!retry && !isInsideDir(fullpath, targetPath))
				{
					statusResponse.setResult("Invalid Path");
					statusResponse.setResCode(ResultCode.MRET_ERR_INVALID_PATH.getCode());
					statusResponse.setJobId(0);

					fileHeader.setText(statusResponse.toJson());
					fileHeader.setStatus(StatusCode.SUCCESS);

					return sendMessage(connection, fileHeader, MessageType.JSON, true, 30000);
				}

				NetworkType network = NetworkType.WIFI;

				String directory = TextUtil.parentPath(targetPath);

				// Existence is judged on the target before any file rename.
				boolean bFileExist = new File(targetPath).exists();

				File newDir = new File(directory);

				boolean skip;

				// Fresh puts take overwrite, rename and skip from the task's stored ChoiceFlags,
				// replacing any option flags parsed from the request. A retry keeps the parsed
				// flags and never skips.
				if (!retry)
				{
					synchronized (owner.fileStates)
					{
						ChoiceFlags choiceFlags = owner.getFileState(currentTaskId);

						overwrite = choiceFlags.firstChoice;
						rename = choiceFlags.secondChoice;
						skip = choiceFlags.thirdChoice;
					}
				}
				else
				{
					skip = false;
				}

				// An existing file with no choice posts the file-exists task and waits on ackLock;
				// the answer comes back in lastOverwrite, lastRename and lastSkip.
				if (bFileExist && !retry && !overwrite && !rename && !skip)
				{
					synchronized (ackLock)
					{
						ackPending = true;
					}

					postStatus(taskId, priorId, targetPath, true);

					while (!owner.cancelCheck.isCancelled3())
					{
						try
						{
							synchronized (ackLock)
							{
								if (!ackPending)
								{
									break;
								}

								ackLock.wait(3000);
							}
						}
						catch (Exception ex) {}
					}

					if (owner.cancelCheck.isCancelled3())
					{
						statusResponse.setResult("canceled...");
						statusResponse.setResCode((null != owner.uiHost && owner.uiHost.isActive())? ResultCode.MRET_ERR_TRANSFER_STOPPED.getCode() : ResultCode.MRET_ERR_CANCELED.getCode());

						fileHeader.setText(statusResponse.toJson());
						fileHeader.setStatus(StatusCode.SUCCESS);

						return sendMessage(connection, fileHeader, MessageType.JSON, true, 30000);
					}

					if (abandonedSignal)
					{
						statusResponse.setResult("abandoned...");
						statusResponse.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());

						fileHeader.setText(statusResponse.toJson());
						fileHeader.setStatus(StatusCode.SUCCESS);

						return sendMessage(connection, fileHeader, MessageType.JSON, true, 30000);
					}

					overwrite = lastOverwrite;

					rename = lastRename;

					skip = lastSkip;
				}

				boolean saveRecord;

				// When there is still no choice, the reply reports File Exists and nothing is
				// saved. After the reply is sent, receiveFile returns success, so the connection
				// stays open.
				if (bFileExist && !overwrite && !retry && !rename && !skip)
				{
					statusResponse.setResult("File Exists");
					statusResponse.setResCode(ResultCode.MRET_ERR_EXIST_ALREADY.getCode());
					statusResponse.setJobId(0);

					newFile = null;
					saveRecord = false;
				}
				else if (bFileExist && skip)
				{
					// An existing file with skip chosen is answered with MRET_ERR_SKIP, and
					// nothing is opened.
					synchronized(owner.fileStates)
					{
						owner.getFileState(currentTaskId);

						statusResponse.setResult("skip file send...");
						statusResponse.setResCode(ResultCode.MRET_ERR_SKIP.getCode());
						statusResponse.setJobId(0);

						newFile = null;
						saveRecord = false;
					}
				}
				else
				{
					// A new transfer gets a cache file named after the source's base name; a retry
					// keeps the temp name loaded from its record.
					if (!retry)
					{
						File cacheFile = AppPrefs.getInstance().getTempFile(null, TextUtil.baseName(remoteDir));

						tempFileName = (null != cacheFile)? cacheFile.getAbsolutePath() : "";
					}

					String createdTempName;

					// Persisted tree grants exist only from KitKat on; before that,
					// createDirectory receives null.
					Uri[] persistedUris = (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT)? FileUtils.getPersistedUris(context) : null;

					ResultCode ret = ResultCode.MRET_SUCCESS;

					FileUtils.createDirectory(context, persistedUris, newDir, true);

					// Rename picks the first free name using suffix 1, 2 and so on; if
					// appendIndexSuffix returns null, the target becomes empty.
					if (rename && !retry)
					{
						File targetFile = new File(targetPath);

						// rename 로 지정된 경우에는 중복회피를 위해 새로운 이름을 생성하자
						int suffix = 0;
						String newTargetPath = targetPath;

						while (true)
						{
							if (!targetFile.exists())
							{
								targetPath = newTargetPath;
								break;
							}

							suffix++;
							newTargetPath = TextUtil.appendIndexSuffix(targetPath, suffix);

							if (null == newTargetPath)
							{
								targetPath = "";
								break;
							}

							targetFile = new File(newTargetPath);
						}
					}

					StringBuffer pathBuf = new StringBuffer();

					pathBuf.append(tempFileName);

					File targetFile = new File(targetPath);

					// newFile marks a file that this put creates, so that an empty one can be
					// deleted on failure; a file that existed before is left alone by that
					// cleanup.
					if (!targetFile.exists())
					{
						newFile = targetFile;
					}

					// Paths before KitKat or off external storage are opened by the channel
					// itself, and whatever it leaves in pathBuf is recorded as the temp name.
					// External storage goes through the content resolver and records no temp name.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ||
							!FileUtils.isOnExternalStorage(context, targetFile))
					{
						statusResponse.setResCode(connection.openFileForWrite(targetFile, fileSize - offset, pathBuf, retry && cont, compress).getCode());

						createdTempName = pathBuf.toString();
					}
					else
					{
						// files on external storage are written through the content resolver
						try
						{
							if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT)
							{
								DocumentFile documentFile = FileUtils.getDocumentFile(context, null, targetFile, false, true);

								if (null != documentFile)
								{
									fileOutput = context.getContentResolver().openOutputStream(documentFile.getUri());

									statusResponse.setResCode(connection.openStreamForWrite(fileOutput, fileSize - offset, compress).getCode());

									// The stream now belongs to the channel. Clearing the local
									// keeps the outer finally from closing it, while a throw
									// before this line leaves the stream to be closed there.
									fileOutput = null;
								}
								else
								{
									statusResponse.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
								}
							}
							else
							{
								Uri uri = FileUtils.getOrInsertMediaUri(context, targetFile.getAbsolutePath());

								if (null != uri)
								{
									// A continued retry opens the stream in append mode wa;
									// otherwise it opens in w.
									fileOutput = context.getContentResolver().openOutputStream(uri, retry && cont? "wa" : "w");

									statusResponse.setResCode(connection.openStreamForWrite(fileOutput, fileSize - offset, compress).getCode());

									fileOutput = null;
								}
								else
								{
									statusResponse.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
								}
							}
						}
						catch (FileNotFoundException ex)
						{
							statusResponse.setResCode(ResultCode.MRET_ERR_NO_EXIST.getCode());
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
							statusResponse.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
						}

						createdTempName = "";
					}

					if (ResultCode.MRET_SUCCESS.getCode() == statusResponse.getResCode())
					{
						// Large files get a bigger receive buffer: 512 KiB above 50,000,000 bytes
						// and 256 KiB above 10,000,000 bytes; smaller files leave it unchanged.
						if (50000000L < fileSize)
						{
							connection.setReceiveBufferSize(512 * 1024);
						}
						else if (10000000L < fileSize)
						{
							connection.setReceiveBufferSize(256 * 1024);
						}

						// Only new transfers allocate ids. A lone file gets a short slot, and a
						// file in a task gets an index within that task; retries reuse the ids
						// they already have.
						if (!retry)
						{
							if (0 >= requestTaskId)
							{
								taskId = InternalStorage.getInstance().allocateSlot();
							}
							else
							{
								priorId = InternalStorage.getInstance().allocateLongIndex(taskId);
							}
						}

						statusResponse.setResult("Success");
						statusResponse.setJobId((0 >= requestTaskId)? taskId : priorId);
						// Tells the sender how much to send and from where; for example, 1000
						// bytes with offset 400 gives a remaining size of 600.
						statusResponse.setRemainSize(fileSize - offset);
						statusResponse.setOffset(offset);
						statusResponse.setFileName(TextUtil.baseName(targetPath));

						// A lone file is stored as a SINGLE command labelled with peerId, which is
						// what a later retry checks; its status starts as pending.
						if (0 >= requestTaskId)
						{
							waitSendInfo.setFileId((short)taskId);

							command.reset();
							command.setType(CommandType.DEVRECV);
							command.setMode(TransferMode.SINGLE);
							command.setPath(remoteDir);
							command.setTargetPath(targetPath);
							command.setLabel(peerId);

							waitSendInfo.setFileName(command.toString());
							waitSendInfo.setLastResult(ResultCode.MRET_PENDING);
							waitSendInfo.setOffset(offset);
							waitSendInfo.setTimestamp(0L);
							waitSendInfo.setFileSize(fileSize);
							waitSendInfo.setDescription(createdTempName);
							waitSendInfo.setHash("");
							waitSendInfo.setRemark(remark);
							waitSendInfo.setRemark(TextUtil.formatCalendar(null));
							waitSendInfo.setPaused(false);
							waitSendInfo.setHash("");
							waitSendInfo.setUrl("");
							waitSendInfo.setToken("");

							saveRecord = true;
						}
						else
						{
							// The stored name joins the source's folder with the file name, which
							// may have been renamed.
							messageInfo.setFileId(priorId);
							messageInfo.setName(TextUtil.joinPath(TextUtil.parentPath(remoteDir), TextUtil.baseName(targetPath)));
							messageInfo.setStatus(ResultCode.MRET_SUCCESS);
							messageInfo.setFileSize(fileSize);
							messageInfo.setTempPath(createdTempName);
							messageInfo.setReady(false);
							messageInfo.setSourcePath(remoteDir);
							messageInfo.setOffset(offset);
							messageInfo.setTimestamp(0L);

							saveRecord = true;
						}
					}
					else
					{
						// When the open fails, the channel output is closed and an empty file this
						// put just created is removed.
						statusResponse.setResult("Fail to Create File");
						statusResponse.setJobId(0);

						connection.closeOutput(false, null != newFile && 0 >= newFile.length(), 1024);

						if (null != newFile && newFile.exists() && 0 >= newFile.length())
						{
							FileUtils.deletePath(this.context, newFile, true, true, true, true, null);
						}

						saveRecord = false;
					}
				}

				fileHeader.setText(statusResponse.toJson());
				fileHeader.setStatus(StatusCode.SUCCESS);

				// Records are saved only after the reply has gone out, so nothing is recorded for
				// a reply the sender did not receive.
				result = sendMessage(connection, fileHeader, MessageType.JSON, true, 30000);

				if (ResultCode.MRET_SUCCESS == result)
				{
					if (saveRecord)
					{
						if (0 >= requestTaskId)
						{
							InternalStorage.getInstance().saveRecord(waitSendInfo);
						}
						else
						{
							InternalStorage.getInstance().saveInfo((short)taskId, messageInfo, false);
						}
					}

					if (ResultCode.MRET_SUCCESS.getCode() != statusResponse.getResCode())
					{
						result = ResultCode.MRET_SUCCESS;
						return result;
					}
				}
				else
				{
					// When the reply fails after a successful open, the output is closed and the
					// empty new file removed before the connection is dropped.
					if (ResultCode.MRET_SUCCESS.getCode() == statusResponse.getResCode())
					{
						connection.closeOutput(false, null != newFile && 0 >= newFile.length(), 1024);

						if (null != newFile && newFile.exists() && 0 >= newFile.length())
						{
							FileUtils.deletePath(this.context, newFile, true, true, true, true, null);
						}
					}

					return result;
				}
			}
			else
			{
				// Already done or pending: no file is opened here, and the request's path serves
				// as targetPath for UI reports and the media scan.
				newFile = null;
				targetPath = remoteDir;
			}

			// A lone file is reported as a one-item task whose detail is shown once; a file in a
			// task is reported with its index and total.
			if (0 >= requestTaskId)
			{
				if (owner.activeTasks.add(taskId) && null != owner.uiHost)
				{
					owner.uiHost.handleDetailedResult(taskId, false, remark, "", TextUtil.baseName(remoteDir), 1, fileSize,
							InternalStorage.getInstance());
				}

				if (null != owner.uiHost)
				{
					owner.uiHost.handleFileResult(taskId, 0, targetPath, 0, 1, fileSize,
							InternalStorage.getInstance());
				}
			}
			else if (null != owner.uiHost)
			{
				owner.uiHost.handleFileResult(taskId, priorId, targetPath, index, total, fileSize, InternalStorage.getInstance());
			}

			long startTime = NetUtil.currentMillis();

			long readBytes = offset;

			try
			{
				// Each pass checks the cancel flag in InternalStorage, then waits up to 3 s for
				// data, adds what arrived to readBytes and stores that as progress.
				while (true)
				{
					if (isAborted())
					{
						break;
					}

					// A lone file with an id uses its short flag; everything else uses the long
					// flag of the task and file.
					if ((0 < taskId && 0 >= requestTaskId)? InternalStorage.getInstance().isShortFlagSet((short)taskId) : InternalStorage.getInstance().isLongFlagSet(taskId, priorId))
					{
						result = ResultCode.MRET_ERR_CANCELED;
					}
					else
					{
						long count = connection.receive(3000L, resultHolder);

						result = resultHolder.result;

						if (0 < count)
						{
							readBytes += count;

							if (0 < requestTaskId)
							{
								InternalStorage.getInstance().updateLongStats(taskId, priorId, readBytes, 0L, true, 0L);
							}
							else
							{
								InternalStorage.getInstance().updateShortStats((short)taskId, readBytes, 0L, 0, 0, true, 0L);
							}
						}
					}

					// Any result other than success or timeout ends the put, including a cancel
					// from the flag. The output is closed, an empty new file is removed, and the
					// error is stored as the result of the file or task.
					if (ResultCode.MRET_SUCCESS != result)
					{
						if (ResultCode.MRET_ERR_TIMEOUT != result)
						{
							connection.closeOutput(false, null != newFile && 0 >= newFile.length(), 1024);

							if (null != newFile && newFile.exists() && 0 >= newFile.length())
							{
								FileUtils.deletePath(this.context, newFile, true, true, true, true, null);
							}

							if (0 < requestTaskId)
							{
								// For a file in a task, its record is updated when it loads;
								// otherwise only the result and flag are set.
								if (ResultCode.MRET_SUCCESS == InternalStorage.getInstance().loadInfo(taskId, priorId, messageInfo))
								{
									messageInfo.setStatus(result);
									messageInfo.setReady(false);
									InternalStorage.getInstance().saveInfo((short)taskId, messageInfo, false);
								}
								else
								{
									InternalStorage.getInstance().setLongResult(taskId, priorId, result);
									InternalStorage.getInstance().setLongFlag(taskId, priorId, false, false);
								}
							}
							else
							{
								InternalStorage.getInstance().setShortResult((short)taskId, result);
								InternalStorage.getInstance().setShortFlag((short)taskId, false, false);
							}

							return result;
						}

						// A timeout after progress restarts the 150 s stall clock from the last
						// byte received.
						if (offset < readBytes)
						{
							startTime = NetUtil.currentMillis();
							offset = readBytes;
							continue;
						}

						// After 150 s with no new bytes, the put is marked failed with the timeout
						// result and the loop ends.
						long elapsedTime = NetUtil.unsignedDiff(startTime, NetUtil.currentMillis());

						// 150 초 동안 인식도 안되면 terminate 시킨다.
						if (150000L < elapsedTime)
						{
							connection.closeOutput(false, null != newFile && 0 >= newFile.length(), 1024);

							if (null != newFile && newFile.exists() && 0 >= newFile.length())
							{
								FileUtils.deletePath(this.context, newFile, true, true, true, true, null);
							}

							if (0 < requestTaskId)
							{
								if (ResultCode.MRET_SUCCESS == InternalStorage.getInstance().loadInfo(taskId, priorId, messageInfo))
								{
									messageInfo.setStatus(result);
									messageInfo.setReady(false);
									InternalStorage.getInstance().saveInfo((short)taskId, messageInfo, false);
								}
								else
								{
									InternalStorage.getInstance().setLongResult(taskId, priorId, result);
									InternalStorage.getInstance().setLongFlag(taskId, priorId, false, false);
								}
							}
							else
							{
								InternalStorage.getInstance().setShortResult((short)taskId, result);
								InternalStorage.getInstance().setShortFlag((short)taskId, false, false);
							}

							break;
						}

						try
						{
							// Polls every 20 ms during the first 10 s of a stall, then every 50
							// ms.
							Thread.sleep((10000L < elapsedTime)? 50 : 20);
						} catch (Exception ex) {}

						continue;
					}

					// On success, closes the output as completed and stores the final byte count.
					connection.closeOutput(true, false, 1024);

					if (0 < requestTaskId)
					{
						InternalStorage.getInstance().storeLongStats(taskId, priorId, readBytes, 0L, false, true, 0L);
					}
					else
					{
						InternalStorage.getInstance().storeShortStats((short)taskId, readBytes, 0L, 0, 0, false, true, 0L);
						InternalStorage.getInstance().setShortResult((short)taskId, result);
					}

					// video, audio, image 파일에 대해서는 media library 추가하는 부분
					String mimeType = FileUtils.getMimeType(FileUtils.getFileExtension(targetPath));

					if (null != mimeType && (
						mimeType.indexOf("video") >= 0 || mimeType.indexOf("audio") >= 0 || mimeType.indexOf("image") >= 0))
					{
						MediaScanQueue.getInstance().enqueueRawPath(targetPath);
					}

					// report the received size back to the sender
					long timeStamp = NetUtil.currentMillis();

					// readBytes is written as an 8-byte long in the ByteBuffer default big-endian
					// order, then rewound so the whole buffer is sent.
					headerBuffer.clear();
					headerBuffer.putLong(readBytes);
					headerBuffer.rewind();

					int currPos = 0;

					// Resends until all eight bytes are out. A timeout or would-block retries as
					// long as progress was made within the last 90 s; after that, the result is
					// pending.
					while (true)
					{
						if (isAborted())
						{
							result = ResultCode.MRET_ERR_CANCELED;
							break;
						}

						result = connection.sendBytes(headerBuffer, 1000);

						if (ResultCode.MRET_SUCCESS != result &&
								(ResultCode.MRET_ERR_TIMEOUT == result || ResultCode.MRET_ERR_WOULDBLOCK == result))
						{
							if (currPos < headerBuffer.position())
							{
								currPos = headerBuffer.position();
								timeStamp = NetUtil.currentMillis();
								continue;
							}

							if (90000L >= NetUtil.unsignedDiff(timeStamp, NetUtil.currentMillis()))
							{
								continue;
							}

							result = ResultCode.MRET_ERR_PENDING;
						}

						break;
					}

					return result;
				}
			}
			finally
			{
				// Always reports the outcome to the UI. A lone file counts as one item, marked
				// canceled on a cancel and failed on any other non-success result.
				if (0 >= requestTaskId)
				{
					if (null != owner.uiHost)
					{
						owner.uiHost.handleResult(taskId, 0, result, InternalStorage.getInstance());
					}

					if (owner.activeTasks.contains(taskId) && null != owner.uiHost)
					{
						int failCount = 0;
						int cancelCount = 0;

						if (ResultCode.MRET_SUCCESS != result)
						{
							if (ResultCode.MRET_ERR_CANCELED == result)
							{
								cancelCount = 1;
							}
							else
							{
								failCount = 1;
							}
						}

						lastTaskId = taskId;

						owner.uiHost.update(taskId, 1, 1, failCount, cancelCount, InternalStorage.getInstance());
					}
				}
				else if (null != owner.uiHost)
				{
					owner.uiHost.handleResult(taskId, priorId, result, InternalStorage.getInstance());
				}
			}

			return isAborted()? ResultCode.MRET_ERR_CANCELED : result;
		}
		finally
		{
			// Closes the content-resolver stream only when it was never handed to the channel.
			if (null != fileOutput)
			{
				try
				{
					fileOutput.close();
				}
				catch (Exception ex) {ex.printStackTrace();}
			}
		}
	}

	/**
	 * Writes the header and then the payload using 3 s sends. The timeout counts from the last
	 * progress, so a link that is slow but still moving is not cut off. Any send error other than
	 * timeout or would-block returns a communication error.
	 */
	protected ResultCode sendMessage(TransferChannel connection, FileHeader fileHeader, MessageType msgType, boolean strict, int timeout)
	{
		int currPos = 0;

		long timeStamp = 0;

		if (null == connection || null == fileHeader)
		{
			return ResultCode.MRET_ERR_INVALID_PARM;
		}

		// 메시지 타입을 설정
		if (null != msgType)
		{
			// The message type code travels as decimal text in the header's label.
			fileHeader.setLabel(String.valueOf(msgType.getCode()));
		}

		fileHeader.syncHeader(false);

		// 응답을 전송
		ByteBuffer buff = null;

		short step = 0;

		try
		{
			while (step < 3)
			{
				if (null == buff)
				{
					if (0 == step)
					{
						// header
						step++;
						buff = ByteBuffer.wrap(fileHeader.getHeader());
					}
					else if (1 == step)
					{
						// payload (if exists)
						step++;
						buff = ByteBuffer.wrap(fileHeader.getPayload());
					}
					else
					{
						break;
					}

					currPos = buff.position();

					timeStamp = NetUtil.currentMillis();
				}

				if (isAborted())
				{
					return ResultCode.MRET_ERR_CANCELED;
				}

				ResultCode result = connection.sendBytes(buff, 3000);

				if (ResultCode.MRET_SUCCESS == result)
				{
					buff = null;
				}
				else if (ResultCode.MRET_ERR_TIMEOUT != result && ResultCode.MRET_ERR_WOULDBLOCK != result)
				{
					return ResultCode.MRET_ERR_COMMUNICATION;
				}

				if (null != buff)
				{
					if (currPos < buff.position())
					{
						currPos = buff.position();
						timeStamp = NetUtil.currentMillis();
						continue;
					}

					if (timeout < NetUtil.unsignedDiff(timeStamp, NetUtil.currentMillis()))
					{
						return ResultCode.MRET_ERR_TIMEOUT;
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return ResultCode.MRET_SUCCESS;
	}

	// returns on failure, or with pending when data stopped arriving after a part was received
	protected ResultCode exchangeMessage(TransferChannel connection, FileHeader header, ContentType contentType, MessageType msgType, int timeout, int pendingTimeout)
	{
		// Turns true once any bytes of the message have arrived; from then on, pendingTimeout
		// applies instead of timeout, and a stall returns pending rather than timeout.
		boolean pendingOccured = false;

		int currPos = 0;

		long timeStamp = 0;

		ResultCode result = ResultCode.MRET_ERR_FAIL;

		if (null == connection || null == header)
		{
			return ResultCode.MRET_ERR_INVALID_PARM;
		}

		header.clear();

		ByteBuffer buff = null;

		short step = 0;

		while (step < 3)
		{
			try
			{
				if (null == buff)
				{
					if (0 == step)
					{
						// header
						step++;
						buff = ByteBuffer.wrap(header.getHeader());
					}
					else if (1 == step)
					{
						// payload (if exists)
						step++;

						// The payload length is parsed from the received header, and a negative
						// length rejects the message.
						int len = header.parseHeaderLength();

						if (0 > len)
						{
							return ResultCode.MRET_ERR_INVALID_MSG;
						}

						header.setPayload(new byte[len]);

						buff = ByteBuffer.wrap(header.getPayload());
					}
					else
					{
						break;
					}

					currPos = buff.position();

					timeStamp = NetUtil.currentMillis();
				}

				if (isAborted())
				{
					return ResultCode.MRET_ERR_CANCELED;
				}

				result = connection.receiveBytes(buff, 3000);

				if (ResultCode.MRET_SUCCESS == result)
				{
					if (null != buff && currPos < buff.position())
					{
						pendingOccured = true;
					}

					buff = null;
				}
				else if (ResultCode.MRET_ERR_TIMEOUT != result && ResultCode.MRET_ERR_WOULDBLOCK != result)
				{
					return result;
				}

				if (null != buff)
				{
					if (currPos < buff.position())
					{
						pendingOccured = true;
						currPos = buff.position();
						timeStamp = NetUtil.currentMillis();
						continue;
					}

					if ((pendingOccured? pendingTimeout : timeout) < NetUtil.unsignedDiff(timeStamp, NetUtil.currentMillis()))
					{
						return pendingOccured? ResultCode.MRET_ERR_PENDING : ResultCode.MRET_ERR_TIMEOUT;
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				return result;
			}
		}

		try
		{
			// 응답객체를 파싱하도록 처리
			header.syncHeader(true);

			// With neither type given, any message that was fully received is accepted.
			if (null == contentType && null == msgType)
			{
				return ResultCode.MRET_SUCCESS;
			}

			// 응답 타입과 결과값을 비교
			MessageType currType = MessageType.INVALIDMSG;

			try
			{
				// A label that is not a number leaves the type as INVALIDMSG, so an expected-type
				// check fails.
				currType = MessageType.fromCode(Integer.parseInt(header.getLabel()));
			}
			catch (Exception ex) {}

			// A mismatch in either content format or message type is reported as an invalid
			// message.
			return ((null != contentType && contentType != header.getFormat()) ||
					(null != msgType && msgType != currType))? ResultCode.MRET_ERR_INVALID_MSG : ResultCode.MRET_SUCCESS;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return result;
		}
	}

	/**
	 * Compares canonical paths, so .. parts and symbolic links are resolved first. A separator is
	 * appended to the base, so /data/in does not admit /data/inbox/x. A target equal to the base
	 * fails because it must lie below it, and an I/O error counts as outside.
	 */
	private static boolean isInsideDir(String baseDir, String path)
	{
		try
		{
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();

			return target.startsWith(base.endsWith(File.separator)? base : base + File.separator);
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Appends one line of key, tab, value and newline. A null value is written as empty, and a
	 * null file or key returns invalid parameter. readTaskInfo splits each line on the tab.
	 */
	protected ResultCode writeLine(TextFileWriter file, String key, String value)
	{
		ResultCode ret = ResultCode.MRET_ERR_INVALID_PARM;

		if (null != file && null != key)
		{
			if (null == value)
			{
				value = "";
			}

			String newLine = key + "\t" + value + "\n";

			ret = file.write(newLine);
		}

		return ret;
	}

	protected File getTaskDir(int taskId)
	{
		return AppPrefs.getInstance().getChkDirMapForRecvFile(taskId);
	}

	/**
	 * Posts the file-exists task to the UI thread; receiveFile waits on ackLock for its answer.
	 */
	protected void postStatus(int taskId, int fileId, String fullpath, boolean exists)
	{
		owner.getHost().getHandler().post(new PutFileExistsTask(this, taskId, fileId, fullpath, exists));
	}

	/**
	 * Runs a two-step challenge. At step 0 or below, it stores the peer id and returns a random
	 * long as the challenge. A later step must carry a value that cryptTextWithKey, using the
	 * configured key and false, maps back to that challenge; a match returns the device id and
	 * sets authenticated, and anything else gives invalid device. The challenge lives in run()'s
	 * holder, so it lasts across commands on one connection.
	 */
	protected void handleAuth(Context context, ResponseParser parser, BaseResponse response, StringHolder challengeHolder, StringHolder peerHolder)
	{
		if (null != context && null != parser && null != response && null != challengeHolder && null != peerHolder)
		{
			NameValuePair authPair = parser.getPair(0);

			response.setIntValue(0);
			response.setStrValue("");
			response.setResult("");
			response.setJobId(0);

			if (null != authPair && !authPair.getName().isEmpty() && !authPair.getValue().isEmpty())
			{
				try
				{
					int step = Integer.parseInt(authPair.getName());
					String value = authPair.getValue();

					if (step <= 0)
					{
						// random challenge the peer has to answer in the next step
						peerHolder.text = value;
						challengeHolder.text = String.valueOf(new SecureRandom().nextLong());
						response.setStrValue(challengeHolder.text);
						response.setResCode(ResultCode.MRET_SUCCESS.getCode());
					}
					else
					{
						if (challengeHolder.text.equals(TextUtil.cryptTextWithKey(value, AppPrefs.getInstance().getEncryptionKey(), false)))
						{
							authenticated = true;
							response.setStrValue(AppPrefs.getDeviceId(context, ""));
							response.setIntValue(0);
							response.setResCode(ResultCode.MRET_SUCCESS.getCode());

							// After a match, scans the remaining pairs for commtype and returns at
							// the first missing pair, before the invalid-device code below can be
							// set.
							for (int i = 1; ; i++)
							{
								NameValuePair pair = parser.getPair(i);

								if (null == pair)
								{
									return;
								}

								if (0 == pair.getName().compareToIgnoreCase("commtype"))
								{
									try
									{
										commMode = Math.min(Integer.parseInt(pair.getValue()), 0);
									}
									catch (Exception ex)
									{
										ex.printStackTrace();
									}
								}
							}
						}

						response.setResCode(ResultCode.MRET_ERR_INVALID_DEVICE.getCode());
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					response.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
				}
			}
			else
			{
				response.setResCode(ResultCode.MRET_ERR_INVALID_PARM.getCode());
			}
		}
		else if (null != response)
		{
			response.setJobId(0);
			response.setResult("");
			response.setResCode(ResultCode.MRET_ERR_INVALID_PARM.getCode());
		}
	}

	/**
	 * Posts a FileExistsTask for the existing folder; receiveFile then waits on readyLock.
	 */
	protected void postPath(String fullpath)
	{
		StringHolder stringHolder = new StringHolder();

		stringHolder.text = fullpath;

		owner.getHost().getHandler().post(new FileExistsTask(this, stringHolder));
	}

	/**
	 * Posts the save-folder task with the message and the peer id given as dirs; the answer comes
	 * back through pathLock.
	 */
	protected void promptPath(String dirs, String message, ProcessItemThread pendingTask)
	{
		StringHolder stringHolder = new StringHolder();
		StringHolder pathHolder = new StringHolder();

		stringHolder.text = TextUtil.nonNullOrDefault(message, "", false);
		pathHolder.text = TextUtil.nonNullOrDefault(dirs, "", true);

		owner.getHost().getHandler().post(new SaveDialogTask(this, stringHolder, pathHolder, pendingTask));
	}

	/**
	 * Posts the existing-folder task used by handleMultiPutBegin, which then waits on ackLock.
	 */
	protected void postCheck(String fullpath, boolean exists)
	{
		owner.getHost().getHandler().post(new FileExistsDialogTask(this, fullpath, exists));
	}

	/**
	 * Closes a multi-file task. Pair 0 gives the task id, pair 1 the done and total counts, and
	 * pair 2 the failed and canceled counts. The task's result becomes MRET_ERR_DONE when its
	 * stored result code is above zero, and success otherwise; the UI receives the final counts if
	 * it tracks the task.
	 */
	protected void handleMultiPutEnd(ResponseParser parser, BaseResponse response)
	{
		if (null != parser && null != response)
		{
			ResultCode ret = ResultCode.MRET_SUCCESS;

			NameValuePair taskPair = parser.getPair(0);

			response.setIntValue(0);
			response.setStrValue("");
			response.setResult("");
			response.setJobId(0);

			int taskId = 0;

			if (null != taskPair && !taskPair.getName().isEmpty())
			{
				try
				{
					taskId = Integer.parseInt(taskPair.getName());
				}
				catch (Exception ex) {}
			}

			int doneCount = 0;
			int totalCount = 0;

			NameValuePair countPair = parser.getPair(1);

			if (null != countPair)
			{
				try
				{
					doneCount = Integer.parseInt(countPair.getName().trim());
					totalCount = Integer.parseInt(countPair.getValue().trim());
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

			int failCount = 0;
			int cancelCount = 0;

			NameValuePair errorPair = parser.getPair(2);

			if (null != errorPair)
			{
				try
				{
					failCount = Integer.parseInt(errorPair.getName().trim());
					cancelCount = Integer.parseInt(errorPair.getValue().trim());
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

			if (0 == taskId)
			{
				response.setResult("Invalid Job ID");
				response.setResCode(ResultCode.MRET_ERR_INVALID_PARM.getCode());
			}
			else
			{
				waitSendInfo.setFileId((short)taskId);

				if (ResultCode.MRET_SUCCESS != (ret = InternalStorage.getInstance().loadRecord((short)taskId, waitSendInfo)))
				{
					response.setResCode(ret.getCode());
				}
				else
				{
					if (ResultCode.MRET_SUCCESS != (ret = InternalStorage.getInstance().setShortResult((short)taskId, (waitSendInfo.getResultCode() > 0)? ResultCode.MRET_ERR_DONE : ResultCode.MRET_SUCCESS)))
					{
						response.setResCode(ret.getCode());
					}
					else
					{
						response.setResCode(ResultCode.MRET_SUCCESS.getCode());
					}
				}

				if (owner.activeTasks.contains(taskId) && null != owner.uiHost)
				{
					lastTaskId = taskId;
					owner.uiHost.update(taskId, doneCount, totalCount, failCount, cancelCount, InternalStorage.getInstance());
				}
			}
		}
	}

	/**
	 * Starts a multi-file task. It asks for the target folder as a lone put does, adds dirName for
	 * a DIR transfer, resolves a clash with an existing folder, then allocates a task slot and
	 * stores its command. The folder and mode go back through fullPathHolder and modeHolder, which
	 * run() copies into pendingDir and isDirMode on success.
	 */
	protected void handleMultiPutBegin(ResponseParser parser, BaseResponse response, StringHolder fullPathHolder, BooleanHolder modeHolder)
	{
		if (null != parser && null != response)
		{
			String remark = "";
			String dirName = "";
			String label = "";
			int fileCount = 0;
			int totalSize = 0;

			ResultCode ret = ResultCode.MRET_SUCCESS;

			response.setIntValue(0);
			response.setStrValue("");
			response.setResult("");
			response.setJobId(0);

			// Pair 0 gives the remark, pair 1 the folder name and a label, and pair 2 the file
			// count and total size.
			NameValuePair remarkPair = parser.getPair(0);

			if (null != remarkPair)
			{
				remark = remarkPair.getName();
			}

			NameValuePair dirPair = parser.getPair(1);

			if (null != dirPair)
			{
				dirName = dirPair.getName();
				label = dirPair.getValue();
			}

			NameValuePair countPair = parser.getPair(2);

			if (null != countPair)
			{
				try
				{
					fileCount = Integer.parseInt(countPair.getName());
				}
				catch (Exception ex) {}

				try
				{
					totalSize = Integer.parseInt(countPair.getValue());
				}
				catch (Exception ex) {}
			}

			String toastMsg = null;

			if (null != context)
			{
				Resources r = context.getResources();

				if (null != r)
				{
					// Fewer than two files use the single-file text; otherwise the text receives
					// fileCount - 1 as its count.
					if (fileCount < 2)
					{
						toastMsg = r.getString(R.string.devrecv_file_receive_msg_f, remark, label,
								MediaUtils.formatFileSize(totalSize));
					}
					else
					{
						toastMsg = r.getString(R.string.devrecv_multi_receive_msg_f, remark, label,
								fileCount - 1, MediaUtils.formatFileSize(totalSize));
					}
				}
			}

			ProcessItemThread promptTask = new ProcessItemThread();

			while (true)
			{
				synchronized(pathLock)
				{
					promptAnswered = false;
				}

				promptPath(peerId, (null != toastMsg)? toastMsg : "select down path...", promptTask);

				while (!owner.cancelCheck.isCancelled3())
				{
					try
					{
						synchronized(pathLock)
						{
							if (promptAnswered)
							{
								break;
							}

							pathLock.wait(3000);
						}
					} catch (Exception ex) {}
				}

				if (owner.cancelCheck.isCancelled3())
				{
					response.setResult("canceled...");
					response.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
					return;
				}

				if (abandoned)
				{
					response.setResult("abandoned...");
					response.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
					return;
				}

				if (!confirmed)
				{
					response.setResult("canceled...");
					response.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
					return;
				}

				String fullpath = TextUtil.nonNullOrDefault(selectedPath, "", false);

				if (new File(fullpath).exists())
				{
					boolean continueFlag = true;

					if (null != owner.uiHost)
					{
						continueFlag = owner.uiHost.checkFile(fullpath);
					}

					if (promptTask.isCancelled())
					{
						response.setResult("abandoned...");
						response.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
						return;
					}

					if (continueFlag)
					{
						if (!dirName.isEmpty())
						{
							String baseDir = fullpath;
							fullpath = TextUtil.joinPath(fullpath, dirName);

							// The joined folder must still lie inside the chosen one, so a dirName
							// such as ../x is refused.
							if (!isInsideDir(baseDir, fullpath))
							{
								response.setResult("Invalid Path");
								response.setResCode(ResultCode.MRET_ERR_INVALID_PATH.getCode());
								return;
							}

							boolean exists = new File(fullpath).exists();

							if (null != modeHolder)
							{
								// modeHolder marks DIR mode whenever a folder name was sent, even
								// when the folder does not exist yet.
								modeHolder.flag = true;
							}

							if (exists)
							{
								synchronized (ackLock)
								{
									ackPending = true;
								}

								postCheck(fullpath, true);

								while (!owner.cancelCheck.isCancelled3())
								{
									try
									{
										synchronized (ackLock)
										{
											if (!ackPending)
											{
												break;
											}

											ackLock.wait(3000);
										}
									}
									catch (Exception ex) {}
								}

								if (owner.cancelCheck.isCancelled3())
								{
									response.setResult("canceled...");
									response.setResCode((null != owner.uiHost && owner.uiHost.isActive())? ResultCode.MRET_ERR_TRANSFER_STOPPED.getCode() : ResultCode.MRET_ERR_CANCELED.getCode());
									return;
								}

								if (multiAbandoned)
								{
									response.setResult("abandoned...");
									response.setResCode(ResultCode.MRET_ERR_TRANSFER_STOPPED.getCode());
									return;
								}

								boolean overwrite = multiOverwrite;
								boolean rename = multiRename;
								boolean skip = multiSkip;

								// Overwrite keeps the name and writes into the existing folder,
								// rename takes the first free suffixed name, and neither answers
								// skip with transfer stopped.
								if (!overwrite)
								{
									if (!rename)
									{
										response.setResult("skip...");
										response.setResCode(ResultCode.MRET_ERR_TRANSFER_STOPPED.getCode());
										return;
									}

									int suffix = 0;
									File newDir = new File(fullpath);
									String renamedPath = fullpath;

									for (; newDir.exists(); newDir = new File(renamedPath))
									{
										suffix++;
										renamedPath = TextUtil.appendIndexSuffix(fullpath, suffix);

										if (null == renamedPath)
										{
											renamedPath = "";
											break;
										}
									}

									fullpath = renamedPath;
								}
							}
						}
						else if (null != modeHolder)
						{
							modeHolder.flag = false;
						}

						if (null != fullPathHolder)
						{
							fullPathHolder.text = fullpath;
						}

						// A slot of 0 means allocation failed.
						short newTaskId = InternalStorage.getInstance().allocateSlot();

						if (0 == newTaskId)
						{
							response.setResult("faile to alloc task id");
							response.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
							return;
						}

						command.reset();
						command.setLabel(peerId);
						command.setTargetPath(fullpath);
						command.setType(CommandType.DEVRECV);
						command.setTotalFileSize(totalSize);

						// Without a folder name, the task is MULTI and stores the label as its
						// path; with one, it is DIR and stores the folder name.
						if (dirName.isEmpty())
						{
							command.setMode(TransferMode.MULTI);
							command.setPath(label);
						}
						else
						{
							command.setMode(TransferMode.DIR);
							command.setPath(dirName);
						}

						waitSendInfo.setFileId(newTaskId);
						// For a task, the record's size field holds the file count, not bytes.
						waitSendInfo.setFileSize((long)fileCount);
						waitSendInfo.setOffset(0L);
						waitSendInfo.setTimestamp(0L);
						waitSendInfo.setLastResult(ResultCode.MRET_PENDING);
						waitSendInfo.setRemark(remark);
						waitSendInfo.setFileName(command.toString());
						waitSendInfo.setRemark(TextUtil.formatCalendar(null));
						waitSendInfo.setPaused(false);
						waitSendInfo.setHash("");
						waitSendInfo.setUrl("");
						waitSendInfo.setToken("");

						ResultCode saveRet = InternalStorage.getInstance().saveRecord(waitSendInfo);

						if (ResultCode.MRET_SUCCESS != saveRet)
						{
							response.setJobId(0);
							response.setResCode(saveRet.getCode());
							return;
						}

						response.setJobId(newTaskId);
						response.setResCode(ResultCode.MRET_SUCCESS.getCode());
						return;
					}

					try
					{
						if (null != owner.getHost())
						{
							owner.getHost().getHandler().post(new DownDirDeniedToastAlt(this));
						}
					}
					catch (Exception ex) {}

					continue;
				}

				try
				{
					if (null != owner.getHost())
					{
						owner.getHost().getHandler().post(new DstMissingToastAlt(this));
					}
				} catch (Exception ex) {}
			}
		}
	}

	/**
	 * Cancels the job named by pair 0, whose name is the task id and value the job id. A task id
	 * of 0 or below means a lone file whose record is the job id; otherwise, the job is a file
	 * inside that task. A job that is not pending is reported as already done; otherwise, its
	 * cancel flag is set, and the call polls every 700 ms for up to 7 s until the job leaves
	 * pending.
	 */
	protected void handleCancelJob(ResponseParser parser, BaseResponse response)
	{
		if (null != parser && null != response)
		{
			ResultCode ret = ResultCode.MRET_SUCCESS;

			NameValuePair jobPair = parser.getPair(0);

			response.setIntValue(0);
			response.setStrValue("");
			response.setResult("");
			response.setJobId(0);

			int taskId;
			int jobId;

			// Both parts must be present. A parse failure zeroes the task id and leaves the job id
			// at 0, which is then rejected as invalid.
			if (null != jobPair && !jobPair.getName().isEmpty() && !jobPair.getValue().isEmpty())
			{
				jobId = 0;

				try
				{
					taskId = Integer.parseInt(jobPair.getName());
					jobId = Integer.parseInt(jobPair.getValue());
				}
				catch (Exception ex)
				{
					taskId = 0;
				}
			}
			else
			{
				jobId = 0;
				taskId = 0;
			}

			if (0 == jobId)
			{
				response.setResult("Invalid Job ID");
				response.setResCode(ResultCode.MRET_ERR_INVALID_PARM.getCode());
			}
			else if (0 >= taskId)
			{
				waitSendInfo.setFileId((short)jobId);

				ResultCode loadRet = InternalStorage.getInstance().loadRecord((short)jobId, waitSendInfo);

				if (ResultCode.MRET_SUCCESS != loadRet)
				{
					response.setResult(String.format("Fail to cancel job %d %d", taskId, jobId));
					response.setResCode(loadRet.getCode());
				}
				else if (ResultCode.MRET_PENDING != waitSendInfo.getLastResult())
				{
					response.setResult(String.format("job is already done %d %d", taskId, waitSendInfo.getFileId()));
					response.setResCode(ResultCode.MRET_ERR_DONE_ALREADY.getCode());
				}
				else
				{
					waitSendInfo.setPaused(true);

					ResultCode cancelRet = InternalStorage.getInstance().setShortFlag((short)jobId, true, true);

					if (ResultCode.MRET_SUCCESS != cancelRet)
					{
						response.setResult(String.format("Fail to cancel job %d %d", taskId, waitSendInfo.getFileId()));
					}
					else
					{
						jobId = waitSendInfo.getFileId();
					}

					response.setResCode(cancelRet.getCode());
				}
			}
			else
			{
				messageInfo.setFileId(jobId);

				ResultCode loadRet = InternalStorage.getInstance().loadInfo(taskId, jobId, messageInfo);

				if (ResultCode.MRET_SUCCESS != loadRet)
				{
					response.setResult(String.format("Fail to cancel job %d %d", taskId, jobId));
					response.setResCode(loadRet.getCode());
				}
				else if (ResultCode.MRET_PENDING != messageInfo.getStatus())
				{
					response.setResult(String.format("job is already done %d %d", taskId, jobId));
					response.setResCode(ResultCode.MRET_ERR_DONE_ALREADY.getCode());
				}
				else
				{
					ResultCode cancelRet = InternalStorage.getInstance().setLongFlag(taskId, jobId, true, true);

					if (ResultCode.MRET_SUCCESS != cancelRet)
					{
						response.setResult(String.format("Fail to cancel job %d %d", taskId, jobId));
					}

					response.setResCode(cancelRet.getCode());
				}
			}

			if (ResultCode.MRET_SUCCESS.getCode() == response.getResCode())
			{
				// wait until the job left the pending state
				long startTime = NetUtil.currentMillis();

				do
				{
					ResultCode state;

					if (0 >= taskId)
					{
						state = InternalStorage.getInstance().loadRecord((short)jobId, waitSendInfo);

						if (ResultCode.MRET_SUCCESS == state && ResultCode.MRET_PENDING == waitSendInfo.getLastResult())
						{
							state = ResultCode.MRET_PENDING;
						}
					}
					else
					{
						state = InternalStorage.getInstance().loadInfo(taskId, jobId, messageInfo);

						if (ResultCode.MRET_SUCCESS == state && ResultCode.MRET_PENDING == messageInfo.getStatus())
						{
							state = ResultCode.MRET_PENDING;
						}
					}

					// Success here means the record loaded and is no longer pending.
					if (ResultCode.MRET_SUCCESS == state)
					{
						response.setResCode(state.getCode());
						response.setJobId(jobId);
						response.setResult("success");
						return;
					}

					// After 7 s, a job still pending gives a timeout, while a load failure gives
					// that failure's code.
					if (7000L <= NetUtil.unsignedDiff(startTime, NetUtil.currentMillis()))
					{
						if (ResultCode.MRET_PENDING == state)
						{
							state = ResultCode.MRET_ERR_TIMEOUT;
							response.setResult("time out");
						}
						else
						{
							response.setResult("failed");
						}

						response.setResCode(state.getCode());
						response.setJobId(jobId);
						return;
					}

					waitFor(700);
				} while (!isAborted());

				response.setResCode(ResultCode.MRET_ERR_PENDING.getCode());
				response.setJobId(jobId);
			}
		}
	}

	/**
	 * Command loop for one connection. A failed reply, failed authentication, an unauthenticated
	 * command other than CHKALIVE, a failed put or an unreadable command resets the connection and
	 * ends the loop. An exception inside one iteration is printed, and the loop continues.
	 */
	@Override
	public void run()
	{
		StringHolder challengeHolder = new StringHolder();
		StringHolder peerHolder = new StringHolder();
		StringHolder targetDirHolder = new StringHolder();
		BooleanHolder modeHolder = new BooleanHolder();

		if (null != connection)
		{
			try
			{
				while (true)
				{
					try
					{
						if (isAborted())
						{
							break;
						}

						lastCommandTime = NetUtil.currentMillis();

						// Waits up to 30 s, with the same limit after partial data, for a text
						// COMMAND message.
						ResultCode result = exchangeMessage(connection, fileHeader, ContentType.TEXT, MessageType.COMMAND, 30000, 30000);

						if (ResultCode.MRET_SUCCESS == result && parser.parse(fileHeader.getText()))
						{
							Command command = parser.getCommand();

							if (Command.DEVAUTH == command)
							{
								handleAuth(context, parser, valueResponse, challengeHolder, peerHolder);

								fileHeader.setText(valueResponse.toJson());
								fileHeader.setStatus(StatusCode.SUCCESS);

								if (ResultCode.MRET_SUCCESS != sendMessage(connection, fileHeader, MessageType.JSON, true, 20000))
								{
									connection.reset();
									connection = null;
									break;
								}

								if (ResultCode.MRET_SUCCESS.getCode() != valueResponse.getResCode())
								{
									// A failed authentication waits 5 s before closing the link.
									waitFor(5000);
									connection.reset();
									connection = null;
									break;
								}

								// peerId comes from the first auth step; it labels every record
								// this thread creates and is checked on retries.
								peerId = TextUtil.nonNullOrDefault(peerHolder.text, "", true);
								continue;
							}

							// Until authentication succeeds, only CHKALIVE is answered normally.
							if (!authenticated && Command.CHKALIVE != command)
							{
								valueResponse.setResult("not authenticated");
								valueResponse.setJobId(0);
								valueResponse.setResCode(ResultCode.MRET_ERR_INVALID_DEVICE.getCode());

								fileHeader.setText(valueResponse.toJson());
								fileHeader.setStatus(StatusCode.SUCCESS);

								sendMessage(connection, fileHeader, MessageType.JSON, false, 20000);
								connection.reset();
								connection = null;
								break;
							}

							if (Command.DEVCANCELJOB == command)
							{
								handleCancelJob(parser, valueResponse);

								fileHeader.setText(valueResponse.toJson());
								fileHeader.setStatus(StatusCode.SUCCESS);

								if (ResultCode.MRET_SUCCESS != sendMessage(connection, fileHeader, MessageType.JSON, true, 20000))
								{
									connection.reset();
									connection = null;
									break;
								}

								continue;
							}

							if (Command.DEVMULTIPUTEGIN == command)
							{
								handleMultiPutBegin(parser, valueResponse, targetDirHolder, modeHolder);

								fileHeader.setText(valueResponse.toJson());
								fileHeader.setStatus(StatusCode.SUCCESS);

								// Only a successful begin step changes the target folder and mode
								// used by the puts that follow.
								if (ResultCode.MRET_SUCCESS.getCode() == valueResponse.getResCode())
								{
									pendingDir = TextUtil.nonNullOrDefault(targetDirHolder.text, "", true);
									isDirMode = modeHolder.flag;
								}

								if (ResultCode.MRET_SUCCESS != sendMessage(connection, fileHeader, MessageType.JSON, true, 20000))
								{
									connection.reset();
									connection = null;
									break;
								}

								continue;
							}

							if (Command.DEVPUT == command)
							{
								// receiveFile sends its own replies, so only its result is checked
								// here.
								if (ResultCode.MRET_SUCCESS != receiveFile(context, connection, parser))
								{
									connection.reset();
									connection = null;
									break;
								}

								continue;
							}

							if (Command.DEVMULTIPUTEND == command)
							{
								handleMultiPutEnd(parser, valueResponse);

								fileHeader.setText(valueResponse.toJson());
								fileHeader.setStatus(StatusCode.SUCCESS);

								if (ResultCode.MRET_SUCCESS != sendMessage(connection, fileHeader, MessageType.JSON, true, 20000))
								{
									connection.reset();
									connection = null;
									break;
								}

								continue;
							}

							if (Command.CHKALIVE == command)
							{
								parser.getPair(0);

								valueResponse.setJobId(0);
								valueResponse.setResCode(ResultCode.MRET_SUCCESS.getCode());

								fileHeader.setText(valueResponse.toJson());
								fileHeader.setStatus(StatusCode.SUCCESS);

								if (ResultCode.MRET_SUCCESS != sendMessage(connection, fileHeader, MessageType.JSON, true, 20000))
								{
									connection.reset();
									connection = null;
									break;
								}

								continue;
							}

							valueResponse.setResult("Unsupported Command");
							valueResponse.setJobId(0);
							valueResponse.setResCode(ResultCode.MRET_ERR_NOT_SUPPORT.getCode());

							fileHeader.setText(valueResponse.toJson());
							fileHeader.setStatus(StatusCode.SUCCESS);

							if (ResultCode.MRET_SUCCESS != sendMessage(connection, fileHeader, MessageType.JSON, false, 20000))
							{
								connection.reset();
								connection = null;
								break;
							}

							continue;
						}

						// A failed read or parse ends the connection after a 1 s pause.
						try
						{
							Thread.sleep(1000);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}

						connection.reset();
						connection = null;
						break;
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			finally
			{
				// Resets a connection that is still open and stores the current task's stats as
				// final. When no task or a different task got the last totals update, it then
				// sends the UI an update with -1 counts.
				if (null != connection)
				{
					connection.reset();
					connection = null;
				}

				if (0 < currentTaskId && ResultCode.MRET_SUCCESS == InternalStorage.getInstance().getShortStats((short)currentTaskId, stats))
				{
					InternalStorage.getInstance().storeShortStats((short)currentTaskId, stats.startTime, stats.endTime, stats.count, stats.errorCount, false, true, stats.totalSize);
				}

				if ((0 == lastTaskId || lastTaskId != currentTaskId) && null != owner.uiHost)
				{
					owner.uiHost.update(currentTaskId, -1, -1, -1, -1, InternalStorage.getInstance());
				}
			}
		}
	}
}
