package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import java.util.Set;
import java.util.TreeSet;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.Connector;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileCollisionDialog;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.android.client.common.TransferMode;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.command.DirScanTask;
import net.zenvalin.android.clnt.command.ResultListener;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.ResultHolder;
import net.zenvalin.response.PathResponse;
import net.zenvalin.store.StringHolder;
import net.zenvalin.store.WaitSendInfo;

/**
 * Transfers a folder, or the selected entries of a folder, between this device and a remote
 * device or between two remote devices. A listing thread walks the source and adds one entry per
 * file to the job record (the first stage of a run starts it once); the run transfers the pending
 * entries until the listing has ended and none is left. A restarted job goes on after the entries
 * it already has.
 * <p>Questions go to the user through the runnables this task posts to its host; the worker waits
 * on {@link #waitLock} until a dialog answers.
 */
public class FolderTransferTask extends RecordedTransfer
{
	/** Ids of the jobs whose listing thread runs. */
	static final Set SYNC_IDS = new HashSet();

	// ends of the transfer
	/** Display names of the source and destination devices; empty for this device. */
	String srcName = "";
	String dstName = "";
	/** Source folder, or the folder whose entries are selected. */
	String srcPath = "";
	/** Destination folder. */
	String dstPath = "";
	/** Name shown for the selection. */
	String displayName = "";
	/** The entries of srcPath go into dstPath, instead of srcPath as a folder. */
	boolean dirMapping = false;
	boolean caseInsensitive = false;
	private boolean selectAll = true;
	private boolean skipHidden = false;
	private Set filterSet = null;
	/** The destination is this device; media there are scanned when the job is done. */
	boolean updateMedia = false;

	// job record
	/** Entry being transferred. */
	int transferSub = 0;
	long targetKey = 0L;

	// current entry
	String filePath = "";
	String fileName = "";
	String dirName = "";
	String detail = "";
	String errorDetail = "";
	String lastMessage = "";

	// counters
	int sentCount = 0;
	int errorCount = 0;
	int attempts = 0;
	boolean hasCounted = false;
	ResultCode lastResult = ResultCode.MRET_SUCCESS;

	// listing
	final Object pendingLock = new Object();
	/** Last paths of the entries already listed, where a restarted listing goes on. */
	final Set pendingPaths = new HashSet();
	boolean active = false;
	final Object stateLock = new Object();
	boolean running = false;
	final Object dbLock = new Object();
	/** The wait (id and long id) the listing's reconnects log in with (0: none). */
	int timeout = 0;
	long timeoutMs = 0L;

	// questions
	final Object waitLock = new Object();
	boolean waiting = false;
	boolean responded = false;
	/** Answer for the current folder: merge into it, take another name. */
	boolean overwriteDirs = false;
	boolean renameDirs = false;
	/** The same answers, given once for all folders. */
	boolean overwrite = false;
	boolean rename = false;
	boolean skip = false;
	/** Answer for the existing destination folder of the job. */
	boolean accepted = false;
	boolean declined = false;
	boolean cancelRequested = false;
	/** Answer for the current file: overwrite, take another name. */
	boolean overwriteRequested = false;
	boolean skipRequested = false;
	/** The same answers, given once for all files. */
	boolean overwriteMode = false;
	boolean skipMode = false;
	boolean cancelMode = false;
	/** Answer about the remote mobile network. */
	boolean dialogAnswered = false;
	boolean mobileNetOk = false;
	boolean suppressReset = false;

	FileCollisionDialog currentDialog = null;
	FileCollisionDialog dirExistDialog = null;
	FileCollisionDialog collisionDialog = null;
	Dialog dialog = null;
	AlertDialog alertDialog = null;

	DismissHandler dismissHandler = new DismissHandler(this);
	DialogInterface.OnDismissListener fileDismissCallback = new AlertDismissListener(this);
	DialogInterface.OnDismissListener dismissCallback = new RetryDismissListener(this);
	DialogInterface.OnDismissListener dismissListener = new DialogDismissListener(this);
	CancelCallback cancelChecker = new TransferStateCheck(this);

	// retry
	boolean needsRetry = false;
	boolean restarted = false;
	boolean autoRetry = true;
	boolean allowRetry = true;

