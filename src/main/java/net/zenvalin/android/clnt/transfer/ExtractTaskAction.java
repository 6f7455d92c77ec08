package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.Connector;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileCollisionDialog;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.TextFileWriter;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.android.client.common.TransferMode;
import net.zenvalin.android.clnt.command.AltNameCommand;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.command.ListDirRequest;
import net.zenvalin.android.clnt.command.ResultListener;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.NetworkType;
import net.zenvalin.http.ResultHolder;
import net.zenvalin.response.PathResponse;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.SortOrder;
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
public class ExtractTaskAction extends QueuedTransfer
{
	/** Ids of the jobs whose worker thread runs. */
	static final Set activeTasks = new HashSet();

	// ends of the transfer
	private String srcName = "";
	private String srcKey = "";
	private String srcUser = "";
	private String dstName = "";
	private String dstKey = "";
	private String dstUser = "";
	/** Folder the picked names are in. */
	String basePath = "";
	/** Folder the batch goes into. */
	String remotePath = "";
	String destinationPath = "";
	/** Device the notice names: the destination device. */
	String localPath = "";
	CommandType commandType = CommandType.GET;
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
	int taskId = 0;
	int fileIndex = 0;
	long mediaId = 0L;
	private int waitId = 0;
	private int waitSub = 0;
	private long waitTimeout = 0L;
	/** Wait of the remote connections, in ms, and its parameter (0: none). */
	int transferOptions = 0;
	long connectOptions = 0L;

	// current entry
	String fileName = "";
	String localFileName = "";
	String remoteFileName = "";
	String statusText = "";

	// counters
	int totalCount = 0;
	int failCount = 0;
	int skipCount = 0;
	int errorLimit = 0;
	boolean markedPending = false;
	ResultCode finalResultCode = ResultCode.MRET_SUCCESS;
	ResultCode lastResult = ResultCode.MRET_SUCCESS;

	// worker
	final Object taskLock = new Object();
	final Object resultLock = new Object();
	final Object storeLock = new Object();
	final Object transferLock = new Object();
	boolean running = false;
	/** Last paths of the entries already listed, where a restarted listing goes on. */
	final Set existingNames = new HashSet();
	private final Hashtable dirMaps = new Hashtable();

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

	private boolean relayOnly = false;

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
		DownloadManager store = DownloadManager.getInstance();
		WaitSendInfo record = store.newRecord();
		if (id <= 0 || ResultCode.MRET_SUCCESS != store.loadRecord(id, record))
		{
			return;
		}
		TransferCommand cmd = new TransferCommand(record.getFileName());
		this.taskId = id;
		this.srcName = record.getFilePath();
		this.srcUser = record.getHash();
		this.dstName = record.getUrl();
		this.dstUser = record.getToken();
		this.srcKey = cmd.getLabel();
		this.basePath = cmd.getPathName();
		this.dstKey = cmd.getTarget();
		this.remotePath = cmd.getTargetPathName();
		this.destinationPath = this.remotePath;
		this.localPath = this.dstName;
		this.commandType = cmd.getType();
		this.caseInsensitive = cmd.isNoCaseFs();
		this.ignoreCase = this.caseInsensitive;
		this.skipHidden = cmd.isSkipHidden();
		this.mediaId = cmd.getMessageId();
		this.waitId = cmd.getWaitId();
		this.waitSub = cmd.getWaitSub();
		this.waitTimeout = cmd.getWaitTimeout();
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

	/** The received message whose files this task fetches. */
	public void setMediaId(long id)
	{
		this.mediaId = id;
	}

