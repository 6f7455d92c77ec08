package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.Connector;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileCollisionDialog;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.TextFileWriter;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.android.client.common.TransferMode;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.command.ResultListener;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.ResultHolder;
import net.zenvalin.response.PathResponse;
import net.zenvalin.store.StringHolder;
import net.zenvalin.store.WaitSendInfo;

/**
 * Transfers a batch: files and folders picked from one folder of the source, into one folder of
 * the destination. A worker thread adds an entry to the job record for every picked file and,
 * walking every picked folder, for the files below it; the run transfers the pending entries
 * until the worker has ended and none is left. A job restarted by id goes on with the entries it
 * already has.
 * <p>Questions go to the user through the runnables this task posts to its host. The run waits on
 * {@link #waitLock} for an existing file or the remote mobile network; the worker waits on
 * {@link #dirLock} for an existing folder.
 */
public class ExtractTaskAction extends RecordedTransfer
{
	/** Ids of the jobs whose worker thread runs. */
	static final Set activeTasks = new HashSet();

	// ends of the transfer
	private String srcName = "";
	private String dstName = "";
	/** Folder the picked names are in. */
	String basePath = "";
	/** Folder the batch goes into. */
	String remotePath = "";
	String destinationPath = "";
	/** Display name of the destination device. */
	String localPath = "";
	boolean caseInsensitive = false;
	boolean ignoreCase = false;
	private boolean skipHidden = false;
	/** The destination is this device; media there are scanned when the job is done. */
	boolean checkFolders = false;

	/** Picked files and their sizes, taken by the worker thread. */
	List pendingNames = null;
	List pendingSizes = null;
	private List dirs = null;

	// job record
	int fileIndex = 0;
	/** Wait of the remote connections, in ms, and its parameter (0: none). */
	int transferOptions = 0;
	long connectOptions = 0L;

	// current entry
	String fileName = "";
	String localFileName = "";
	String remoteFileName = "";
	String statusText = "";

	// counters
	int failCount = 0;
	int errorLimit = 0;
	boolean markedPending = false;
	ResultCode finalResultCode = ResultCode.MRET_SUCCESS;
	ResultCode lastResult = ResultCode.MRET_SUCCESS;

	// worker
	final Object taskLock = new Object();
	final Object storeLock = new Object();
	final Object transferLock = new Object();
	boolean running = false;
	/** Last paths of the entries already listed, where a restarted listing goes on. */
	final Set existingNames = new HashSet();

	// questions about a folder (worker)
	final Object dirLock = new Object();
	boolean dirReady = false;
	/** Answer for the current folder: merge into it, or keep the free name found for it. */
	boolean reuseDirs = false;
	boolean overwrite = false;
	/** The same answers, given once for all folders; cancelled skips them. */
	boolean defaultReuse = false;
	boolean defaultOverwrite = false;
	boolean cancelled = false;

	// questions about a file (run)
	final Object waitLock = new Object();
	boolean waitFlag = false;
	/** Answer for the current file: overwrite, take another name. */
	boolean acceptCurrent = false;
	boolean rejectCurrent = false;
	/** The same answers, given once for all files. */
	boolean acceptAll = false;
	boolean rejectAll = false;
	boolean cancelAll = false;
	boolean responded = false;
	boolean allowMobile = false;

	FileCollisionDialog existsDialog = null;
	FileCollisionDialog dirExistsDialog = null;
	AlertDialog dialog = null;

	PendingPathDismissListener pendingPathListener = new PendingPathDismissListener(this);
	DialogInterface.OnDismissListener existsDismissListener = new ReleaseOnDismissListener(this);
	DialogInterface.OnDismissListener skipDismissListener = new ResetOnDismissListener(this);
	DialogInterface.OnDismissListener mobileDismissListener = new TransferDismissListener(this);
	CancelCallback cancelCallback = new ResumeActiveCheck(this);

	// retry
	int stage = 0;
	boolean pendingAdded = false;
	boolean retryPending = false;