	/**
	 * The entries of basePath, filtered by {@link #setFilter}, into dstPath.
	 */
	public FolderTransferTask(TransferHost host, String name, String srcDevice, String srcKey, String basePath, String srcUser,
			String dstDevice, String dstKey, String dstPath, String dstUser, boolean ignoreCase, CommandType type)
	{
		this(host, srcDevice, srcKey, basePath, srcUser, dstDevice, dstKey, dstPath, dstUser, ignoreCase, type, true);
		this.displayName = TextUtil.nonNullOrDefault(name, "", true);
	}

	/**
	 * The folder srcPath as the folder dstPath.
	 */
	public FolderTransferTask(TransferHost host, String srcDevice, String srcKey, String srcPath, String srcUser,
			String dstDevice, String dstKey, String dstPath, String dstUser, boolean ignoreCase, CommandType type)
	{
		this(host, srcDevice, srcKey, srcPath, srcUser, dstDevice, dstKey, dstPath, dstUser, ignoreCase, type, false);
	}

	/**
	 * The folder srcPath, or with dirMapping its entries, into dstPath.
	 */
	public FolderTransferTask(TransferHost host, String srcDevice, String srcKey, String srcPath, String srcUser,
			String dstDevice, String dstKey, String dstPath, String dstUser, boolean ignoreCase, CommandType type,
			boolean dirMapping)
	{
		super(host);
		this.srcName = TextUtil.nonNullOrDefault(srcDevice, "", true);
		this.srcKey = TextUtil.nonNullOrDefault(srcKey, "", true);
		this.srcPath = TextUtil.nonNullOrDefault(srcPath, "", true);
		this.srcUser = TextUtil.nonNullOrDefault(srcUser, "", true);
		this.dstName = TextUtil.nonNullOrDefault(dstDevice, "", true);
		this.dstKey = TextUtil.nonNullOrDefault(dstKey, "", true);
		this.dstPath = TextUtil.nonNullOrDefault(dstPath, "", true);
		this.dstUser = TextUtil.nonNullOrDefault(dstUser, "", true);
		this.caseInsensitive = ignoreCase;
		this.commandType = (type == null) ? CommandType.GET : type;
		this.dirMapping = dirMapping;
		this.fileName = this.dstPath;
		this.dirName = TextUtil.baseName(this.dstPath);
		this.updateMedia = this.dstKey.isEmpty();
	}

	/**
	 * The stored job id, which goes on after the entries it already has.
	 */
	public FolderTransferTask(TransferHost host, short id)
	{
		super(host);
		WaitSendInfo record = DownloadManager.getInstance().newRecord();
		TransferCommand cmd = readJob(id, record);
		if (cmd == null)
		{
			return;
		}
		this.srcName = record.getFilePath();
		this.dstName = record.getUrl();
		this.srcPath = cmd.getPathName();
		this.dstPath = cmd.getTargetPathName();
		this.displayName = cmd.getAlias();
		this.dirMapping = cmd.isMulti();
		this.caseInsensitive = cmd.isNoCaseFs();
		this.skipHidden = cmd.isSkipHidden();
		this.overwrite = cmd.isOverwrite();
		this.targetKey = cmd.getMessageId();
		this.fileName = this.dstPath;
		this.dirName = TextUtil.baseName(this.dstPath);
		this.updateMedia = this.dstKey.isEmpty();
	}

	/**
	 * With selectAll every entry except those in list is taken, otherwise only those in list.
	 */
	public void setFilter(boolean selectAll, boolean skipHidden, List list, boolean ignoreCase)
	{
		this.selectAll = selectAll;
		this.skipHidden = skipHidden;
		this.filterSet = (list == null) ? null : new HashSet(list);
		this.caseInsensitive = ignoreCase;
	}

	/**
	 * The entries of a received folder: all of them, or with the "negative" polarity all but
	 * names, otherwise only names.
	 */
	public void setSelection(boolean allFiles, String polarity, Set names, boolean ignoreCase)
	{
		this.caseInsensitive = ignoreCase;
		if (allFiles || names == null)
		{
			this.selectAll = true;
			this.filterSet = null;
		}
		else
		{
			this.selectAll = "negative".equals(polarity);
			this.filterSet = new HashSet(names);
		}
	}

