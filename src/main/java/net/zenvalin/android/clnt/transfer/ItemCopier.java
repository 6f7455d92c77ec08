package net.zenvalin.android.clnt.transfer;

import android.content.Context;

import java.io.File;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.DownloadTask;
import net.zenvalin.android.clnt.command.FileTransferTask;
import net.zenvalin.android.clnt.command.RemoteCopyTask;
import net.zenvalin.android.clnt.command.PutTask;
import net.zenvalin.android.clnt.command.RemoveCommand;
import net.zenvalin.http.ResultHolder;
import net.zenvalin.response.BaseResponse;

/**
 * Copies one file between two ends, each this device (empty key) or a remote device: GET
 * downloads, PUT uploads, CP and MV copy or move. A remote-to-remote copy runs on the device when
 * both ends are the same device, and through the cache otherwise. The progress of the file is kept
 * in the job record taskId (and its entry subId) of the DownloadManager.
 */
final class ItemCopier
{
	private final CommandType type;
	private final String sourceKey;
	private final String sourceUser;
	private final String destKey;
	private final String destUser;
	private final Context context;
	private final CancelCallback cancel;
	private int waitId = 0;
	private int waitSub = 0;
	private long waitTimeout = 0L;

	ItemCopier(CommandType type, String sourceKey, String sourceUser, String destKey, String destUser,
			Context context, CancelCallback cancel)
	{
		this.type = (type == null) ? CommandType.GET : type;
		this.sourceKey = TextUtil.nonNullOrDefault(sourceKey, "", true);
		this.sourceUser = TextUtil.nonNullOrDefault(sourceUser, "", true);
		this.destKey = TextUtil.nonNullOrDefault(destKey, "", true);
		this.destUser = TextUtil.nonNullOrDefault(destUser, "", true);
		this.context = context;
		this.cancel = cancel;
	}

	/** The wait the sender registered for the file, sent with the request. */
	void setWait(int id, int sub, long timeout)
	{
		this.waitId = id;
		this.waitSub = sub;
		this.waitTimeout = timeout;
	}

	ResultCode copy(SessionProvider host2, String src, String dst, int taskId, int subId, boolean overwrite,
			boolean rename, boolean permMobile, boolean resume, boolean relayOnly)
	{
		boolean srcLocal = sourceKey.isEmpty();
		boolean dstLocal = destKey.isEmpty();
		boolean move = CommandType.MV == type;

		if (CommandType.GET == type || ((CommandType.CP == type || move) && dstLocal && !srcLocal))
		{
			ResultCode rc = download(host2, src, new File(dst), taskId, subId, move, overwrite, rename, permMobile, resume, relayOnly);
			return (move && ResultCode.MRET_SUCCESS == rc) ? removeSource(host2, src, relayOnly) : rc;
		}
		if (CommandType.PUT == type || ((CommandType.CP == type || move) && srcLocal && !dstLocal))
		{
			ResultCode rc = upload(host2, new File(src), dst, taskId, overwrite, rename, permMobile, resume, relayOnly);
			if (move && ResultCode.MRET_SUCCESS == rc)
			{
				new File(src).delete();
			}
			return rc;
		}
		if (CommandType.CP == type || move)
		{
			if (srcLocal)
			{
				FileTransferTask local = new FileTransferTask(context, src, dst, !move, DownloadManager.getInstance());
				if (subId > 0)
				{
					local.setTaskIds(taskId, subId);
				}
				else
				{
					local.setTaskId(taskId);
				}
				local.setOverwrite(overwrite);
				local.setCreateDirs(true);
				local.setAutoRename(rename);
				local.setResume(resume, resume);
				local.setCancelChecker(cancel);
				local.execute();
				return resultOf(local.getResponse());
			}
			if (sourceKey.equals(destKey) && sourceUser.equals(destUser))
			{
				return copyOnDevice(host2, src, dst, taskId, subId, overwrite, rename, permMobile, resume, relayOnly);
			}
			return copyBetweenDevices(host2, src, dst, taskId, subId, overwrite, rename, permMobile, relayOnly);
		}
		return ResultCode.MRET_ERR_NOT_SUPPORT;
	}

	private ResultCode download(SessionProvider host2, String remotePath, File target, int taskId, int subId,
			boolean removeSource, boolean overwrite, boolean rename, boolean permMobile, boolean resume, boolean relayOnly)
	{
		ResultHolder rh = new ResultHolder();
		Session session = open(host2, sourceKey, sourceUser, relayOnly, rh);
		if (session == null)
		{
			return rh.returnCode;
		}
		target.getAbsoluteFile().getParentFile().mkdirs();
		DownloadTask cmd = new DownloadTask(session.getConnection(), remotePath, target, removeSource, 0, context, 1, 1,
				DownloadManager.getInstance());
		if (subId > 0)
		{
			cmd.setSubTask(taskId, subId);
		}
		else
		{
			cmd.setTaskId(taskId);
		}
		cmd.setOverwrite(overwrite);
		cmd.setAutoRename(rename);
		cmd.setResume(resume, resume);
		cmd.setPermMobile(permMobile);
		if (0 != waitId)
		{
			cmd.setWaitId(waitId, waitSub);
		}
		return run(session, cmd);
	}

