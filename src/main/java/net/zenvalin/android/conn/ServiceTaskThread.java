package net.zenvalin.android.conn;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.os.PowerManager;

import java.nio.ByteBuffer;
import java.util.List;

import app.archive.ResultCode;
import app.archive.TextUtil;
import app.net.util.NetUtil;
import net.zenvalin.android.clnt.ZenvaLinApplication;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.SeedRequest;
import net.zenvalin.android.clnt.command.LoginCommand;
import net.zenvalin.android.clnt.command.EncKeyRequest;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;
import net.zenvalin.store.ContentType;
import net.zenvalin.store.FileHeader;
import net.zenvalin.store.MessageType;

public abstract class ServiceTaskThread extends Thread {
	static final String appPackage = ZenvaLinApplication.class.getPackage().getName();
	static Object lock = new Object();
	static PowerManager.WakeLock wakeLock = null;

	protected static long waitTimeoutUnless(long timeout, CancelCallback callback) {
		long last_time = NetUtil.currentMillis();
		while (timeout > 0) {
			if (null != callback && callback.isCancelled3()) break;
			long onwait = (timeout < 2000) ? timeout : 2000;
			try {
				Thread.sleep(onwait);
			} catch (Exception e) {
			}
			long now_time = NetUtil.currentMillis();
			timeout -= NetUtil.unsignedDiff(last_time, now_time);
			last_time = now_time;
		}
		return timeout;
	}

	long waitTimeout(long timeout) {
		long last_time = NetUtil.currentMillis();
		while (timeout > 0) {
			if (isCancelled()) break;
			long onwait = (timeout < 2000) ? timeout : 2000;
			try {
				Thread.sleep(onwait);
			} catch (Exception e) {
			}
			long now_time = NetUtil.currentMillis();
			timeout -= NetUtil.unsignedDiff(last_time, now_time);
			last_time = now_time;
		}
		return timeout;
	}