	/**
	 * Options of a local folder: hidden entries, the listed names (with followLinks, the operation's
	 * select-all flag, every entry but them, otherwise only them); keepOriginal keeps the source of
	 * a move.
	 */
	public void setFolderOptions(boolean followLinks, boolean includeHidden, HashSet excludePaths, boolean keepOriginal)
	{
		this.skipHidden = !includeHidden;
		this.selectAll = followLinks;
		this.filterSet = excludePaths;
		if (keepOriginal && CommandType.MV == commandType)
		{
			this.commandType = CommandType.CP;
		}
	}

	/** The received message whose files this task fetches. */
	public void setMediaId(long id)
	{
		this.targetKey = id;
	}

	/**
	 * Queues the task again after a retry or after the mobile network was allowed.
	 */
	void restart()
	{
		attempts = 0;
		errorCount = 0;
		skipCount = 0;
		totalCount = 0;
		lastResult = ResultCode.MRET_SUCCESS;
		requestUpload();
	}

	// ----------------------------------------------------------------------------------------
	// first stage: job record and listing thread

	@Override
	protected boolean tryTransfer()
	{
		if (srcPath.isEmpty() || dstPath.isEmpty())
		{
			post(new FolderInvalidPathDialog(this));
			return false;
		}
		if (mobileBlocked())
		{
			post(new FolderMobileNetworkDialog(this));
			return false;
		}
		if (taskId <= 0 && !registerJob())
		{
			post(new FolderTransferFailDialog(this));
			return false;
		}
		return true;
	}

	private boolean registerJob()
	{
		TransferCommand cmd = newCommand(dirMapping ? TransferMode.MULTI : TransferMode.DIR, srcPath, dstPath, targetKey);
		cmd.setAlias(displayName);
		cmd.setNoCaseFs(caseInsensitive);
		cmd.setSkipHidden(skipHidden);
		cmd.setFilterSet(filterSet != null && !filterSet.isEmpty());
		return registerJob(cmd, srcName, dstName, (0L != targetKey) ? new RetryListUpdater(this) : null);
	}

	/**
	 * Starts the listing thread of the job unless it runs already.
	 */
	private ResultCode startListing(SessionProvider host2)
	{
		synchronized (SYNC_IDS)
		{
			if (SYNC_IDS.contains((short) taskId))
			{
				return ResultCode.MRET_SUCCESS;
			}
			SYNC_IDS.add((short) taskId);
		}
		synchronized (pendingLock)
		{
			active = true;
		}
		if (srcKey.isEmpty() && !displayName.isEmpty())
		{
			// files picked in a media list, named by their media type
			Context ctx = (getHost() != null) ? getHost().getContext() : null;
			new LocalMediaThread(this, ctx, srcPath, dstPath, taskId, filterSet, dirMapping).start();
			return ResultCode.MRET_SUCCESS;
		}
		ResultHolder rh = new ResultHolder();
		Session[] ends = connectEnds(host2, SYNC_IDS, rh);
		if (ends == null)
		{
			synchronized (pendingLock)
			{
				active = false;
			}
			return rh.returnCode;
		}
		timeout = waitId;
		timeoutMs = waitTimeout;
		// The filter flags go through the thread's positional arguments: whether the set excludes
		// (select all but it) rather than selects, the hidden flag and the case flag.
		new RecursiveListThread(this, ends[0], ends[1], srcKey, srcPath, "", taskId, dstKey, dstPath, "",
				filterSet, selectAll, skipHidden, caseInsensitive).start();
		return ResultCode.MRET_SUCCESS;
	}

	/**
	 * Lists the source tree below path, handing every page to handler; include, hidden and case
	 * are the filter options of the job.
	 */
	ResultCode runRecursive(FileTransferChannel channel, String name, String path, Set entries, boolean include,
			boolean hidden, boolean ignoreCase, int wait, Connector retry, CancelCallback cancel, ResultListener handler)
	{
		if (channel == null && srcKey.isEmpty())
		{
			DirScanTask scan = new DirScanTask(path);
			scan.configureFilter(include, hidden, entries);
			scan.setListener(handler);
			scan.setCancelChecker(cancel);
			scan.execute();
			return ItemCopier.resultOf(scan.getResponse());
		}
		if (channel == null)
		{
			return ResultCode.MRET_ERR_INVALID_PARM;
		}
		return listRemote(channel, path, include, hidden, entries, ignoreCase, retry, cancel, handler);
	}

