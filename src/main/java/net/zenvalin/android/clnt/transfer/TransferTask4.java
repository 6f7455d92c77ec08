package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;
import android.app.Dialog;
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
 * Transfers a folder, or the selected entries of a folder, between this device and a remote
 * device or between two remote devices. A listing thread walks the source and adds one entry per
 * file to the job record (the first stage of a run starts it once); the run transfers the pending
 * entries until the listing has ended and none is left. A restarted job goes on after the entries
 * it already has.
 * <p>Questions go to the user through the runnables this task posts to its host; the worker waits
 * on {@link #waitLock} until a dialog answers.
 */
public class TransferTask4 extends QueuedTransfer
{
	/** Ids of the jobs whose listing thread runs. */
	static final Set SYNC_IDS = new HashSet();

	// ends of the transfer
	/** Display names of the source and destination devices; empty for this device. */
	String srcName = "";
	String dstName = "";
	private String srcKey = "";
	private String srcUser = "";
	private String dstKey = "";
	private String dstUser = "";
	/** Source folder, or the folder whose entries are selected. */
	String srcPath = "";
	/** Destination folder. */
	String dstPath = "";
	/** Name shown for the selection. */
	String displayName = "";
	CommandType commandType = CommandType.GET;
	/** The entries of srcPath go into dstPath, instead of srcPath as a folder. */
	boolean dirMapping = false;
	boolean caseInsensitive = false;
	private boolean selectAll = true;
	private boolean skipHidden = false;
	private Set filterSet = null;
	/** Shown names of the done notice: the whole destination path. */
	boolean useFullName = true;
	/** The destination is this device; media there are scanned when the job is done. */
	boolean updateMedia = false;

	// job record
	int taskId = 0;
	/** Entry being transferred. */
	int transferSub = 0;
	long targetKey = 0L;
	private int waitId = 0;
	private int waitSub = 0;
	private long waitTimeout = 0L;

	// current entry
	String filePath = "";
	String fileName = "";
	String dirName = "";
	String detail = "";
	String errorDetail = "";
	String lastMessage = "";

	// counters
	int totalCount = 0;
	int sentCount = 0;
	int errorCount = 0;
	int skipCount = 0;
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
	final Object resultLock = new Object();
	final Object dbLock = new Object();
	/** Wait of the remote connections, in ms, and its parameter (0: none). */
	int timeout = 0;
	long timeoutMs = 0L;
	private final Hashtable dirMaps = new Hashtable();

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

	private boolean relayOnly = false;

	/**
	 * The entries of basePath, filtered by {@link #setFilter}, into dstPath.
	 */
	public TransferTask4(TransferHost host, String name, String srcDevice, String srcKey, String basePath, String srcUser,
			String dstDevice, String dstKey, String dstPath, String dstUser, boolean ignoreCase, CommandType type)
	{
		this(host, srcDevice, srcKey, basePath, srcUser, dstDevice, dstKey, dstPath, dstUser, ignoreCase, type, true);
		this.displayName = TextUtil.nonNullOrDefault(name, "", true);
	}

	/**
	 * The folder srcPath as the folder dstPath.
	 */
	public TransferTask4(TransferHost host, String srcDevice, String srcKey, String srcPath, String srcUser,
			String dstDevice, String dstKey, String dstPath, String dstUser, boolean ignoreCase, CommandType type)
	{
		this(host, srcDevice, srcKey, srcPath, srcUser, dstDevice, dstKey, dstPath, dstUser, ignoreCase, type, false);
	}

	/**
	 * The folder srcPath, or with dirMapping its entries, into dstPath.
	 */
	public TransferTask4(TransferHost host, String srcDevice, String srcKey, String srcPath, String srcUser,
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
	public TransferTask4(TransferHost host, short id)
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
		this.srcPath = cmd.getPathName();
		this.dstKey = cmd.getTarget();
		this.dstPath = cmd.getTargetPathName();
		this.displayName = cmd.getAlias();
		this.commandType = cmd.getType();
		this.dirMapping = cmd.isMulti();
		this.caseInsensitive = cmd.isNoCaseFs();
		this.skipHidden = cmd.isSkipHidden();
		this.overwrite = cmd.isOverwrite();
		this.targetKey = cmd.getMessageId();
		this.waitId = cmd.getWaitId();
		this.waitSub = cmd.getWaitSub();
		this.waitTimeout = cmd.getWaitTimeout();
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
	 * Options of a local folder: hidden entries, excluded paths; keepOriginal keeps the source of
	 * a move.
	 */
	public void setFolderOptions(boolean followLinks, boolean includeHidden, HashSet excludePaths, boolean keepOriginal)
	{
		this.skipHidden = !includeHidden;
		this.selectAll = true;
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

	/** The wait that the sender registered for the files. */
	public void setTransferOptions(int id, int sub, long timeout)
	{
		this.waitId = id;
		this.waitSub = sub;
		this.waitTimeout = timeout;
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
			post(new InvalidPathDialog2(this));
			return false;
		}
		if (NetworkType.MOBILE == MediaUtils.getNetworkType() && !AppPrefs.getInstance().isUseMobileNetwork())
		{
			post(new MobileNetworkDialog2(this));
			return false;
		}
		if (taskId <= 0 && !registerJob())
		{
			post(new TransferFailDialog4(this));
			return false;
		}
		return true;
	}

	private boolean registerJob()
	{
		DownloadManager store = DownloadManager.getInstance();
		TransferCommand cmd = new TransferCommand();
		cmd.setType(commandType);
		cmd.setMode(dirMapping ? TransferMode.MULTI : TransferMode.DIR);
		cmd.setLabel(srcKey);
		cmd.setPath(srcPath);
		cmd.setAlias(displayName);
		cmd.setTarget(dstKey);
		cmd.setTargetPath(dstPath);
		cmd.setNoCaseFs(caseInsensitive);
		cmd.setSkipHidden(skipHidden);
		cmd.setFilterSet(filterSet != null && !filterSet.isEmpty());
		if (0 != waitId)
		{
			cmd.setWait(waitId, waitSub, waitTimeout);
		}
		if (0L != targetKey)
		{
			cmd.setMessageId(targetKey);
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
		if (0L != targetKey)
		{
			post(new RetryListUpdater(this));
		}
		return true;
	}

	/**
	 * Starts the listing thread of the job unless it runs already.
	 */
	private ResultCode startListing(TransferHost2 host2)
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
		if (srcKey.isEmpty())
		{
			Context ctx = (getHost() != null) ? getHost().getContext() : null;
			new LocalMediaThread(this, ctx, srcPath, dstPath, taskId, filterSet, dirMapping).start();
			return ResultCode.MRET_SUCCESS;
		}
		ResultHolder rh = new ResultHolder();
		Session source = DeviceConnector.connect(null, srcKey, srcUser, host2, relayOnly, rh, cancelChecker);
		Session target = null;
		if (source != null && ResultCode.MRET_SUCCESS == rh.returnCode && !dstKey.isEmpty())
		{
			target = DeviceConnector.connect(null, dstKey, dstUser, host2, relayOnly, rh, cancelChecker);
		}
		if (source == null || ResultCode.MRET_SUCCESS != rh.returnCode)
		{
			if (source != null)
			{
				source.release();
			}
			if (target != null)
			{
				target.release();
			}
			synchronized (SYNC_IDS)
			{
				SYNC_IDS.remove((short) taskId);
			}
			synchronized (pendingLock)
			{
				active = false;
			}
			return (rh.returnCode == null || ResultCode.MRET_SUCCESS == rh.returnCode) ? ResultCode.MRET_ERR_CONNECT_FAIL : rh.returnCode;
		}
		// The filter flags go through the thread's positional arguments: the include flag, the
		// hidden flag and the case flag.
		new RecursiveListThread(this, source, target, srcKey, srcPath, "", taskId, dstKey, dstPath, "",
				filterSet, !selectAll, skipHidden, caseInsensitive).start();
		return ResultCode.MRET_SUCCESS;
	}

	/**
	 * Lists the source tree below path, handing every page to handler; include, hidden and case
	 * are the filter options of the job.
	 */
	ResultCode runRecursive(FileTransferChannel channel, String name, String path, Set entries, boolean include,
			boolean hidden, boolean ignoreCase, int wait, Connector retry, CancelCallback cancel, ResultListener handler)
	{
		if (channel == null)
		{
			return ResultCode.MRET_ERR_INVALID_PARM;
		}
		ListDirRequest req = new ListDirRequest(channel, path, SortOrder.SortNone, true);
		req.setFilter(include, hidden, entries, ignoreCase);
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

	/** The file in which the folder names chosen for the job are kept. */
	File getListFile(int id)
	{
		return AppPrefs.getInstance().getChkDirMapForRecvFile(id);
	}

	/** Keeps the folder name map of the listing of job id. */
	void registerDirMap(int id, Hashtable map)
	{
		if (map != null)
		{
			dirMaps.put(Integer.valueOf(id), map);
		}
	}

	/** Writes one line "source folder TAB destination folder". */
	void writeDirEntry(TextFileWriter writer, String path, String altName)
	{
		if (writer != null)
		{
			writer.write(TextUtil.nonNullOrDefault(path, "", false) + "\t" + TextUtil.nonNullOrDefault(altName, "", false) + "\n");
		}
	}

	/**
	 * A free name for testName in the destination: asked on the destination device, or looked up
	 * here for this device.
	 */
	PathResponse resolveEntry(FileTransferChannel channel, Connector connector, String path, String testName)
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
		cmd.setCancelChecker(cancelChecker);
		cmd.execute();
		Object res = cmd.getResponse();
		return (res instanceof PathResponse) ? (PathResponse) res : null;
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
	protected void runTask(TransferHost2 host2)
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
				result = transferEntries(host2);
			}
		}
		finally
		{
			store.removePendingId(taskId);
		}
		finish(result);
	}

	/**
	 * When the destination folder exists, asks whether to merge into it or to take a free name.
	 * Returns false when the job is cancelled.
	 */
	private boolean askDestination(TransferHost2 host2)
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
		if (!waitFor(new DirExistDialogTask(this, true)) || !(accepted || declined))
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

	/**
	 * Transfers the pending entries while the listing adds more, until it has ended and a pass
	 * finds none.
	 */
	private ResultCode transferEntries(TransferHost2 host2)
	{
		DownloadManager store = DownloadManager.getInstance();
		ItemCopier copier = new ItemCopier(commandType, srcKey, srcUser, dstKey, dstUser,
				(getHost() != null) ? getHost().getContext() : null, cancelChecker);
		copier.setWait(waitId, waitSub, waitTimeout);
		MessageInfo info = store.newInfo();
		int failedInRow = 0;

		while (true)
		{
			if (cancelChecker.isCancelled3())
			{
				return ResultCode.MRET_ERR_CANCELED;
			}
			boolean listing;
			synchronized (SYNC_IDS)
			{
				listing = SYNC_IDS.contains((short) taskId);
			}
			List pending = pendingEntries(store, info);
			if (pending.isEmpty())
			{
				if (!listing)
				{
					synchronized (resultLock)
					{
						return lastResult;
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
				transferSub = Integer.parseInt(entry[0]);
				filePath = entry[1];
				String target = TextUtil.joinPath(dstPath, entry[2]);
				lastMessage = TextUtil.baseName(filePath);
				ResultCode rc = transferEntry(host2, copier, target);
				store.setLongResult(taskId, transferSub, rc);
				totalCount++;
				if (ResultCode.MRET_SUCCESS == rc)
				{
					sentCount++;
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
					errorCount++;
					errorDetail = filePath;
					if (DeviceConnector.breaksSession(rc) && ++failedInRow > 3)
					{
						post(new StopByErrorRunnable(this));
						return ResultCode.MRET_ERR_TRANSFER_STOPPED;
					}
				}
				if (getHost() != null)
				{
					getHost().notifyProgress(taskId, transferSub, store, getCreatedTime());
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
	private ResultCode transferEntry(TransferHost2 host2, ItemCopier copier, String target)
	{
		boolean ow = overwriteMode;
		boolean rn = skipMode;
		boolean permMobile = false;
		relayOnly = false;
		for (int attempt = 0; attempt < 8; attempt++)
		{
			ResultCode rc = copier.copy(host2, filePath, target, taskId, transferSub, ow, rn, permMobile, false, relayOnly);
			if (ResultCode.MRET_ERR_EXIST_ALREADY == rc)
			{
				if (cancelMode)
				{
					return ResultCode.MRET_ERR_SKIP;
				}
				fileName = TextUtil.baseName(target);
				overwriteRequested = false;
				skipRequested = false;
				if (!waitFor(new FileExistTask(this, true)) || !(overwriteRequested || skipRequested))
				{
					fileName = dstPath;
					return ResultCode.MRET_ERR_SKIP;
				}
				fileName = dstPath;
				ow = overwriteRequested;
				rn = skipRequested;
				continue;
			}
			if (ResultCode.MRET_ERR_REMOTEDEVICE_ON_MOBILENETWORK == rc && !permMobile)
			{
				dialogAnswered = false;
				mobileNetOk = false;
				if (!waitFor(new RemoteNetworkRunnable(this, true)) || !mobileNetOk)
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
	 * Posts a question and waits until its answer clears waiting. Without a screen the question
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
			waiting = true;
		}
		host.getHandler().post(question);
		if (host.getContext() == null)
		{
			return false;
		}
		synchronized (waitLock)
		{
			while (waiting)
			{
				if (cancelChecker.isCancelled3())
				{
					waiting = false;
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

	/**
	 * Stores the result of the job and shows it.
	 */
	private void finish(ResultCode result)
	{
		DownloadManager store = DownloadManager.getInstance();
		ResultCode stored = result;
		if (ResultCode.MRET_SUCCESS == result && errorCount > 0)
		{
			stored = ResultCode.MRET_ERR_DONE;
		}
		WaitSendInfo record = store.newRecord();
		synchronized (dbLock)
		{
			if (ResultCode.MRET_SUCCESS == store.loadRecord((short) taskId, record))
			{
				record.setLastResult(stored);
				record.setPaused(false);
				store.saveRecord(record);
			}
		}
		if (needsRetry)
		{
			store.removePendingId(taskId);
			needsRetry = false;
		}
		restarted = false;
		TransferHost host = getHost();
		if (host == null)
		{
			return;
		}
		if (ResultCode.MRET_SUCCESS == result)
		{
			host.notifyComplete(taskId, 0, store, getCreatedTime());
			net.zenvalin.store.ResultHolder holder = new net.zenvalin.store.ResultHolder();
			holder.result = result;
			post(new TransferDoneRunnable(this, TextUtil.baseName(srcPath), displayName, totalCount, holder));
		}
		else if (ResultCode.MRET_ERR_CANCELED == result)
		{
			host.notifyError(taskId, 0, store, getCreatedTime());
			post(new TransferCancelledRunnable(this, TextUtil.baseName(srcPath), displayName, totalCount));
		}
		else if (ResultCode.MRET_ERR_TRANSFER_STOPPED != result)
		{
			host.notifyError(taskId, 0, store, getCreatedTime());
			post(new TransferAlertRunnable(this, result, TextUtil.baseName(srcPath), true));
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
	String errorMessage(ResultCode result, String name, String detailText)
	{
		return DeviceConnector.errorText(getHost().getContext().getResources(), result, name, detailText);
	}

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