	/**
	 * The files paths (with their sizes) and the folders dirFolders of basePath on the source,
	 * into dstPath on the destination.
	 */
	public ExtractTaskAction(TransferHost host, String srcDevice, String srcKey, String basePath, String srcUser,
			List paths, List sizes, List dirFolders, boolean skipHidden, boolean ignoreCase,
			String dstDevice, String dstKey, String dstPath, String dstUser, CommandType type)
	{
		super(host);
		this.srcName = TextUtil.nonNullOrDefault(srcDevice, "", true);
		this.srcKey = TextUtil.nonNullOrDefault(srcKey, "", true);
		this.basePath = TextUtil.nonNullOrDefault(basePath, "", true);
		this.srcUser = TextUtil.nonNullOrDefault(srcUser, "", true);
		this.pendingNames = (paths == null) ? new ArrayList() : new ArrayList(paths);
		this.pendingSizes = (sizes == null) ? new ArrayList() : new ArrayList(sizes);
		this.dirs = (dirFolders == null) ? new ArrayList() : new ArrayList(dirFolders);
		this.skipHidden = skipHidden;
		this.caseInsensitive = ignoreCase;
		this.ignoreCase = ignoreCase;
		this.dstName = TextUtil.nonNullOrDefault(dstDevice, "", true);
		this.dstKey = TextUtil.nonNullOrDefault(dstKey, "", true);
		this.remotePath = TextUtil.nonNullOrDefault(dstPath, "", true);
		this.destinationPath = this.remotePath;
		this.localPath = this.dstName;
		this.dstUser = TextUtil.nonNullOrDefault(dstUser, "", true);
		this.commandType = (type == null) ? CommandType.GET : type;
		this.checkFolders = this.dstKey.isEmpty();
		this.fileName = firstName();
	}