	/** The file in which the folder names chosen for the job are kept. */
	File getListFile(int id)
	{
		return AppPrefs.getInstance().getChkDirMapForRecvFile(id);
	}

	/**
	 * Asks whether to merge into the existing folder path or to take another name; the listing
	 * waits on waitLock until responded.
	 */
	void requestDirListing(String path)
	{
		StringHolder holder = new StringHolder();
		holder.text = path;
		if (!post(new DirExistTask(this, holder)))
		{
			synchronized (waitLock)
			{
				overwriteDirs = false;
				renameDirs = false;
				responded = true;
				waitLock.notify();
			}
		}
	}

	// ----------------------------------------------------------------------------------------
	// run: the pending entries

	@Override
	protected void runTask(SessionProvider host2)
	{
		if (taskId <= 0)
		{
			return;
		}
		DownloadManager store = DownloadManager.getInstance();
		// Keeps the record out of the start-up scan, which marks pending records interrupted.
		store.addPendingId(taskId);
		ResultCode result = ResultCode.MRET_SUCCESS;
		try
		{
			if (!dirMapping && !restarted && askDestination(host2) == false)
			{
				finish(ResultCode.MRET_ERR_CANCELED);
				return;
			}
			result = startListing(host2);
			if (ResultCode.MRET_SUCCESS == result)
			{
				result = transferEntries(host2, SYNC_IDS, dstPath);
			}
			if (ResultCode.MRET_SUCCESS == result && CommandType.MV == commandType)
			{
				removeMovedFolders(host2);
			}
		}
		finally
		{
			store.removePendingId(taskId);
		}
		finish(result);
	}

	/**
	 * After a move, removes the source folders below srcPath that held the job's entries, deepest
	 * first, then srcPath where the job moves it as a folder; each only where the move emptied it.
	 */
	private void removeMovedFolders(SessionProvider host2)
	{
		TreeSet dirs = new TreeSet(Collections.reverseOrder());
		DownloadManager store = DownloadManager.getInstance();
		for (Iterator it = entries(store, store.newInfo(), false).iterator(); it.hasNext(); )
		{
			for (String dir = TextUtil.parentPath(((String[]) it.next())[1]); dir.length() > srcPath.length() && dir.startsWith(srcPath); dir = TextUtil.parentPath(dir))
			{
				dirs.add(dir);
			}
		}
		if (!dirMapping)
		{
			dirs.add(srcPath);
		}
		ItemCopier copier = newCopier();
		for (Iterator it = dirs.iterator(); it.hasNext(); )
		{
			copier.removeFolder(host2, (String) it.next(), relayOnly);
		}
	}

	/**
	 * When the destination folder exists, asks whether to merge into it or to take a free name.
	 * Returns false when the job is cancelled.
	 */
	private boolean askDestination(SessionProvider host2)
	{
		boolean exists;
		if (dstKey.isEmpty())
		{
			exists = new File(dstPath).exists();
		}
		else
		{
			ResultHolder rh = new ResultHolder();
			Session target = DeviceConnector.connect(null, dstKey, dstUser, host2, relayOnly, rh, cancelChecker);
			if (target == null)
			{
				return true;
			}
			try
			{
				PathResponse free = resolveEntry(target.getConnection(), null, srcPath, dstPath);
				exists = free != null && ResultCode.MRET_SUCCESS.getCode() == free.getResCode() && !dstPath.equals(free.getPath());
			}
			finally
			{
				target.release();
			}
		}
		if (!exists || overwrite)
		{
			return true;
		}
		accepted = false;
		declined = false;
		cancelRequested = false;
		if (!waitFor(waitLock, new DirExistDialogTask(this, true)) || !(accepted || declined))
		{
			return false;
		}
		if (declined)
		{
			PathResponse free = null;
			if (dstKey.isEmpty())
			{
				free = resolveEntry(null, null, srcPath, dstPath);
			}
			else
			{
				ResultHolder rh = new ResultHolder();
				Session target = DeviceConnector.connect(null, dstKey, dstUser, host2, relayOnly, rh, cancelChecker);
				if (target != null)
				{
					try
					{
						free = resolveEntry(target.getConnection(), null, srcPath, dstPath);
					}
					finally
					{
						target.release();
					}
				}
			}
			if (free == null || ResultCode.MRET_SUCCESS.getCode() != free.getResCode())
			{
				return false;
			}
			dstPath = free.getPath();
			fileName = dstPath;
			dirName = TextUtil.baseName(dstPath);
			storeDestination();
		}
		return true;
	}

