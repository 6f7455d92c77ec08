package net.zenvalin.android.clnt.transfer;

import android.content.res.Resources;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.CachedSession;
import net.zenvalin.android.client.common.DeviceInfoCache;
import net.zenvalin.android.client.common.BandwidthMode;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.SourceRegistry;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.CheckFreeDataCommand;
import net.zenvalin.android.clnt.command.CrossKeyConnect;
import net.zenvalin.android.clnt.command.Login;
import net.zenvalin.android.clnt.command.OpenConnCommand;
import net.zenvalin.android.clnt.command.SocketCommand;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.http.ConnectionMode;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.ResultHolder;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.DeviceInfo;

/**
 * What the item, folder and batch transfers share: an authenticated session to a remote device,
 * and the text shown for a transfer result.
 */
final class DeviceConnector
{
	private DeviceConnector()
	{
	}

	/**
	 * Returns a session for deviceId and userId that is logged in on the device, with the outcome
	 * in rh. A session of another device or user is released first. The same steps as a transform
	 * job: the host resolves the session through the account center, a channel that is not up yet
	 * learns whether the relay may be used, the device login runs once per session, and the center
	 * is asked to open the connection when the link was down. The caller releases the session.
	 */
	static Session connect(Session current, String deviceId, String userId, SessionProvider host,
			boolean forceRelay, ResultHolder rh, CancelCallback cancel)
	{
		return connect(current, deviceId, userId, host, forceRelay, rh, cancel, 0, 0L);
	}

