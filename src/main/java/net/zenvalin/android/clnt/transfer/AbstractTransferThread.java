package net.zenvalin.android.clnt.transfer;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.CachedSession;
import net.zenvalin.android.client.common.DeviceInfoCache;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.ProgressListener;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.DeviceQueryRequest;
import net.zenvalin.android.clnt.command.SeedRequest;
import net.zenvalin.android.clnt.command.LoginCommand;
import net.zenvalin.android.clnt.command.EncKeyRequest;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.ResultHolder;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

/**
 * 传输线程基类
 *
 */
abstract class AbstractTransferThread extends Thread implements SessionProvider {
	final TransferQueue transferService;	//传输服务父类
	protected Session session = null;	//会话对象
	protected Object lock = new Object();	//会话对象线程锁
	private WifiManager.WifiLock wifiLock = null;	//无线锁（保持Wifi模块唤醒）
	private PowerManager.WakeLock wakeLock = null;	//唤醒锁（保持设备唤醒）
	
	AbstractTransferThread(TransferQueue service) {
		super();
		transferService = service;
	}
	
	/**
	 * Returns a session for destination and user, or null if the connection fails. Device key,
	 * token and hash come from DeviceInfoCache; on a miss they are fetched from the server and
	 * cached first. The returned session belongs to the caller, and the field keeps no reference
	 * to it.
	 */
	@Override
	public Session resolveEntry(String destId, String userId, ResultHolder result, final CancelCallback callback) {
		String destination = TextUtil.nonNullOrDefault(destId, "", false);
		String userName = TextUtil.nonNullOrDefault(userId, "", false);
		String deviceKey = "";
		String deviceToken = "";
		// If nothing gets cached, the session is still built with an empty key, an empty token and
		// hash -1.
		int deviceHash = -1;
		
		CachedSession cachedSession = DeviceInfoCache.getInstance().get(userName);
		if(null == cachedSession) {
			TransferChannel channel = new TransferChannel();
			try {
				String encryptKey = null;
				channel.setRemoteAddress(AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort());
				
				ValueResponse valRes = null;
				
				// With no stored encryption key, one is obtained through login and decrypted with
				// the password. Otherwise the stored key is used and no login request is sent.
				if(TextUtils.isEmpty(AppPrefs.getInstance().getEncryptionKey())) {
					/* 本地没有加密码时，从服务器获取并用密码解密 */
					CancellableRequest cmd = new EncKeyRequest(channel, AppPrefs.getInstance().getUserId());
					cmd.setCancelChecker(callback);
					cmd.execute();
					if(cmd.getResponse() instanceof PasswordKeyResponse) {
						PasswordKeyResponse loginRes = (PasswordKeyResponse)cmd.getResponse();
						if(ResultCode.MRET_SUCCESS.getCode() == loginRes.getResCode()) {
							/* get encryptKey */
							encryptKey = TextUtil.cryptTextWithKey(loginRes.getEncryptedKey(), AppPrefs.getInstance().getPassword(), false);
							// The decrypted text is hex; it is turned back into bytes and then
							// into the key string.
							encryptKey = new String(TextUtil.fromHexString(encryptKey));
						}
					}
				} else {
					encryptKey = AppPrefs.getInstance().getEncryptionKey();
				}
					
				// A null key means login failed. The cache stays empty and the default device
				// values are used below.
				if(null != encryptKey) {
					CancellableRequest cmd = new SeedRequest(channel);
					cmd.setCancelChecker(callback);
					cmd.execute();
					valRes = cmd.getResponse() instanceof ValueResponse ? (ValueResponse)cmd.getResponse() : null;
					if(null != valRes && ResultCode.MRET_SUCCESS.getCode() == valRes.getResCode()) {
						
						String cvt = TextUtil.nonNullOrDefault(valRes.getValue(), "", false);
						
						cmd = new LoginCommand(channel, AppPrefs.getInstance().getUserId(),
				    			AppPrefs.getInstance().getPassword(), encryptKey, null, cvt);
						cmd.setCancelChecker(callback);
						cmd.execute();
						if(ResultCode.MRET_SUCCESS.getCode() == ((BaseResponse)cmd.getResponse()).getResCode()) {
							// The key is stored only after LoginCommand has succeeded with it.
							AppPrefs.getInstance().setEncryptionKey(encryptKey);
							cmd = new DeviceQueryRequest(channel, AppPrefs.getInstance().getUserId(), userName);
							cmd.setCancelChecker(callback);
							cmd.execute();
							if(cmd.getResponse() instanceof PasswordKeyResponse) {
								PasswordKeyResponse keyRes = (PasswordKeyResponse)cmd.getResponse();
								deviceKey = TextUtil.cryptTextWithKey(keyRes.getEncryptedKey(), encryptKey, false);
								deviceKey = new String(TextUtil.fromHexString(deviceKey));
								// The entry is cached only when both key and token are non-empty,
								// so an incomplete answer is fetched again next time.
								if(!TextUtils.isEmpty(deviceKey) && !TextUtils.isEmpty(keyRes.getDeviceToken())) {
									DeviceInfoCache.getInstance().put(userName, new CachedSession(deviceKey, keyRes.getDeviceToken(), keyRes.getDeviceHash()));
								}
							}
						}
					}
				}
				
			} finally {
				if(null != channel) {
					// The channel is released on every path, including when execute is cancelled
					// through the callback.
					channel.release();
				}
			}
			// This re-read picks up the entry if the put above succeeded.
			cachedSession = DeviceInfoCache.getInstance().get(userName);
		}
		
		if(null != cachedSession) {
			deviceKey = cachedSession.getDeviceKey();
			deviceToken = cachedSession.getDeviceToken();
			deviceHash = cachedSession.getDeviceHash();
		}
		
		if(null != result) {
			result.returnCode = ResultCode.MRET_SUCCESS;
		}
		
		// The lock guards the idle session shared with releaseSession.
		synchronized(lock) {
			Session retVal = null;
			// A new session is built when none is idle or when destination or user differ.
			// Otherwise the idle one is handed over.
			if(null == session || !session.getSessionId().equals(destination) || !session.getUserId().equals(userName)) {
				retVal = new Session();
				retVal.init(AppPrefs.getInstance().getBrokerAddress(), AppPrefs.getInstance().getBrokerPort(), destination, userName, deviceKey, deviceToken, deviceHash);
				FileTransferChannel ftc = retVal.acquireConnection(result);

				// result.returnCode (or, without a holder, the channel) is read after
				// acquireConnection to decide whether the new session is kept.
				if(null == result ? null == ftc : ResultCode.MRET_SUCCESS != result.returnCode) {
					// On failure only the new session is released, and the idle one stays in
					// place.
					retVal.release();
					retVal = null;
				} else {
					ftc.setNetworkProvider(MediaUtils.getSettings());
					ftc.setSendWindow((short)900);
					
					// The old idle session is released only after the new one has connected.
					if(null != session) {
						session.release();
						session = null;
					}
				}
			} else {
				retVal = session;
				// The field is cleared so two callers never hold the same session.
				session = null;
			}
			
			return retVal;
		}
	}
	