	private ResultCode upload(SessionProvider host2, File source, String remotePath, int taskId, boolean overwrite,
			boolean rename, boolean permMobile, boolean resume, boolean relayOnly)
	{
		if (!source.isFile())
		{
			return ResultCode.MRET_ERR_SRC_NO_EXIST;
		}
		ResultHolder rh = new ResultHolder();
		Session session = open(host2, destKey, destUser, relayOnly, rh);
		if (session == null)
		{
			return rh.returnCode;
		}
		PutTask cmd = new PutTask(session.getConnection(), context, source.getName(), remotePath, source, 0);
		cmd.setTaskId(taskId);
		cmd.setOverwrite(overwrite);
		cmd.setMakeDirs(true);
		cmd.setRename(rename);
		cmd.setPermMobile(permMobile);
		cmd.setRetry(true, resume);
		return run(session, cmd);
	}

	private ResultCode copyOnDevice(SessionProvider host2, String src, String dst, int taskId, int subId, boolean overwrite,
			boolean rename, boolean permMobile, boolean resume, boolean relayOnly)
	{
		ResultHolder rh = new ResultHolder();
		Session session = open(host2, sourceKey, sourceUser, relayOnly, rh);
		if (session == null)
		{
			return rh.returnCode;
		}
		RemoteCopyTask cmd = new RemoteCopyTask(session.getConnection(), TextUtil.baseName(src), TextUtil.parentPath(src),
				TextUtil.baseName(dst), TextUtil.parentPath(dst), CommandType.CP == type, 1, 1);
		if (subId > 0)
		{
			cmd.setSecondaryJob(taskId, subId);
		}
		else
		{
			cmd.setJobId(taskId);
		}
		if (0 != waitId)
		{
			cmd.setWaitInfo(waitId, waitSub, waitTimeout);
		}
		cmd.setOverwrite(overwrite);
		cmd.setMkdirs(true);
		cmd.setRename(rename);
		cmd.setPermMobile(permMobile);
		cmd.setRetry(true, resume);
		return run(session, cmd);
	}

	/**
	 * The file comes down to the cache and goes up to the destination; a move then removes the
	 * source.
	 */
	private ResultCode copyBetweenDevices(SessionProvider host2, String src, String dst, int taskId, int subId,
			boolean overwrite, boolean rename, boolean permMobile, boolean relayOnly)
	{
		if (context == null)
		{
			return ResultCode.MRET_ERR_FAIL;
		}
		File temp = new File(context.getCacheDir(), "transfer_" + taskId + "_" + subId + "_" + TextUtil.baseName(src));
		try
		{
			ResultCode rc = download(host2, src, temp, taskId, subId, false, true, false, permMobile, false, relayOnly);
			if (ResultCode.MRET_SUCCESS != rc)
			{
				return rc;
			}
			rc = upload(host2, temp, dst, taskId, overwrite, rename, permMobile, false, relayOnly);
			if (ResultCode.MRET_SUCCESS != rc || CommandType.MV != type)
			{
				return rc;
			}
			return removeSource(host2, src, relayOnly);
		}
		finally
		{
			temp.delete();
		}
	}

	/** Removes the source file of a move from its remote device once the file has arrived. */
	private ResultCode removeSource(SessionProvider host2, String src, boolean relayOnly)
	{
		ResultHolder rh = new ResultHolder();
		Session session = open(host2, sourceKey, sourceUser, relayOnly, rh);
		if (session == null)
		{
			return rh.returnCode;
		}
		return run(session, new RemoveCommand(session.getConnection(), src, false, true, false, false, false));
	}

	/** Removes the source folder path of a move where the move has emptied it. */
	void removeFolder(SessionProvider host2, String path, boolean relayOnly)
	{
		if (sourceKey.isEmpty())
		{
			new File(path).delete();
		}
		else
		{
			removeSource(host2, path, relayOnly);
		}
	}

	/**
	 * A session to the device key; where it does not connect, null with the session released and
	 * the failure in rh.
	 */
	private Session open(SessionProvider host2, String key, String user, boolean relayOnly, ResultHolder rh)
	{
		Session session = DeviceConnector.connect(null, key, user, host2, relayOnly, rh, cancel,
				key.equals(sourceKey) ? waitId : 0, waitTimeout);
		if (session == null || ResultCode.MRET_SUCCESS != rh.returnCode)
		{
			release(session);
			rh.returnCode = (rh.returnCode == null || ResultCode.MRET_SUCCESS == rh.returnCode) ? ResultCode.MRET_ERR_CONNECT_FAIL : rh.returnCode;
			return null;
		}
		return session;
	}

	/** Runs cmd with the cancel check, then releases session. */
	private ResultCode run(Session session, CancellableRequest cmd)
	{
		try
		{
			cmd.setCancelChecker(cancel);
			cmd.execute();
			return resultOf(cmd.getResponse());
		}
		finally
		{
			release(session);
		}
	}

	static ResultCode resultOf(Object response)
	{
		if (!(response instanceof BaseResponse))
		{
			return ResultCode.MRET_ERR_FAIL;
		}
		return ResultCode.fromCode(((BaseResponse) response).getResCode());
	}

	private static void release(Session session)
	{
		if (session != null)
		{
			session.release();
		}
	}
}