	/**
	 * As above; a nonzero waitId names in the login the wait (its id and long id, the expiry) under
	 * which another user's device lets this one fetch the files it sent.
	 */
	static Session connect(Session current, String deviceId, String userId, SessionProvider host,
			boolean forceRelay, ResultHolder rh, CancelCallback cancel, int waitId, long waitTs)
	{
		Session sess = current;
		ResultCode respCode = ResultCode.MRET_SUCCESS;
		TransferChannel center = null;

		if (rh == null)
		{
			rh = new ResultHolder();
		}
		if (deviceId == null || userId == null || host == null)
		{
			rh.returnCode = ResultCode.MRET_ERR_INVALID_PARM;
			return sess;
		}

		if (sess != null && (!sess.getSessionId().equals(deviceId) || !sess.getUserId().equals(userId)))
		{
			sess.release();
			sess = null;
		}

		if (sess == null)
		{
			rh.returnCode = ResultCode.MRET_SUCCESS;
			sess = host.resolveEntry(deviceId, userId, rh, cancel);
			if (sess == null)
			{
				if (rh.returnCode == null || ResultCode.MRET_SUCCESS == rh.returnCode)
				{
					rh.returnCode = ResultCode.MRET_ERR_CONNECT_FAIL;
				}
				return null;
			}
		}

		try
		{
			FileTransferChannel tch = sess.getConnection();
			boolean linkAlive = tch.isConnected();

			if (!linkAlive)
			{
				center = new TransferChannel();
				center.setRemoteAddress(AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort());
				CancellableRequest fcmd = new CheckFreeDataCommand(center, 10000000L, AppPrefs.getInstance().getUserId(),
						AppPrefs.getInstance().getPassword(), AppPrefs.getInstance().getEncryptionKey());
				fcmd.setCancelChecker(cancel);
				fcmd.execute();
				BaseResponse stat = (BaseResponse) fcmd.getResponse();
				tch.setNoRelay(ResultCode.MRET_SUCCESS.getCode() != stat.getResCode());
			}

			if (!sess.isInUse())
			{
				if (AppPrefs.getInstance().getBandwidthMode() == BandwidthMode.P2PONLY)
				{
					tch.setConnectMode(ConnectionMode.TCPPTPONLY);
				}
				else if (forceRelay)
				{
					tch.setConnectMode(ConnectionMode.TCPRELAYONLY);
				}
				else
				{
					tch.setConnectMode(ConnectionMode.BESTEFFORT);
				}

				CachedSession guest = DeviceInfoCache.getInstance().find(userId);
				if (guest == null)
				{
					respCode = ResultCode.MRET_ERR_NOT_LOGIN;
				}
				else
				{
					DeviceInfo bi = SourceRegistry.getInstance().findItem(userId, deviceId);
					CancellableRequest kcmd = new CrossKeyConnect(tch, ((bi != null && !bi.isPushSupport()) ? null : center),
							guest.getAuthId(), guest.getAuthKey());
					kcmd.setCancelChecker(cancel);
					kcmd.execute();
					BaseResponse stat = (BaseResponse) kcmd.getResponse();
					if (ResultCode.MRET_SUCCESS.getCode() != stat.getResCode())
					{
						respCode = ResultCode.MRET_ERR_NOT_LOGIN;
					}
					else
					{
						tch.setSessionKey(guest.getSessionKey());
						Login lcmd;
						if (userId.isEmpty())
						{
							lcmd = new Login(tch, AppPrefs.getInstance().getUserId(), AppPrefs.getInstance().getEncryptionKey(),
									AppPrefs.getInstance().getPassword(), null, true, center);
							lcmd.setSuperUser(true);
						}
						else
						{
							lcmd = new Login(tch, AppPrefs.getInstance().getUserId(), AppPrefs.getInstance().getEncryptionKey(),
									AppPrefs.getInstance().getPassword(), null, !userId.equals(AppPrefs.getInstance().getUserId()), center);
						}
						if (0 != waitId)
						{
							lcmd.setWait(waitId, waitTs);
						}
						((SocketCommand) lcmd).setVerifyReply(true);
						lcmd.setCancelChecker(cancel);
						lcmd.execute();
						AppStatusResponse reply = (AppStatusResponse) lcmd.getResponse();
						if (ResultCode.MRET_SUCCESS.getCode() != reply.getResCode())
						{
							respCode = (ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == reply.getResCode())
									? ResultCode.MRET_ERR_SERVER_DISABLED : ResultCode.MRET_ERR_NOT_LOGIN;
						}
						else
						{
							sess.setInUse(true, reply.getSessionData());
						}
					}
				}
			}

			if (ResultCode.MRET_SUCCESS == respCode && !linkAlive && tch.isReady())
			{
				if (center == null)
				{
					center = new TransferChannel();
					center.setRemoteAddress(AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort());
				}
				CancellableRequest ocmd = new OpenConnCommand(center, tch.getRemoteAddress(), 0L, AppPrefs.getInstance().getUserId(),
						AppPrefs.getInstance().getPassword(), AppPrefs.getInstance().getEncryptionKey());
				ocmd.setCancelChecker(cancel);
				ocmd.execute();
				respCode = ResultCode.fromCode(((BaseResponse) ocmd.getResponse()).getResCode());
			}
		}
		finally
		{
			if (center != null)
			{
				center.release();
			}
		}

		rh.returnCode = respCode;
		return sess;
	}

	/**
	 * True for the results after which a session cannot be used again.
	 */
	static boolean breaksSession(ResultCode code)
	{
		return ResultCode.MRET_ERR_CANCELED == code || ResultCode.MRET_ERR_NOT_LOGIN == code
				|| ResultCode.MRET_ERR_COMMUNICATION == code || ResultCode.MRET_ERR_CONNECT_FAIL == code
				|| ResultCode.MRET_ERR_PEER_NOT_FOUND == code || ResultCode.MRET_ERR_PENDING == code
				|| ResultCode.MRET_PENDING == code;
	}

