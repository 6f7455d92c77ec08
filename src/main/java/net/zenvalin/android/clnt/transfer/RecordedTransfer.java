package net.zenvalin.android.clnt.transfer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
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
import net.zenvalin.store.WaitSendInfo;

/**
 * What the transfers kept as a job record of the {@link DownloadManager} share: the ends and the
 * record of the job, the wait the sender registered, the copy of one item with the questions it
 * puts to the user, the pending entries of a job of many files, and the notices.
 */
abstract class RecordedTransfer extends QueuedTransfer
{
	/**
	 * The folder that holds path, as the file lists name it: a PC's top folder is "/", where
	 * {@link TextUtil#parentPath} gives "".
	 */
	static String folderOf(String path)
	{
		return (0 == path.lastIndexOf('/')) ? "/" : TextUtil.parentPath(path);
	}

	/** Keys (upid) and users of the source and destination devices; empty for this device. */
	String srcKey = "";
	String srcUser = "";
	String dstKey = "";
	String dstUser = "";
	CommandType commandType = CommandType.GET;

	/** Job record id; 0 until the record is made. */
	int taskId = 0;
	/** Message whose files this task fetches; its entry learns the job id. */
	long mediaId = 0L;
	int waitId = 0;
	int waitSub = 0;
	long waitTimeout = 0L;

	/** The current item goes over the relay only, after a broken connection. */
	boolean relayOnly = false;

	// a job of many files
	int totalCount = 0;
	int skipCount = 0;
	final Object resultLock = new Object();
	private final Hashtable dirMaps = new Hashtable();

	RecordedTransfer(TransferHost host)
	{
		super(host);
	}

	/** The check that ends the run and its questions. */
	abstract CancelCallback cancelCheck();

	/** Whether a question is open; its answer clears it. */
	abstract boolean isAsking();

	abstract void setAsking(boolean asking);

	/**
	 * Asks about the existing target of the current item. Returns null when the user chose to
	 * overwrite (answer[0]) or to take another name (answer[1]), otherwise the result of the item.
	 */
	abstract ResultCode askExisting(String target, boolean[] answer);

	/** Asks about the remote mobile network; null when allowed, otherwise the result of the item. */
	abstract ResultCode askMobile(ResultCode rc);

	/** The received message whose files this task fetches. */
	public void setMediaId(long id)
	{
		this.mediaId = id;
	}

	/** The wait that the sender registered for the files: its id, sub id and time limit. */
	public void setTransferOptions(int id, int sub, long timeout)
	{
		this.waitId = id;
		this.waitSub = sub;
		this.waitTimeout = timeout;
	}

	/** This device is on a mobile network, which the settings do not allow. */
	static boolean mobileBlocked()
	{
		return NetworkType.MOBILE == MediaUtils.getNetworkType() && !AppPrefs.getInstance().isUseMobileNetwork();
	}

	/**
	 * Reads the stored job id into this task: its record, the type and the wait. Returns the
	 * command of the job, or null when the record does not load.
	 */
	TransferCommand readJob(short id, WaitSendInfo record)
	{
		if (id <= 0 || ResultCode.MRET_SUCCESS != DownloadManager.getInstance().loadRecord(id, record))
		{
			return null;
		}
		TransferCommand cmd = new TransferCommand(record.getFileName());
		this.taskId = id;
		this.srcKey = cmd.getLabel();
		this.srcUser = record.getHash();
		this.dstKey = cmd.getTarget();
		this.dstUser = record.getToken();
		this.commandType = cmd.getType();
		this.mediaId = cmd.getMessageId();
		this.waitId = cmd.getWaitId();
		this.waitSub = cmd.getWaitSub();
		this.waitTimeout = cmd.getWaitTimeout();
		return cmd;
	}

	/** The command of a new job record from path into targetPath. */
	TransferCommand newCommand(TransferMode mode, String path, String targetPath, long messageId)
	{
		TransferCommand cmd = new TransferCommand();
		cmd.setType(commandType);
		cmd.setMode(mode);
		cmd.setLabel(srcKey);
		cmd.setPath(path);
		cmd.setTarget(dstKey);
		cmd.setTargetPath(targetPath);
		if (0 != waitId)
		{
			cmd.setWait(waitId, waitSub, waitTimeout);
		}
		if (0L != messageId)
		{
			cmd.setMessageId(messageId);
		}
		return cmd;
	}

	/**
	 * Stores a new pending job record of cmd between the named devices, takes its id and shows it;
	 * update, where given, is posted then.
	 */
	boolean registerJob(TransferCommand cmd, String srcName, String dstName, Runnable update)
	{
		DownloadManager store = DownloadManager.getInstance();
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
		if (getHost() != null)
		{
			getHost().notifyProgress(taskId, 0, store, getCreatedTime());
		}
		if (update != null)
		{
			post(update);
		}
		return true;
	}

