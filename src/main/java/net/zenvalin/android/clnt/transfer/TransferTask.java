package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.android.client.common.TransferMode;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.WaitSendInfo;

/**
 * Transfers one item, or a list of items into one folder, between this device and a remote
 * device, or between two remote devices: GET downloads, PUT uploads, CP and MV copy or move.
 * Each item is a job record of the {@link DownloadManager}; a job restarted from the history
 * screens is rebuilt from that record, and a file of a multi-item job from its sub entry.
 * <p>An existing target, a remote device on a mobile network and a failure are put to the user
 * through the runnables this task posts to its host; the worker thread waits on {@link #monitor}
 * until the user answers.
 */
public class TransferTask extends RecordedTransfer
{
	/** Display name of the source device; empty for this device. */
	String sourceAddress = "";
	String sourceFilePath = "";

	/** Display name of the destination device; empty for this device. */
	String destAddress = "";
	String destFilePath = "";
	/** Folder the done notice names. */
	String destDirectory = "";

	/** Source paths of a list transfer into destDirectory; null for a single item. */
	List pathList = null;

	/** Entry of a multi-item job this task retries; 0 for a job of its own. */
	int subTaskId = 0;

	/** The worker waits on this lock while pendingWait is set, until a dialog answers. */
	final Object monitor = new Object();
	boolean pendingWait = false;

	/** Answer for the current item: overwrite, take another name, cancel. */
	boolean retryFlag = false;
	boolean skipFlag = false;
	boolean lastSkipFlag = false;
	/** The same answers, given once for all following items. */
	boolean nextRetryFlag = false;
	boolean nextSkipFlag = false;
	boolean pendingFlag = false;

	/** False while the mobile-network question is open; pausedFlag holds its answer. */
	boolean resumable = true;
	boolean pausedFlag = false;

	int retryCount = 0;
	/** The job record is reused instead of made again. */
	boolean keepSource = false;
	/** The transfer goes on from the stored offset. */
	boolean keepDest = false;
	/** The job id is in the pending set of the DownloadManager and leaves it when the run ends. */
	boolean serverCached = false;

	/** Names of the items of a list transfer that arrived. */
	StringBuilder resultLog = new StringBuilder();

	ProgressListener progressListener = new ProgressListener(this);
	DialogInterface.OnDismissListener dismissListener = new DismissListener(this);
	CancelCallback cancelCallback = new TransferCallbackImpl(this);

	/**
	 * One item from the source device and path to the destination device and path.
	 */
	public TransferTask(TransferHost host, String srcDevice, String srcKey, String srcPath, String srcUser,
			String dstDevice, String dstKey, String dstPath, String dstUser, CommandType type)
	{
		super(host);
		setEnds(srcDevice, srcKey, srcUser, dstDevice, dstKey, dstUser, type);
		this.sourceFilePath = TextUtil.nonNullOrDefault(srcPath, "", true);
		this.destFilePath = TextUtil.nonNullOrDefault(dstPath, "", true);
		this.destDirectory = folderOf(this.destFilePath);
	}

	/**
	 * Each path of the list from the source device into the destination folder dstDir; every item
	 * becomes a job of its own.
	 */
	public TransferTask(TransferHost host, String srcDevice, String srcKey, List paths, String srcUser,
			String dstDevice, String dstKey, String dstDir, String dstUser, CommandType type)
	{
		super(host);
		setEnds(srcDevice, srcKey, srcUser, dstDevice, dstKey, dstUser, type);
		this.pathList = (paths == null) ? new ArrayList() : new ArrayList(paths);
		this.destDirectory = TextUtil.nonNullOrDefault(dstDir, "", true);
	}

	/**
	 * The stored job id; retry reuses the record, resume goes on from its offset.
	 */
	public TransferTask(TransferHost host, short id, boolean retry, boolean resume)
	{
		super(host);
		this.keepSource = retry;
		this.keepDest = resume;
		loadJob(id, 0);
	}

	/**
	 * Entry subId of the stored multi-item job id.
	 */
	public TransferTask(TransferHost host, short id, int subId, boolean retry, boolean resume)
	{
		super(host);
		this.keepSource = retry;
		this.keepDest = resume;
		loadJob(id, subId);
	}