	/** The wait that the sender registered for the files. */
	public void setTransferOptions(int id, int sub, long timeout)
	{
		this.waitId = id;
		this.waitSub = sub;
		this.waitTimeout = timeout;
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
		if (NetworkType.MOBILE == MediaUtils.getNetworkType() && !AppPrefs.getInstance().isUseMobileNetwork())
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
		DownloadManager store = DownloadManager.getInstance();
		TransferCommand cmd = new TransferCommand();
		cmd.setType(commandType);
		cmd.setMode(TransferMode.MULTILIST);
		cmd.setLabel(srcKey);
		cmd.setPath(basePath);
		cmd.setTarget(dstKey);
		cmd.setTargetPath(remotePath);
		cmd.setNoCaseFs(caseInsensitive);
		cmd.setSkipHidden(skipHidden);
		cmd.setFirstFileName(fileName);
		cmd.setFileCount(((pendingNames == null) ? 0 : pendingNames.size()) + ((dirs == null) ? 0 : dirs.size()));
		if (0 != waitId)
		{
			cmd.setWait(waitId, waitSub, waitTimeout);
		}
		if (0L != mediaId)
		{
			cmd.setMessageId(mediaId);
		}
		short id = store.allocateSlot();
		if (id <= 0)
		{
			return false;
		}
		WaitSendInfo record = store.newRecord();
		record.setFileId(id);
		record.setFilePath(srcName);
		record.setHash(srcUser);
		record.setUrl(dstName);
		record.setToken(dstUser);
		record.setRemark(TextUtil.formatCalendar((Calendar) null));
		record.setFileName(cmd.toString());
		record.setLastResult(ResultCode.MRET_PENDING);
		if (ResultCode.MRET_SUCCESS != store.saveRecord(record))
		{
			store.releaseSlot(id);
			return false;
		}
		taskId = id;
		TransferHost host = getHost();
		if (host != null)
		{
			host.notifyProgress(taskId, 0, store, getCreatedTime());
		}
		if (0L != mediaId)
		{
			post(new TaskListUpdater(this));
		}
		return true;
	}

	// ----------------------------------------------------------------------------------------
	// worker thread