	/**
	 * The text for a transfer result; srcPath and dstPath fill the messages that name a path.
	 */
	static String errorText(Resources resources, ResultCode result, String srcPath, String dstPath)
	{
		srcPath = TextUtil.nonNullOrDefault(srcPath, "", false);
		dstPath = TextUtil.nonNullOrDefault(dstPath, "", false);
		if (ResultCode.MRET_ERR_CANCELED == result) {
			return resources.getString(R.string.transfercancel_msg_f, srcPath);
		} else if (ResultCode.MRET_ERR_TRANSFER_STOPPED == result) {
			return resources.getString(R.string.transferstop_msg_f, srcPath);
		} else if (ResultCode.MRET_ERR_INVALID_PATH == result) {
			return resources.getString(R.string.transferfail_invalid_path_msg);
		} else if (ResultCode.MRET_ERR_INVALID_SRCPATH == result) {
			return resources.getString(R.string.transferfail_invalid_srcpath_msg_f, srcPath);
		} else if (ResultCode.MRET_ERR_INVALID_DSTPATH == result) {
			return resources.getString(R.string.transferfail_invalid_dstpath_msg_f, dstPath);
		} else if (ResultCode.MRET_ERR_NO_EXIST == result) {
			return resources.getString(R.string.transferfail_noexist_msg);
		} else if (ResultCode.MRET_ERR_SRC_NO_EXIST == result) {
			return resources.getString(R.string.transferfail_src_noexist_msg_f, srcPath);
		} else if (ResultCode.MRET_ERR_DST_NO_EXIST == result) {
			return resources.getString(R.string.transferfail_dst_noexist_msg_f, dstPath);
		} else if (ResultCode.MRET_ERR_PERMISSION == result) {
			return resources.getString(R.string.transferfail_nopermission_msg);
		} else if (ResultCode.MRET_ERR_PERMISSION_FOR_JOB == result) {
			return resources.getString(R.string.transferfail_job_nopermission_msg);
		} else if (ResultCode.MRET_ERR_PERMISSION_FOR_SRC == result) {
			String path = TextUtil.parentPath(srcPath);
			return resources.getString(R.string.transferfail_src_nopermission_msg_f, path.isEmpty() ? srcPath : path);
		} else if (ResultCode.MRET_ERR_PERMISSION_FOR_DST == result) {
			String path = TextUtil.parentPath(dstPath);
			return resources.getString(R.string.transferfail_dst_nopermission_msg_f, path.isEmpty() ? dstPath : path);
		} else if (ResultCode.MRET_ERR_MODIFY_OTHERS == result) {
			return resources.getString(R.string.transferfail_modify_others_msg);
		} else if (ResultCode.MRET_ERR_MODIFY_OTHERS_FOR_JOB == result) {
			return resources.getString(R.string.transferfail_modify_others_job_msg);
		} else if (ResultCode.MRET_ERR_MODIFY_OTHERS_FOR_SRC == result) {
			return resources.getString(R.string.transferfail_modify_others_src_msg_f, srcPath);
		} else if (ResultCode.MRET_ERR_MODIFY_OTHERS_FOR_DST == result) {
			return resources.getString(R.string.transferfail_modify_others_dst_msg_f, dstPath);
		} else if (ResultCode.MRET_ERR_OUTOFDATA == result) {
			return resources.getString(R.string.transferfail_nodata_for_relaysvr_msg_f, srcPath);
		} else if (ResultCode.MRET_ERR_NO_SPACE == result) {
			return resources.getString(R.string.transferfail_nospace_for_file_msg_f, srcPath);
		} else if (ResultCode.MRET_ERR_PERMISSION_FOR_MOBILE == result) {
			return resources.getString(R.string.fail_nopermission_for_mobile_msg);
		} else if (ResultCode.MRET_ERR_OVER_DOWNLOAD_LIMIT == result) {
			return resources.getString(R.string.fail_download_already_by_other_device_msg);
		} else if (ResultCode.MRET_ERR_EXPIRED == result) {
			return resources.getString(R.string.fail_download_time_expired_msg);
		} else if (ResultCode.MRET_ERR_CONNECT_ON_MOBILENETWORK == result) {
			return resources.getString(R.string.fail_transfer_on_mobile_msg);
		} else if (ResultCode.MRET_ERR_SERVER_DISABLED == result) {
			return resources.getString(R.string.zenvalin_file_server_disabled_msg);
		} else if (ResultCode.MRET_ERR_COMMUNICATION == result || ResultCode.MRET_ERR_NOT_LOGIN == result) {
			return resources.getString(R.string.transferfail_comm_msg_f, srcPath);
		} else if (ResultCode.MRET_ERR_SKIP == result) {
			return resources.getString(R.string.transferfail_skip_msg_f, srcPath);
		} else if (ResultCode.MRET_ERR_INVALID_DEVICE == result) {
			return resources.getString(R.string.transferfail_invalid_device);
		}
		return resources.getString(R.string.transferfail_msg_f, srcPath);
	}
}