	/** Stores the result of the job record; lock guards the record. */
	void storeResult(ResultCode result, Object lock)
	{
		DownloadManager store = DownloadManager.getInstance();
		WaitSendInfo record = store.newRecord();
		synchronized (lock)
		{
			if (ResultCode.MRET_SUCCESS == store.loadRecord((short) taskId, record))
			{
				record.setLastResult(result);
				record.setPaused(false);
				store.saveRecord(record);
			}
		}
	}

	/**
	 * Shows the result of a job of many files: notice is posted unless the job stopped by errors,
	 * which has told it already.
	 */
	void showResult(ResultCode result, Runnable notice)
	{
		TransferHost host = getHost();
		if (host == null)
		{
			return;
		}
		if (ResultCode.MRET_SUCCESS == result)
		{
			host.notifyComplete(taskId, 0, DownloadManager.getInstance(), getCreatedTime());
		}
		else
		{
			host.notifyError(taskId, 0, DownloadManager.getInstance(), getCreatedTime());
		}
		if (ResultCode.MRET_ERR_TRANSFER_STOPPED != result)
		{
			post(notice);
		}
	}

	boolean post(Runnable r)
	{
		TransferHost host = getHost();
		if (host != null && host.getHandler() != null)
		{
			host.getHandler().post(r);
			return true;
		}
		return false;
	}

	ItemCopier newCopier()
	{
		ItemCopier copier = new ItemCopier(commandType, srcKey, srcUser, dstKey, dstUser,
				(getHost() != null) ? getHost().getContext() : null, cancelCheck());
		copier.setWait(waitId, waitSub, waitTimeout);
		return copier;
	}

	/**
	 * Copies src to target, asking the user again whenever the target exists or the remote device
	 * is on a mobile network, and trying once more over the relay after a broken connection. After
	 * eight tries the last result stands, or exhausted where it is given.
	 */
	ResultCode copyItem(SessionProvider host2, ItemCopier copier, String src, String target, int subId,
			boolean overwrite, boolean rename, boolean resume, ResultCode exhausted)
	{
		boolean permMobile = false;
		ResultCode rc = ResultCode.MRET_ERR_FAIL;
		relayOnly = false;
		for (int attempt = 0; attempt < 8; attempt++)
		{
			if (stopRequested())
			{
				return ResultCode.MRET_ERR_CANCELED;
			}
			rc = copier.copy(host2, src, target, taskId, subId, overwrite, rename, permMobile, resume, relayOnly);
			ResultCode answer = null;
			if (ResultCode.MRET_ERR_EXIST_ALREADY == rc)
			{
				boolean[] chosen = new boolean[2];
				answer = askExisting(target, chosen);
				overwrite = chosen[0];
				rename = chosen[1];
			}
			else if (ResultCode.MRET_ERR_REMOTEDEVICE_ON_MOBILENETWORK == rc && !permMobile)
			{
				answer = askMobile(rc);
				permMobile = true;
			}
			else if ((ResultCode.MRET_ERR_COMMUNICATION == rc || ResultCode.MRET_ERR_NOT_LOGIN == rc) && !relayOnly)
			{
				relayOnly = true;
			}
			else
			{
				return rc;
			}
			if (answer != null)
			{
				return answer;
			}
		}
		return (exhausted == null) ? rc : exhausted;
	}

	/** The user stopped the job; checked before every try of an item. */
	boolean stopRequested()
	{
		return false;
	}

	/**
	 * Posts a question and waits on lock until its answer clears the question. Without a screen
	 * the question records its result and false is returned.
	 */
	boolean waitFor(Object lock, Runnable question)
	{
		TransferHost host = getHost();
		if (host == null || host.getHandler() == null)
		{
			return false;
		}
		synchronized (lock)
		{
			setAsking(true);
		}
		host.getHandler().post(question);
		if (host.getContext() == null)
		{
			return false;
		}
		synchronized (lock)
		{
			while (isAsking())
			{
				if (cancelCheck().isCancelled3())
				{
					setAsking(false);
					return false;
				}
				try
				{
					lock.wait(3000L);
				}
				catch (InterruptedException e)
				{
					return false;
				}
			}
		}
		return true;
	}

	// ----------------------------------------------------------------------------------------
	// a job of many files: the listing adds entries to the record, the run transfers them

	/** Copies the pending entry subId from src to target; sets the current entry first. */
	ResultCode copyEntry(SessionProvider host2, ItemCopier copier, int subId, String src, String target)
	{
		return ResultCode.MRET_ERR_NOT_SUPPORT;
	}

