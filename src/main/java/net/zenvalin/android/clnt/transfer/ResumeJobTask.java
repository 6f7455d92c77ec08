package net.zenvalin.android.clnt.transfer;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.store.MsgType;
import net.zenvalin.store.StoreBase;
import net.zenvalin.store.WaitSendInfo;

/**
 * Continues a stored job that stopped, by its id (and the entry subTaskId of a multi-item job).
 * The first stage reads the job record and picks the task kind that runs it; the run hands that
 * task to the host's thread, which queues it.
 */
public class ResumeJobTask extends AbstractTransferTask
{
	final short taskId;
	final int subTaskId;
	private final StoreBase store;

	/** The task that continues the job; null until the record has been read. */
	AbstractTransferTask delegate = null;

	CancelCallback cancelCallback = new ResumeJobCancelCallback(this);

	public ResumeJobTask(TransferHost host, short taskId, int subTaskId, StoreBase store)
	{
		super(host);
		this.taskId = taskId;
		this.subTaskId = subTaskId;
		this.store = (store == null) ? DownloadManager.getInstance() : store;
	}

	/**
	 * Queues the task; the same as {@link #start()}.
	 */
	public boolean execute()
	{
		return start();
	}

	/**
	 * Reads the job record and makes the task that continues it. Jobs of the device-to-device
	 * stores cannot be continued from here, since their peer address is not stored.
	 */
	@Override
	protected boolean tryTransfer()
	{
		delegate = null;
		if (taskId <= 0 || store != DownloadManager.getInstance())
		{
			return false;
		}
		WaitSendInfo record = store.newRecord();
		if (ResultCode.MRET_SUCCESS != store.loadRecord(taskId, record))
		{
			return false;
		}
		TransferCommand cmd = new TransferCommand(record.getFileName());
		CommandType type = cmd.getType();
		TransferHost host = getHost();

		if (CommandType.GET == type || CommandType.PUT == type || CommandType.CP == type || CommandType.MV == type)
		{
			if (subTaskId > 0)
			{
				delegate = new TransferTask(host, taskId, subTaskId, true, true);
			}
			else if (cmd.isDirOrMulti())
			{
				delegate = new FolderTransferTask(host, taskId);
			}
			else if (cmd.isMultiList())
			{
				delegate = new ExtractTaskAction(host, taskId);
			}
			else
			{
				delegate = new TransferTask(host, taskId, true, true);
			}
		}
		else if (CommandType.MKFILE == type && cmd.getStreamingTag().startsWith("streaming"))
		{
			delegate = new TransformTask(host, taskId);
		}
		else if (CommandType.SENDFILE == type && MsgType.SendFileMsg == record.getMessageType())
		{
			delegate = (subTaskId > 0) ? new SendFileWork(host, taskId, subTaskId) : new SendFileWork(host, taskId, false);
		}
		return delegate != null;
	}

	@Override
	protected void runTask(SessionProvider host2)
	{
		TransferHost host = getHost();
		if (host != null && host.getHandler() != null)
		{
			host.getHandler().post(new ResumeJobRunner(this));
		}
		else
		{
			startTransfer();
		}
	}

	/**
	 * Queues the task that continues the job.
	 */
	void startTransfer()
	{
		if (delegate != null)
		{
			delegate.start();
		}
	}

	@Override
	public CopyMode getCopyMode()
	{
		return CopyMode.NONE;
	}
}