	private void setEnds(String srcDevice, String srcKey, String srcUser, String dstDevice, String dstKey,
			String dstUser, CommandType type)
	{
		this.sourceAddress = TextUtil.nonNullOrDefault(srcDevice, "", true);
		this.srcKey = TextUtil.nonNullOrDefault(srcKey, "", true);
		this.srcUser = TextUtil.nonNullOrDefault(srcUser, "", true);
		this.destAddress = TextUtil.nonNullOrDefault(dstDevice, "", true);
		this.dstKey = TextUtil.nonNullOrDefault(dstKey, "", true);
		this.dstUser = TextUtil.nonNullOrDefault(dstUser, "", true);
		this.commandType = (type == null) ? CommandType.GET : type;
	}

	/**
	 * Reads the ends of the job from its record, and the item from the entry when subId is set.
	 * A record that does not load leaves the paths empty, and the run then fails as an invalid
	 * path.
	 */
	private void loadJob(short id, int subId)
	{
		DownloadManager store = DownloadManager.getInstance();
		WaitSendInfo record = store.newRecord();
		TransferCommand cmd = readJob(id, record);
		if (cmd == null)
		{
			return;
		}
		setEnds(record.getFilePath(), srcKey, srcUser, record.getUrl(), dstKey, dstUser, commandType);
		if (subId > 0)
		{
			MessageInfo info = store.newInfo();
			if (ResultCode.MRET_SUCCESS == store.loadInfo(id, subId, info))
			{
				this.subTaskId = subId;
				this.sourceFilePath = info.getPath();
				this.destFilePath = TextUtil.joinPath(cmd.getTargetPathName(), info.getName());
			}
		}
		else
		{
			this.sourceFilePath = cmd.getPathName();
			this.destFilePath = cmd.getTargetPathName();
		}
		this.destDirectory = TextUtil.parentPath(this.destFilePath);
	}

	/**
	 * Runs the whole task on the calling thread, which must not be the UI thread.
	 */
	public void run()
	{
		TransferWorker sessions = new TransferWorker(TransferQueue.getInstance());
		if (tryTransfer())
		{
			runTask(sessions);
		}
	}

	/**
	 * Queues the task again, as after a retry; the answers of the last run are dropped.
	 */
	void restart()
	{
		retryFlag = false;
		skipFlag = false;
		lastSkipFlag = false;
		resumable = true;
		requestUpload();
	}

	/**
	 * Makes the job record of a single item once; a list makes one record per item when it runs.
	 */
	@Override
	protected boolean tryTransfer()
	{
		if (pathList != null)
		{
			return !pathList.isEmpty();
		}
		if (sourceFilePath.isEmpty() || (destFilePath.isEmpty() && CommandType.GET == commandType))
		{
			postError(ResultCode.MRET_ERR_INVALID_PATH, sourceFilePath, destFilePath);
			return false;
		}
		if (taskId <= 0)
		{
			return registerJob();
		}
		return true;
	}

	private boolean registerJob()
	{
		TransferCommand cmd = newCommand(TransferMode.SINGLE, sourceFilePath, destFilePath, mediaId);
		return registerJob(cmd, sourceAddress, destAddress, (0L != mediaId) ? new RemoteDirUpdateRunnable(this) : null);
	}

	@Override
	protected void runTask(SessionProvider host2)
	{
		if (pathList == null)
		{
			ResultCode result = runItem(host2);
			finishItem(result, true);
			return;
		}

		resultLog.setLength(0);
		int done = 0;
		for (Object o : new ArrayList(pathList))
		{
			String path = TextUtil.nonNullOrDefault((String) o, "", true);
			if (path.isEmpty())
			{
				continue;
			}
			sourceFilePath = path;
			destFilePath = TextUtil.joinPath(destDirectory, TextUtil.baseName(path));
			taskId = 0;
			subTaskId = 0;
			if (!registerJob())
			{
				postError(ResultCode.MRET_ERR_FAIL, sourceFilePath, destFilePath);
				break;
			}
			ResultCode result = runItem(host2);
			finishItem(result, false);
			if (ResultCode.MRET_SUCCESS == result)
			{
				if (0 < done++)
				{
					resultLog.append(", ");
				}
				resultLog.append(TextUtil.baseName(path));
			}
			else if (ResultCode.MRET_ERR_CANCELED == result || ResultCode.MRET_ERR_TRANSFER_STOPPED == result)
			{
				break;
			}
		}
		if (0 < done)
		{
			post(new LogFlushTask(this));
		}
	}