	/**
	 * Starts the worker thread of the job unless it runs already, or has nothing left to add.
	 */
	private ResultCode startWorker(TransferHost2 host2)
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
		Session source = null;
		Session target = null;
		ResultHolder rh = new ResultHolder();
		rh.returnCode = ResultCode.MRET_SUCCESS;
		if (dirs != null && !dirs.isEmpty())
		{
			if (!srcKey.isEmpty())
			{
				source = DeviceConnector.connect(null, srcKey, srcUser, host2, relayOnly, rh, cancelCallback);
			}
			if (ResultCode.MRET_SUCCESS == rh.returnCode && !dstKey.isEmpty())
			{
				target = DeviceConnector.connect(null, dstKey, dstUser, host2, relayOnly, rh, cancelCallback);
			}
			if (ResultCode.MRET_SUCCESS != rh.returnCode || (!srcKey.isEmpty() && source == null))
			{
				if (source != null)
				{
					source.release();
				}
				if (target != null)
				{
					target.release();
				}
				synchronized (activeTasks)
				{
					activeTasks.remove((short) taskId);
				}
				return (rh.returnCode == null || ResultCode.MRET_SUCCESS == rh.returnCode) ? ResultCode.MRET_ERR_CONNECT_FAIL : rh.returnCode;
			}
		}
		synchronized (taskLock)
		{
			running = true;
		}
		List folders = dirs;
		dirs = null;
		new DirectoryTransferThread(this, source, target, srcKey, basePath, folders,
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
		ListDirRequest req = new ListDirRequest(channel, path, SortOrder.SortNone, true);
		req.setFilter(false, skipHidden, entries, caseInsensitive);
		if (0 != waitId)
		{
			req.setWaitId(waitId);
		}
		if (retry != null)
		{
			req.setRetryHandler(retry);
		}
		req.setListener(handler);
		req.setCancelChecker(cancel);
		req.execute();
		return ItemCopier.resultOf(req.getResponse());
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
		if (channel == null)
		{
			net.zenvalin.android.response.PathResponse local = new net.zenvalin.android.response.PathResponse();
			String free = testName;
			for (int i = 1; new File(free).exists() && i < 10000; i++)
			{
				free = TextUtil.appendIndexSuffix(testName, i);
			}
			local.setPath(free);
			local.setResCode(ResultCode.MRET_SUCCESS.getCode());
			return local;
		}
		AltNameCommand cmd = new AltNameCommand(channel, testName);
		cmd.setCancelChecker(cancelCallback);
		cmd.execute();
		Object res = cmd.getResponse();
		return (res instanceof PathResponse) ? (PathResponse) res : null;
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

	/** Keeps the folder name map of the worker of job id. */
	void registerDirMap(int id, Hashtable map)
	{
		if (map != null)
		{
			dirMaps.put(Integer.valueOf(id), map);
		}
	}

	/** Writes one line "source folder TAB destination folder". */
	void recordDirMapping(TextFileWriter writer, String path, String altName)
	{
		if (writer != null)
		{
			writer.write(TextUtil.nonNullOrDefault(path, "", false) + "\t" + TextUtil.nonNullOrDefault(altName, "", false) + "\n");
		}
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
	protected void runTask(TransferHost2 host2)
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
				result = transferEntries(host2);
			}
		}
		finally
		{
			store.removePendingId(taskId);
		}
		finish(result);
	}

	private ResultCode transferEntries(TransferHost2 host2)
	{
		DownloadManager store = DownloadManager.getInstance();
		ItemCopier copier = new ItemCopier(commandType, srcKey, srcUser, dstKey, dstUser,
				(getHost() != null) ? getHost().getContext() : null, cancelCallback);
		copier.setWait(waitId, waitSub, waitTimeout);
		MessageInfo info = store.newInfo();
		int failedInRow = 0;

		while (true)
		{
			if (cancelCallback.isCancelled3())
			{
				return ResultCode.MRET_ERR_CANCELED;
			}
			boolean working;
			synchronized (activeTasks)
			{
				working = activeTasks.contains((short) taskId);
			}
			List pending = pendingEntries(store, info);
			if (pending.isEmpty())
			{
				if (!working)
				{
					synchronized (resultLock)
					{
						return finalResultCode;
					}
				}
				try
				{
					Thread.sleep(500L);
				}
				catch (InterruptedException e)
				{
					return ResultCode.MRET_ERR_CANCELED;
				}
				continue;
			}
			for (Iterator it = pending.iterator(); it.hasNext(); )
			{
				String[] entry = (String[]) it.next();
				fileIndex = Integer.parseInt(entry[0]);
				remoteFileName = entry[1];
				String target = TextUtil.joinPath(remotePath, entry[2]);
				localFileName = TextUtil.baseName(target);
				statusText = localFileName;
				ResultCode rc = transferFile(host2, copier, remoteFileName, target);
				store.setLongResult(taskId, fileIndex, rc);
				totalCount++;
				if (ResultCode.MRET_SUCCESS == rc)
				{
					failedInRow = 0;
				}
				else if (ResultCode.MRET_ERR_SKIP == rc || ResultCode.MRET_ERR_EXIST_ALREADY == rc)
				{
					skipCount++;
				}
				else if (ResultCode.MRET_ERR_CANCELED == rc || ResultCode.MRET_ERR_TRANSFER_STOPPED == rc)
				{
					return rc;
				}
				else
				{
					failCount++;
					if (DeviceConnector.breaksSession(rc) && ++failedInRow > 3)
					{
						errorLimit = failCount;
						post(new TransferStoppedFailDialog(this));
						return ResultCode.MRET_ERR_TRANSFER_STOPPED;
					}
				}
				if (getHost() != null)
				{
					getHost().notifyProgress(taskId, fileIndex, store, getCreatedTime());
				}
			}
		}
	}

	/** Entry id, source path and destination name of every pending entry of the job. */
	private List pendingEntries(DownloadManager store, MessageInfo info)
	{
		List list = new ArrayList();
		WaitSendInfo record = store.newRecord();
		if (ResultCode.MRET_SUCCESS != store.loadRecord((short) taskId, record))
		{
			return list;
		}
		record.loadPages(0);
		try
		{
			while (record.fetchNext(info))
			{
				if (ResultCode.MRET_PENDING == info.getStatus())
				{
					list.add(new String[] { String.valueOf(info.getPageCount()), info.getPath(), info.getName() });
				}
			}
		}
		finally
		{
			record.releasePages();
		}
		return list;
	}

	/**
	 * One file, asking the user when the target exists and when the remote device is on a mobile
	 * network.
	 */
	private ResultCode transferFile(TransferHost2 host2, ItemCopier copier, String src, String target)
	{
		boolean ow = acceptAll;
		boolean rn = rejectAll;
		boolean permMobile = false;
		relayOnly = false;
		for (int attempt = 0; attempt < 8; attempt++)
		{
			ResultCode rc = copier.copy(host2, src, target, taskId, fileIndex, ow, rn, permMobile, false, relayOnly);
			if (ResultCode.MRET_ERR_EXIST_ALREADY == rc)
			{
				if (cancelAll)
				{
					return ResultCode.MRET_ERR_SKIP;
				}
				acceptCurrent = false;
				rejectCurrent = false;
				if (!waitFor(new FileExistsSkipRunnable(this, true)) || !(acceptCurrent || rejectCurrent))
				{
					return ResultCode.MRET_ERR_SKIP;
				}
				ow = acceptCurrent;
				rn = rejectCurrent;
				continue;
			}
			if (ResultCode.MRET_ERR_REMOTEDEVICE_ON_MOBILENETWORK == rc && !permMobile)
			{
				responded = false;
				allowMobile = false;
				if (!waitFor(new MobileNetworkWarningRunnable(this, true)) || !allowMobile)
				{
					return ResultCode.MRET_ERR_CANCELED;
				}
				permMobile = true;
				continue;
			}
			if ((ResultCode.MRET_ERR_COMMUNICATION == rc || ResultCode.MRET_ERR_NOT_LOGIN == rc) && !relayOnly)
			{
				relayOnly = true;
				continue;
			}
			return rc;
		}
		return ResultCode.MRET_ERR_FAIL;
	}

	/**
	 * Posts a question and waits until its answer clears waitFlag. Without a screen the question
	 * records its result and false is returned.
	 */
	private boolean waitFor(Runnable question)
	{
		TransferHost host = getHost();
		if (host == null || host.getHandler() == null)
		{
			return false;
		}
		synchronized (waitLock)
		{
			waitFlag = true;
		}
		host.getHandler().post(question);
		if (host.getContext() == null)
		{
			return false;
		}
		synchronized (waitLock)
		{
			while (waitFlag)
			{
				if (cancelCallback.isCancelled3())
				{
					waitFlag = false;
					return false;
				}
				try
				{
					waitLock.wait(3000L);
				}
				catch (InterruptedException e)
				{
					return false;
				}
			}
		}
		return true;
	}

	private void finish(ResultCode result)
	{
		DownloadManager store = DownloadManager.getInstance();
		ResultCode stored = (ResultCode.MRET_SUCCESS == result && failCount > 0) ? ResultCode.MRET_ERR_DONE : result;
		WaitSendInfo record = store.newRecord();
		synchronized (storeLock)
		{
			if (ResultCode.MRET_SUCCESS == store.loadRecord((short) taskId, record))
			{
				record.setLastResult(stored);
				record.setPaused(false);
				store.saveRecord(record);
			}
		}
		if (pendingAdded)
		{
			store.removePendingId(taskId);
			pendingAdded = false;
		}
		retryPending = false;
		lastResult = result;
		TransferHost host = getHost();
		if (host == null)
		{
			return;
		}
		String listName = (totalCount > 1) ? fileName : "";
		if (ResultCode.MRET_SUCCESS == result)
		{
			host.notifyComplete(taskId, 0, store, getCreatedTime());
			net.zenvalin.store.ResultHolder holder = new net.zenvalin.store.ResultHolder();
			holder.result = result;
			post(new TransferDoneDialog(this, fileName, listName, totalCount, holder));
		}
		else if (ResultCode.MRET_ERR_CANCELED == result)
		{
			host.notifyError(taskId, 0, store, getCreatedTime());
			post(new TransferCancelFileDialog(this, fileName, listName, totalCount));
		}
		else if (ResultCode.MRET_ERR_TRANSFER_STOPPED != result)
		{
			host.notifyError(taskId, 0, store, getCreatedTime());
			post(new TransferCancelPromptDialog(this, result, fileName, true));
		}
		else
		{
			host.notifyError(taskId, 0, store, getCreatedTime());
		}
	}

	private boolean post(Runnable r)
	{
		TransferHost host = getHost();
		if (host != null && host.getHandler() != null)
		{
			host.getHandler().post(r);
			return true;
		}
		return false;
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

	/**
	 * Posts a notification that opens the given screen, unless a session screen is in front.
	 */
	public synchronized void showNotification(Context context, Context target, String title, String message, boolean alert)
	{
		if (context == null || target == null || AppPrefs.getInstance().isSessionActive())
		{
			return;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null)
		{
			return;
		}
		Intent intent = new Intent(context, target.getClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pi = PendingIntent.getActivity(context.getApplicationContext(), 1017, intent, 0);
		NotificationCompat.Builder b = new NotificationCompat.Builder(context)
				.setContentTitle(title == null ? "" : title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message == null ? "" : message))
				.setContentText(message == null ? "" : message)
				.setDefaults(alert ? 3 : 0)
				.setContentIntent(pi)
				.setSmallIcon(R.drawable.device_access_zenvalin2);
		nm.notify(AppPrefs.getProtocolVersion(), b.build());
	}

	@Override
	public CopyMode getCopyMode()
	{
		return CopyMode.PARTIAL;
	}
}