	/**
	 * 通知状态变化
	 */
	protected void notifyStateChanged() {
		if(null != transferService.context) {
			if(null != transferService.context && transferService.context instanceof ProgressListener) {
				ProgressListener lister = (ProgressListener)transferService.context;
				lister.onFinished();
			}
		}
	}
	
	/**
	 * 通知进度情况
	 * @param percent 百分比
	 */
	protected void notifyProgress(int percent) {
		if(null != transferService.context) {
			if(null != transferService.context && transferService.context instanceof ProgressListener) {
				ProgressListener lister = (ProgressListener)transferService.context;
				lister.onProgress(percent);
			}
		}
	}
	
	/**
	 * 根据模式获取唤醒锁
	 * @param mode 设备待机时的模式
	 */
	protected void acquireWakeLock(CopyMode mode) {
		if(null != transferService.context) {
			// A null mode counts as PARTIAL; NONE takes no lock at all.
			if(null == mode) {
				mode = CopyMode.PARTIAL;
			}
			
			if(CopyMode.NONE != mode) {
				try {
					if(null == wakeLock) {
						PowerManager pm = (PowerManager)transferService.context.getSystemService(Context.POWER_SERVICE);
						if(null != pm) {
							if(CopyMode.FULL == mode) {
								// Above API 21, FULL mode still gets a partial wake lock.
								if(Build.VERSION.SDK_INT > 21) {
									wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SFLWakeLock");	
								} else {
									wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "SFLWakeLock");	
								}
							} else {
								wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SFLWakeLock");
							}
							
							if(null != wakeLock) {
								// The lock is not reference counted, so one release undoes any
								// number of acquire calls.
								wakeLock.setReferenceCounted(false);
								wakeLock.acquire();
							}
						}
					} else {
						// An existing lock is reused and only re-acquired if it is not held.
						if(!wakeLock.isHeld()) {
							wakeLock.acquire();
						}
					}
				} catch(Exception e) {					// ignore exception.
				}
			}
		}
	}
	
	/**
	 * 获取无线锁(无线锁运行时，Wifi模块不会暂停)
	 */
	protected void acquireWifiLock() {
		if(null != transferService.context) {
			try {
				if(null == wifiLock) {
					WifiManager wm = (WifiManager)transferService.context.getSystemService(Context.WIFI_SERVICE);
					if(null != wm) {
						// WIFI_MODE_FULL_HIGH_PERF is used from API 12; older versions use
						// WIFI_MODE_FULL.
						if(Build.VERSION.SDK_INT < 12) {
							wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "SFLWifiLock"); 
						} else {
							wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SFLWifiLock");
						}
						
						if(null != wifiLock) {
							wifiLock.setReferenceCounted(false);
							wifiLock.acquire();
						}
					}
				} else {
					if(!wifiLock.isHeld()) {
						wifiLock.acquire();
					}
				}
			} catch(Exception e) {
				e.printStackTrace();				// ignore exception.
			}
		}
	}
	
	/**
	 * 释放无线锁
	 */
	protected void releaseWifiLock() {
		try {
			if(null != wifiLock && wifiLock.isHeld()) {
				wifiLock.release();
			}
		} catch(Exception e) {					// ignore exception.
			e.printStackTrace();
		}
	}
	
	/**
	 * 释放唤醒锁
	 */
	protected void releaseWakeLock() {
		try {
			if(null != wakeLock && wakeLock.isHeld()) {
				wakeLock.release();
			}
		} catch(Exception e) {					// ignore exception.
		}
	}

	@Override
	public Context getContext() {
		return this.transferService.context;
	}
	
	/**
	 * This uses the same lock as resolveEntry, so the idle session is never released while being
	 * handed out.
	 */
	void releaseSession() {
		synchronized(lock) {
			if(null != session) {
				session.release();
				session = null;
			}
		}
	}
}