	/** Counts an entry that arrived, or one that neither arrived, was skipped nor ended the job. */
	void countEntry(boolean arrived)
	{
	}

	/** The result of the listing, read under resultLock once it has ended. */
	ResultCode listingResult()
	{
		return ResultCode.MRET_SUCCESS;
	}

	/** More than three entries in a row broke the connection: the job stops. */
	void stopByErrors()
	{
	}

	/**
	 * Transfers the pending entries into dstDir while the listing (its job id in listing) adds
	 * more, until it has ended and a pass finds none; then the listing's result stands.
	 */
	ResultCode transferEntries(SessionProvider host2, Set listing, String dstDir)
	{
		DownloadManager store = DownloadManager.getInstance();
		ItemCopier copier = newCopier();
		MessageInfo info = store.newInfo();
		int failedInRow = 0;

		while (true)
		{
			if (cancelCheck().isCancelled3())
			{
				return ResultCode.MRET_ERR_CANCELED;
			}
			boolean working;
			synchronized (listing)
			{
				working = listing.contains((short) taskId);
			}
			List pending = entries(store, info, true);
			if (pending.isEmpty())
			{
				if (!working)
				{
					synchronized (resultLock)
					{
						return listingResult();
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
				int subId = Integer.parseInt(entry[0]);
				ResultCode rc = copyEntry(host2, copier, subId, entry[1], TextUtil.joinPath(dstDir, entry[2]));
				store.setLongResult(taskId, subId, rc);
				totalCount++;
				if (ResultCode.MRET_SUCCESS == rc)
				{
					countEntry(true);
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
					countEntry(false);
					if (DeviceConnector.breaksSession(rc) && ++failedInRow > 3)
					{
						stopByErrors();
						return ResultCode.MRET_ERR_TRANSFER_STOPPED;
					}
				}
				if (getHost() != null)
				{
					getHost().notifyProgress(taskId, subId, store, getCreatedTime());
				}
			}
		}
	}

	/**
	 * Connects the source where it is a remote device, then the destination where it is. Where one
	 * fails both are released, the job id leaves listing and null is returned, the failure in rh.
	 */
	Session[] connectEnds(SessionProvider host2, Set listing, ResultHolder rh)
	{
		Session source = null;
		Session target = null;
		rh.returnCode = ResultCode.MRET_SUCCESS;
		if (!srcKey.isEmpty())
		{
			source = DeviceConnector.connect(null, srcKey, srcUser, host2, relayOnly, rh, cancelCheck(), waitId, waitTimeout);
		}
		if (ResultCode.MRET_SUCCESS == rh.returnCode && !dstKey.isEmpty())
		{
			target = DeviceConnector.connect(null, dstKey, dstUser, host2, relayOnly, rh, cancelCheck());
		}
		if (ResultCode.MRET_SUCCESS == rh.returnCode && (srcKey.isEmpty() || source != null))
		{
			return new Session[] { source, target };
		}
		if (source != null)
		{
			source.release();
		}
		if (target != null)
		{
			target.release();
		}
		synchronized (listing)
		{
			listing.remove((short) taskId);
		}
		rh.returnCode = (rh.returnCode == null || ResultCode.MRET_SUCCESS == rh.returnCode) ? ResultCode.MRET_ERR_CONNECT_FAIL : rh.returnCode;
		return null;
	}

	/** Entry id, source path and destination name of every entry of the job, or only of the pending ones. */
	List entries(DownloadManager store, MessageInfo info, boolean pendingOnly)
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
				if (!pendingOnly || ResultCode.MRET_PENDING == info.getStatus())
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

	/** Lists the remote folder path with the given filter, handing every page to handler. */
	ResultCode listRemote(FileTransferChannel channel, String path, boolean include, boolean hidden, Set entries,
			boolean ignoreCase, Connector retry, CancelCallback cancel, ResultListener handler)
	{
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
		cmd.setCancelChecker(cancelCheck());
		cmd.execute();
		Object res = cmd.getResponse();
		return (res instanceof PathResponse) ? (PathResponse) res : null;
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

	/** Text for a failed or cancelled item. */
	String errorMessage(ResultCode result, String name, String detailText)
	{
		return DeviceConnector.errorText(getHost().getContext().getResources(), result, name, detailText);
	}

	/**
	 * Posts a notification that opens the given screen, unless a session screen is in front.
	 * Every call replaces the previous one; alert marks it with sound and light.
	 */
	public synchronized void showNotification(Context context, Context target, String title, String message, boolean alert)
	{
		postNotice(context, target, title, message, alert);
	}

	static void postNotice(Context context, Context target, String title, String message, boolean alert)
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
