package net.zenvalin.android.clnt.transfer;

import android.content.Context;
import android.content.DialogInterface;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.ExternalStorage;
import net.zenvalin.store.IntHolder;
import net.zenvalin.store.StringHolder;

/**
 * Sends one item of a stored near-device send job again (the job jobId of the send store, its
 * item fileId; 0 for the whole job). The callers mark the item pending first; the run hands the
 * job to a {@link SendNearFileWork} rebuilt from its record, which sends the pending items to the
 * device the callback reports, and reports through the same callback.
 */
public class TransferJob extends AbstractTransferTask
{
	final int jobId;
	final int fileId;
	/** Name of the item. */
	final String filePath;
	/** Name shown in the notices. */
	final String fullPath;
	private final int flags;
	private final boolean chainBytes;
	private final boolean isBack;

	TransferCallback callback = null;

	final Object lock = new Object();
	boolean waiting = false;
	boolean paused = false;
	boolean stopped = false;
	boolean resume = false;
	boolean restart = false;
	boolean registered = false;
	int retryCount = 0;

	DialogInterface.OnDismissListener dismissListener = new DialogDismissHandler(this);
	final TransferCancelCheck cancelCheck = new TransferCancelCheck(this);

	/** The job that sends the item; made when the first stage finds the device. */
	private SendNearFileWork work = null;

	public TransferJob(TransferHost host, String fileName, int flags, short jobId, int fileId, boolean chainBytes, boolean isBack)
	{
		super(host);
		this.filePath = TextUtil.nonNullOrDefault(fileName, "", true);
		this.fullPath = this.filePath;
		this.flags = flags;
		this.jobId = jobId;
		this.fileId = fileId;
		this.chainBytes = chainBytes;
		this.isBack = isBack;
	}

	/** The screen that follows the send; it also tells the address of the device. */
	public void setCallback(TransferCallback callback)
	{
		this.callback = callback;
	}

	/**
	 * Finds the device through the callback and rebuilds the job from its record.
	 */
	@Override
	protected boolean tryTransfer()
	{
		if (jobId <= 0 || callback == null || cancelCheck.isCancelled3())
		{
			return false;
		}
		StringHolder address = new StringHolder();
		IntHolder port = new IntHolder();
		if (!callback.matchesSession(address, port) || address.text == null || address.text.isEmpty())
		{
			return false;
		}
		work = new SendNearFileWork(getHost(), address.text, port.count, (short) jobId);
		work.setListener(callback);
		registered = work.tryTransfer();
		return registered;
	}

	@Override
	protected void runTask(SessionProvider host2)
	{
		if (work != null && registered)
		{
			work.runTask(host2);
		}
		registered = false;
		refreshView();
	}

	/** Lets the screen show the new state of the job. */
	void refreshView()
	{
		TransferHost host = getHost();
		if (host != null)
		{
			host.notifyProgress(jobId, fileId, ExternalStorage.getInstance(), getCreatedTime());
		}
		if (restart)
		{
			restart = false;
			start();
		}
	}

	/** After a dialog closed without an answer: the screen is refreshed and a paused job waits. */
	void notifyUiRefresh(boolean pause)
	{
		synchronized (lock)
		{
			paused = pause;
			waiting = false;
			lock.notify();
		}
		refreshView();
	}

	/** Text for a failed or cancelled item. */
	String getErrorMessage(ResultCode result, String srcPath, String dstPath)
	{
		return DeviceConnector.errorText(getHost().getContext().getResources(), result, srcPath, dstPath);
	}

	/**
	 * Posts a notification that opens the given screen, unless a session screen is in front.
	 */
	public synchronized void showNotification(Context context, Context target, String title, String message, boolean alert)
	{
		RecordedTransfer.postNotice(context, target, title, message, alert);
	}

	@Override
	public CopyMode getCopyMode()
	{
		return CopyMode.FULL;
	}
}