	protected ResultCode sendWithRetry(FileTransferChannel channel, FileHeader header, MessageType appmsgType, boolean headerOnly, int timeout) {
		if (null == channel || null == header) return ResultCode.MRET_ERR_INVALID_PARM;

		if (null != appmsgType) {
			header.setLabel(String.valueOf(appmsgType.getCode()));
		}

		header.syncHeader(false);

		boolean foreground = isAllowedContext(getService());
		short stage = 0;
		ByteBuffer buf = null;
		int last_pos = 0;
		long last_time = 0;
		try {
			while (stage < 3) {
				if (null == buf) {
					switch (stage) {
						case 0:
							++stage;
							buf = ByteBuffer.wrap(header.getHeader());
							break;
						case 1:
							++stage;
							buf = ByteBuffer.wrap(header.getRawPayload());
							break;
						default:
							// header and payload are both sent
							++stage;
							continue;
					}
					last_pos = buf.position();
					last_time = NetUtil.currentMillis();
				}

				if (isCancelled()) {
					return ResultCode.MRET_ERR_CANCELED;
				}

				ResultCode r = channel.sendBufferOnce(buf, 3000, headerOnly);
				if (ResultCode.MRET_SUCCESS == r) {
					buf = null;
				} else if (ResultCode.MRET_ERR_TIMEOUT != r && ResultCode.MRET_ERR_WOULDBLOCK != r) {
					return ResultCode.MRET_ERR_COMMUNICATION;
				}

				if (null != buf) {
					if (last_pos < buf.position()) {
						last_pos = buf.position();
						last_time = NetUtil.currentMillis();
					} else {
						if (timeout < NetUtil.unsignedDiff(last_time, NetUtil.currentMillis())) {
							return ResultCode.MRET_ERR_TIMEOUT;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (foreground) {
				onRetry();
			}
		}


		return ResultCode.MRET_SUCCESS;
	}


	protected ResultCode receiveWithRetry(FileTransferChannel channel, FileHeader fhdr, ContentType expectFmt, MessageType expectLable, int hdrWaitTimeout, int payloadTimeout) {
		int last_pos = 0;
		long last_time = 0;
		boolean foreground = false;
		boolean waitForData = false;
		ResultCode ret = ResultCode.MRET_ERR_FAIL;

		if (null == channel || null == fhdr) return ResultCode.MRET_ERR_INVALID_PARM;

		fhdr.clear();
		short stage = 0;
		ByteBuffer buf = null;
		try {
			while (stage < 3) {
				if (null == buf) {
					int payloadLength = 0;
					switch (stage) {
						case 0:
							++stage;
							buf = ByteBuffer.wrap(fhdr.getHeader());
							break;
						case 1:
							++stage;
							payloadLength = fhdr.parseHeaderLength();
							if (payloadLength < 0) return ResultCode.MRET_ERR_INVALID_MSG;
							fhdr.setPayload(new byte[payloadLength]);
							buf = ByteBuffer.wrap(fhdr.getRawPayload());
							break;
						default:
							// header and payload are both received
							++stage;
							continue;
					}
					last_pos = buf.position();
					last_time = NetUtil.currentMillis();
				}

				if (isCancelled()) {
					return ResultCode.MRET_ERR_CANCELED;
				}

				if (waitForData && !foreground) {
					foreground = isAllowedContext(getService());
				}

				ret = channel.sendBuffer(buf, 3000);
				if (ResultCode.MRET_SUCCESS == ret) {
					if (null != buf && last_pos < buf.position()) {
						waitForData = true;
					}
					buf = null;
				} else if (ResultCode.MRET_ERR_TIMEOUT != ret && ResultCode.MRET_ERR_WOULDBLOCK != ret) {
					return ret;
				}

				if (null != buf) {
					if (last_pos < buf.position()) {
						waitForData = true;
						last_pos = buf.position();
						last_time = NetUtil.currentMillis();
					} else {
						int maxTimeout = waitForData ? payloadTimeout : hdrWaitTimeout;
						if (maxTimeout < NetUtil.unsignedDiff(last_time, NetUtil.currentMillis())) {
							return (waitForData ? ResultCode.MRET_ERR_PENDING : ResultCode.MRET_ERR_TIMEOUT);
						}
					}
				}
			}

			fhdr.syncHeader(true);
			if (null != expectFmt || null != expectLable) {
				MessageType lable = MessageType.INVALIDMSG;
				try {
					lable = MessageType.fromCode(Integer.parseInt(fhdr.getLabel()));
				} catch (Exception e) {
				}
				if ((null != expectFmt && expectFmt != fhdr.getFormat()) || (null != expectLable && expectLable != lable)) {
					return ResultCode.MRET_ERR_INVALID_MSG;
				}
			}

			return ResultCode.MRET_SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (foreground) {
				onRetry();
			}
		}

		return ret;
	}

	protected abstract boolean isCancelled();

	//////////////////////////////////////////////////////////////
	// service detail
	//////////////////////////////////////////////////////////////
	private Service service = null;

	ServiceTaskThread(Service svc) {
		service = svc;
	}

	protected boolean isAllowedContext(Context context) {
		return true;
	}

	protected void onRetry() {
	}

	protected Service getService() {
		return service;
	}

	protected boolean isAppInForeground() {
		ActivityManager mActivityManager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
		if (null == mActivityManager) return false;
		List<ActivityManager.RunningAppProcessInfo> rapis = mActivityManager.getRunningAppProcesses();
		if (null == rapis) return false;
		for (ActivityManager.RunningAppProcessInfo rapi : rapis) {
			if (null != rapi) {
				if (rapi.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && null != rapi.processName && appPackage.equals(rapi.processName)) {
					return true;
				}
			}

		}
		return false;
	}

	protected ResultCode syncAccount(TransferChannel channel, CancelCallback callback) {
		if (null == channel) return ResultCode.MRET_ERR_INVALID_PARM;

		boolean foreground = false;
		try {
			foreground = isAllowedContext(getService());
			long last_sync_time = AppPrefs.getInstance().getNotifier().getLastSyncTime();
			NetUtil.currentMillis();
			String uid = AppPrefs.getInstance().getNotifier().getUserId();
			String enc_key = AppPrefs.getInstance().getNotifier().getPassword();
			channel.setRemoteAddress(AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort());

			CancellableRequest request;
			if (last_sync_time >= 0) {
				request = new EncKeyRequest(channel, uid, last_sync_time);
			} else {
				request = new EncKeyRequest(channel, uid);
			}
			request.setCancelChecker(callback);
			request.execute();
			NameFilter resp = request.getResponse();
			if (!(resp instanceof PasswordKeyResponse)) return ResultCode.fromCode(((BaseResponse) resp).getResCode());

			PasswordKeyResponse r = (PasswordKeyResponse) resp;
			if (ResultCode.MRET_SUCCESS.getCode() != r.getResCode())
				return ResultCode.fromCode(r.getResCode());
			String pwd = TextUtil.cryptTextWithKey(r.getEncKey(), enc_key, false);
			pwd = new String(TextUtil.fromHexString(pwd));
			AppPrefs.getInstance().getNotifier().setPassword(pwd);
			boolean save_sync_info = false;
			if (!r.getLastPw().isEmpty()) {
				String device_pwd = TextUtil.cryptTextWithKey(r.getLastPw(), AppPrefs.getInstance().getNotifier().getDeviceKey(), false);
				AppPrefs.getInstance().getNotifier().setDeviceKey(device_pwd);
				AppPrefs.getInstance().getNotifier().save();
			}
			if (!r.getLastPwVer().isEmpty()) {
				String slot = TextUtil.cryptTextWithKey(r.getLastPwVer(), AppPrefs.getInstance().getNotifier().getDeviceKey(), false);
				if (null != slot) {
					try {
						long sync_point = Long.parseLong(slot);
						AppPrefs.getInstance().getNotifier().setSyncPoint(sync_point);
						save_sync_info = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (r.getLastPwDispVer() >= 0) {
				AppPrefs.getInstance().getNotifier().setSyncIndex(r.getLastPwDispVer());
				save_sync_info = true;
			}
			if (save_sync_info) {
				AppPrefs.getInstance().getNotifier().save();
			}

			pwd = AppPrefs.getInstance().getNotifier().getPassword();
			String imei = AppPrefs.getInstance().getNotifier().getDeviceKey();
			request = new SeedRequest(channel);
			request.setCancelChecker(callback);
			request.execute();
			ValueResponse vr = (ValueResponse) request.getResponse();
			if (ResultCode.MRET_SUCCESS.getCode() != vr.getResCode()) return ResultCode.fromCode(vr.getResCode());

			final String salt = TextUtil.nonNullOrDefault(vr.getStrValue(), "", false);
			request = new LoginCommand(channel, uid, pwd, imei, true, null, salt);
			request.setCancelChecker(callback);
			request.execute();
			AppStatusResponse res = (AppStatusResponse) request.getResponse();
			if (ResultCode.MRET_SUCCESS.getCode() != res.getResCode()) {
				return ResultCode.fromCode(res.getResCode());
			}
			AppPrefs.getInstance().getNotifier().setAccountStatus(res.getDevMsgCount());
			return ResultCode.MRET_SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
			return ResultCode.MRET_ERR_FAIL;
		} finally {
			if (foreground) {
				onRetry();
			}
		}
	}
}