	/**
	 * The stored job id, which goes on with the entries it already has.
	 */
	public ExtractTaskAction(TransferHost host, short id)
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
		this.basePath = cmd.getPathName();
		this.remotePath = cmd.getTargetPathName();
		this.destinationPath = this.remotePath;
		this.localPath = this.dstName;
		this.caseInsensitive = cmd.isNoCaseFs();
		this.ignoreCase = this.caseInsensitive;
		this.skipHidden = cmd.isSkipHidden();
		this.fileName = cmd.getFirstFileName();
		this.checkFolders = this.dstKey.isEmpty();
	}

	private String firstName()
	{
		if (pendingNames != null && !pendingNames.isEmpty())
		{
			return TextUtil.baseName(String.valueOf(pendingNames.get(0)));
		}
		if (dirs != null && !dirs.isEmpty())
		{
			return TextUtil.baseName(String.valueOf(dirs.get(0)));
		}
		return "";
	}

	/**
	 * Queues the job again after a retry or after the mobile network was allowed.
	 */
	void retry()
	{
		stage = 0;
		totalCount = 0;
		failCount = 0;
		skipCount = 0;
		synchronized (resultLock)
		{
			finalResultCode = ResultCode.MRET_SUCCESS;
		}
		requestUpload();
	}

	// ----------------------------------------------------------------------------------------
	// first stage: job record

	@Override
	protected boolean tryTransfer()
	{
		if (taskId <= 0 && (remotePath.isEmpty() || ((pendingNames == null || pendingNames.isEmpty()) && (dirs == null || dirs.isEmpty()))))
		{
			post(new InvalidPathDialog(this));
			return false;
		}
		if (mobileBlocked())
		{
			post(new MobileNetworkDialog(this));
			return false;
		}
		if (taskId <= 0 && !registerJob())
		{
			post(new TransferFailAlert(this));
			return false;
		}
		return true;
	}

	private boolean registerJob()
	{
		TransferCommand cmd = newCommand(TransferMode.MULTILIST, basePath, remotePath, mediaId);
		cmd.setNoCaseFs(caseInsensitive);
		cmd.setSkipHidden(skipHidden);
		cmd.setFirstFileName(fileName);
		cmd.setFileCount(((pendingNames == null) ? 0 : pendingNames.size()) + ((dirs == null) ? 0 : dirs.size()));
		return registerJob(cmd, srcName, dstName, (0L != mediaId) ? new TaskListUpdater(this) : null);
	}

	// ----------------------------------------------------------------------------------------
	// worker thread

	/**
	 * Starts the worker thread of the job unless it runs already, or has nothing left to add.
	 */
	private ResultCode startWorker(SessionProvider host2)
	{
		boolean hasWork = (pendingNames != null && !pendingNames.isEmpty()) || (dirs != null && !dirs.isEmpty());
		if (!hasWork)
		{
			return ResultCode.MRET_SUCCESS;
		}
		synchronized (activeTasks)
		{
			if (activeTasks.contains((short) taskId))
			{
				return ResultCode.MRET_SUCCESS;
			}
			activeTasks.add((short) taskId);
		}
		Session[] ends = new Session[2];
		if (dirs != null && !dirs.isEmpty())
		{
			ResultHolder rh = new ResultHolder();
			ends = connectEnds(host2, activeTasks, rh);
			if (ends == null)
			{
				return rh.returnCode;
			}
		}
		synchronized (taskLock)
		{
			running = true;
		}
		List folders = dirs;
		dirs = null;
		new DirectoryTransferThread(this, ends[0], ends[1], srcKey, basePath, folders,
				(pendingNames == null) ? 0 : pendingNames.size(), "", taskId, basePath, remotePath, "", overwrite).start();
		return ResultCode.MRET_SUCCESS;
	}

	/**
	 * Lists the source tree below path, handing every page to handler. Folders of this device
	 * are walked here, since no device lists them.
	 */
	ResultCode transferEntry(FileTransferChannel channel, String name, String path, Set entries, boolean include,
			boolean hidden, boolean silent, int wait, Connector retry, CancelCallback cancel, ResultListener handler)
	{
		if (channel == null)
		{
			return listLocal(new File(path), path, handler);
		}
		return listRemote(channel, path, false, skipHidden, entries, caseInsensitive, retry, cancel, handler);
	}

	/** Hands the files of a folder of this device to handler, one page per folder. */
	private ResultCode listLocal(File dir, String path, ResultListener handler)
	{
		File[] files = dir.listFiles();
		if (files == null)
		{
			return ResultCode.MRET_ERR_SRC_NO_EXIST;
		}
		net.zenvalin.android.response.DirectoryListResponse page = new net.zenvalin.android.response.DirectoryListResponse();
		List entries = new ArrayList();
		List subDirs = new ArrayList();
		for (File f : files)
		{
			if (skipHidden && f.getName().startsWith("."))
			{
				continue;
			}
			if (f.isDirectory())
			{
				subDirs.add(f);
			}
			else
			{
				net.zenvalin.response.FileEntryResponse e = new net.zenvalin.android.response.DirectoryEntryResponse();
				e.setPath(f.getName());
				e.setSize(f.length());
				e.setFileType(net.zenvalin.store.FileType.TYPE_FILE);
				entries.add(e);
			}
		}
		page.setDirPath(path);
		page.setList(entries);
		page.setStart(0);
		page.setLength(entries.size());
		page.setTotalCnt(entries.size());
		page.setResCode(ResultCode.MRET_SUCCESS.getCode());
		ResultCode rc = handler.onResult(page);
		for (Iterator it = subDirs.iterator(); it.hasNext() && ResultCode.MRET_SUCCESS == rc; )
		{
			if (cancelCallback.isCancelled3())
			{
				return ResultCode.MRET_ERR_CANCELED;
			}
			File sub = (File) it.next();
			rc = listLocal(sub, sub.getPath(), handler);
		}
		return rc;
	}

	/** A free name for testName in the destination folder. */
	PathResponse requestPath(FileTransferChannel channel, Connector connector, String path, String testName)
	{
		return resolveEntry(channel, connector, path, testName);
	}

	/**
	 * Asks about the existing folder path; the worker waits on dirLock until dirReady.
	 */
	void prepareCache(String path)
	{
		StringHolder holder = new StringHolder();
		holder.text = path;
		if (!post(new CheckExistingFileRunnable(this, holder)))
		{
			synchronized (dirLock)
			{
				reuseDirs = false;
				overwrite = false;
				dirReady = true;
				dirLock.notify();
			}
		}
	}

	/** Writes one line "source folder TAB destination folder". */
	void recordDirMapping(TextFileWriter writer, String path, String altName)
	{
		writeDirEntry(writer, path, altName);
	}

	/** The file in which the folder names chosen for job id are kept. */
	File getDirMapFile(int id)
	{
		return AppPrefs.getInstance().getChkDirMapForRecvFile(id);
	}

	/** The spool file of the picked names of job id. */
	File getTempFile(int id)
	{
		return AppPrefs.getInstance().getTmpFileListFile(id);
	}

	/** The count of picked names that are not entries yet, kept in the job record. */
	void setRemainingCount(int id, int remaining)
	{
		DownloadManager store = DownloadManager.getInstance();
		WaitSendInfo record = store.newRecord();
		synchronized (storeLock)
		{
			if (ResultCode.MRET_SUCCESS == store.loadRecord((short) id, record))
			{
				TransferCommand cmd = new TransferCommand(record.getFileName());
				cmd.setFileCount(remaining);
				record.setFileName(cmd.toString());
				store.saveRecord(record);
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
		ResultCode result;
		try
		{
			result = startWorker(host2);
			if (ResultCode.MRET_SUCCESS == result)
			{
				result = transferEntries(host2, activeTasks, remotePath);
			}
		}
		finally
		{
			store.removePendingId(taskId);
		}
		finish(result);
	}

	@Override
	ResultCode copyEntry(SessionProvider host2, ItemCopier copier, int subId, String src, String target)
	{
		fileIndex = subId;
		remoteFileName = src;
		localFileName = TextUtil.baseName(target);
		statusText = localFileName;
		return copyItem(host2, copier, remoteFileName, target, fileIndex, acceptAll, rejectAll, false, ResultCode.MRET_ERR_FAIL);
	}

	@Override
	void countEntry(boolean arrived)
	{
		if (!arrived)
		{
			failCount++;
		}
	}

	@Override
	void stopByErrors()
	{
		errorLimit = failCount;
		post(new TransferStoppedFailDialog(this));
	}

	@Override
	ResultCode listingResult()
	{
		return finalResultCode;
	}

	@Override
	ResultCode askExisting(String target, boolean[] answer)
	{
		if (cancelAll)
		{
			return ResultCode.MRET_ERR_SKIP;
		}
		acceptCurrent = false;
		rejectCurrent = false;
		boolean answered = waitFor(waitLock, new FileExistsSkipRunnable(this, true)) && (acceptCurrent || rejectCurrent);
		answer[0] = acceptCurrent;
		answer[1] = rejectCurrent;
		return answered ? null : ResultCode.MRET_ERR_SKIP;
	}

	@Override
	ResultCode askMobile(ResultCode rc)
	{
		responded = false;
		allowMobile = false;
		return (waitFor(waitLock, new MobileNetworkWarningRunnable(this, true)) && allowMobile) ? null : ResultCode.MRET_ERR_CANCELED;
	}

	@Override
	CancelCallback cancelCheck()
	{
		return cancelCallback;
	}

	@Override
	boolean isAsking()
	{
		return waitFlag;
	}

	@Override
	void setAsking(boolean asking)
	{
		waitFlag = asking;
	}

	private void finish(ResultCode result)
	{
		storeResult((ResultCode.MRET_SUCCESS == result && failCount > 0) ? ResultCode.MRET_ERR_DONE : result, storeLock);
		if (pendingAdded)
		{
			DownloadManager.getInstance().removePendingId(taskId);
			pendingAdded = false;
		}
		retryPending = false;
		lastResult = result;
		String listName = (totalCount > 1) ? fileName : "";
		if (ResultCode.MRET_SUCCESS == result)
		{
			net.zenvalin.store.ResultHolder holder = new net.zenvalin.store.ResultHolder();
			holder.result = result;
			showResult(result, new TransferDoneDialog(this, fileName, listName, totalCount, holder));
		}
		else
		{
			showResult(result, (ResultCode.MRET_ERR_CANCELED == result) ? new TransferCancelFileDialog(this, fileName, listName, totalCount)
					: new TransferCancelPromptDialog(this, result, fileName, true));
		}
	}

	// ----------------------------------------------------------------------------------------
	// dialogs

	/** Text for a failed or cancelled job. */
	String buildErrorMessage(ResultCode result, String name, String path)
	{
		return DeviceConnector.errorText(getHost().getContext().getResources(), result, name, path);
	}

	/** Asks again about the job's destination when its dialog went away unanswered. */
	void onDialogDismissed(boolean shown)
	{
		if (!shown && waitFlag)
		{
			post(new FileExistsDialogRunnable(this, false));
		}
	}

	/** Asks again about the current file when its dialog went away unanswered. */
	void resetState(boolean shown)
	{
		if (!shown && waitFlag)
		{
			post(new FileExistsSkipRunnable(this, false));
		}
	}

	/** Asks again about the remote mobile network when its dialog went away unanswered. */
	void updateDialogState(boolean shown)
	{
		if (!shown && waitFlag)
		{
			post(new MobileNetworkWarningRunnable(this, false));
		}
	}
}