	/**
	 * Transfers the current item, asking the user again whenever the target exists or the remote
	 * device is on a mobile network, and retrying once over the relay after a broken connection.
	 */
	private ResultCode runItem(SessionProvider host2)
	{
		final int heldId = taskId;
		if (heldId > 0)
		{
			// Keeps the record out of the start-up scan, which marks pending records interrupted.
			DownloadManager.getInstance().addPendingId(heldId);
		}
		try
		{
			if (mobileBlocked())
			{
				post(new MobileNetworkPromptRunnable(this));
				return ResultCode.MRET_ERR_CONNECT_ON_MOBILENETWORK;
			}
			return copyItem(host2, newCopier(), sourceFilePath, destFilePath, subTaskId, nextRetryFlag, nextSkipFlag, keepDest, null);
		}
		finally
		{
			if (heldId > 0)
			{
				DownloadManager.getInstance().removePendingId(heldId);
			}
		}
	}

	@Override
	boolean stopRequested()
	{
		return pendingFlag;
	}

	@Override
	ResultCode askExisting(String target, boolean[] answer)
	{
		if (!askUser(new FileExistRunnable(this, false, true)) || lastSkipFlag || !(retryFlag || skipFlag))
		{
			return ResultCode.MRET_ERR_CANCELED;
		}
		answer[0] = retryFlag;
		answer[1] = skipFlag;
		return null;
	}

	@Override
	ResultCode askMobile(ResultCode rc)
	{
		resumable = false;
		pausedFlag = false;
		return (askUser(new MobileNetworkRunnable(this, true)) && pausedFlag) ? null : rc;
	}

	@Override
	CancelCallback cancelCheck()
	{
		return cancelCallback;
	}

	@Override
	boolean isAsking()
	{
		return pendingWait;
	}

	@Override
	void setAsking(boolean asking)
	{
		pendingWait = asking;
	}

	/**
	 * Posts a question and waits on the monitor until a dialog listener answers it. Without a host
	 * nothing can be asked, and false is returned.
	 */
	private boolean askUser(Runnable question)
	{
		if (getHost() != null && getHost().getContext() == null)
		{
			// Without a screen the question only records its result; nobody answers it.
			post(question);
			return false;
		}
		return waitFor(monitor, question);
	}

	/**
	 * Stores the result of the item and shows it; the done notice of a single item is its own,
	 * that of a list comes once at the end.
	 */
	private void finishItem(ResultCode result, boolean single)
	{
		DownloadManager store = DownloadManager.getInstance();
		if (ResultCode.MRET_ERR_CONNECT_ON_MOBILENETWORK == result)
		{
			// The prompt queues the task again or cancels it; the record stays pending until then.
			return;
		}
		if (taskId > 0)
		{
			if (subTaskId > 0)
			{
				store.setLongResult(taskId, subTaskId, result);
			}
			else
			{
				WaitSendInfo record = store.newRecord();
				if (ResultCode.MRET_SUCCESS == store.loadRecord((short) taskId, record))
				{
					record.setLastResult(result);
					record.setPaused(false);
					store.saveRecord(record);
				}
			}
			if (serverCached)
			{
				store.removePendingId(taskId);
				serverCached = false;
			}
		}
		TransferHost host = getHost();
		if (host == null)
		{
			return;
		}
		if (ResultCode.MRET_SUCCESS == result)
		{
			host.notifyComplete(taskId, subTaskId, store, getCreatedTime());
			if (single && host.getHandler() != null)
			{
				host.getHandler().post(new CompleteNotifyTask(this));
			}
		}
		else
		{
			host.notifyError(taskId, subTaskId, store, getCreatedTime());
			postError(result, sourceFilePath, destFilePath);
		}
	}

	private void postError(ResultCode result, String src, String dst)
	{
		post(new ErrorDialogRunnable(this, result, src, dst));
	}

	/**
	 * Asks again about the existing target when its dialog went away unanswered.
	 */
	void postStateChange(boolean sameFile, boolean showCancel)
	{
		post(new FileExistRunnable(this, sameFile, showCancel));
	}

	/**
	 * Asks again about the remote mobile network when its dialog went away unanswered.
	 */
	void postStatus(boolean showRetry)
	{
		post(new MobileNetworkRunnable(this, showRetry));
	}
}