	private void storeDestination()
	{
		DownloadManager store = DownloadManager.getInstance();
		WaitSendInfo record = store.newRecord();
		synchronized (dbLock)
		{
			if (ResultCode.MRET_SUCCESS == store.loadRecord((short) taskId, record))
			{
				TransferCommand cmd = new TransferCommand(record.getFileName());
				cmd.setTargetPath(dstPath);
				record.setFileName(cmd.toString());
				store.saveRecord(record);
			}
		}
	}

	@Override
	ResultCode copyEntry(SessionProvider host2, ItemCopier copier, int subId, String src, String target)
	{
		transferSub = subId;
		filePath = src;
		lastMessage = TextUtil.baseName(filePath);
		return copyItem(host2, copier, filePath, target, transferSub, overwriteMode, skipMode, false, ResultCode.MRET_ERR_FAIL);
	}

	@Override
	void countEntry(boolean arrived)
	{
		if (arrived)
		{
			sentCount++;
		}
		else
		{
			errorCount++;
			errorDetail = filePath;
		}
	}

	@Override
	void stopByErrors()
	{
		post(new StopByErrorRunnable(this));
	}

	@Override
	ResultCode listingResult()
	{
		return lastResult;
	}

	@Override
	ResultCode askExisting(String target, boolean[] answer)
	{
		if (cancelMode)
		{
			return ResultCode.MRET_ERR_SKIP;
		}
		fileName = TextUtil.baseName(target);
		overwriteRequested = false;
		skipRequested = false;
		boolean answered = waitFor(waitLock, new FileExistTask(this, true)) && (overwriteRequested || skipRequested);
		fileName = dstPath;
		answer[0] = overwriteRequested;
		answer[1] = skipRequested;
		return answered ? null : ResultCode.MRET_ERR_SKIP;
	}

	@Override
	ResultCode askMobile(ResultCode rc)
	{
		dialogAnswered = false;
		mobileNetOk = false;
		return (waitFor(waitLock, new RemoteNetworkRunnable(this, true)) && mobileNetOk) ? null : ResultCode.MRET_ERR_CANCELED;
	}

	@Override
	CancelCallback cancelCheck()
	{
		return cancelChecker;
	}

	@Override
	boolean isAsking()
	{
		return waiting;
	}

	@Override
	void setAsking(boolean asking)
	{
		waiting = asking;
	}

	/**
	 * Stores the result of the job and shows it.
	 */
	private void finish(ResultCode result)
	{
		storeResult((ResultCode.MRET_SUCCESS == result && errorCount > 0) ? ResultCode.MRET_ERR_DONE : result, dbLock);
		if (needsRetry)
		{
			DownloadManager.getInstance().removePendingId(taskId);
			needsRetry = false;
		}
		restarted = false;
		String name = "/".equals(srcPath) ? "/" : TextUtil.baseName(srcPath);
		if (ResultCode.MRET_SUCCESS == result)
		{
			net.zenvalin.store.ResultHolder holder = new net.zenvalin.store.ResultHolder();
			holder.result = result;
			showResult(result, new TransferDoneRunnable(this, name, displayName, totalCount, holder));
		}
		else
		{
			showResult(result, (ResultCode.MRET_ERR_CANCELED == result) ? new TransferCancelledRunnable(this, name, displayName, totalCount)
					: new TransferAlertRunnable(this, result, name, true));
		}
	}

	// ----------------------------------------------------------------------------------------
	// dialogs

	/** Asks again about the current file when its dialog went away unanswered. */
	void setPaused(boolean paused)
	{
		if (!paused && waiting)
		{
			post(new FileExistTask(this, false));
		}
	}

	/** Asks again about the destination folder when its dialog went away unanswered. */
	void setActive(boolean activeDialog)
	{
		if (!activeDialog && waiting)
		{
			post(new DirExistDialogTask(this, false));
		}
	}

	/** Asks again about the remote mobile network when its dialog went away unanswered. */
	void setBusy(boolean busy)
	{
		if (!busy && waiting && !dialogAnswered)
		{
			post(new RemoteNetworkRunnable(this, false));
		}
	}
}
