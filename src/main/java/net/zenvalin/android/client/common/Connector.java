/*
 * Connects and logs in a FileTransferChannel through a central server socket that every step
 * shares. It fetches a seed, checks free data, picks a route, gets a session key from the cache or
 * through key fetch, login and device query, cross-connects, logs in over the session, then
 * reports the open connection. Each command gets the caller's cancel callback. The central socket
 * is released on every exit.
 */
package net.zenvalin.android.client.common;

import android.text.TextUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.CheckFreeDataCommand;
import net.zenvalin.android.clnt.command.CrossKeyConnect;
import net.zenvalin.android.clnt.command.SeedRequest;
import net.zenvalin.android.clnt.command.DeviceQueryRequest;
import net.zenvalin.android.clnt.command.Login;
import net.zenvalin.android.clnt.command.LoginCommand;
import net.zenvalin.android.clnt.command.EncKeyRequest;
import net.zenvalin.android.clnt.command.OpenConnCommand;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.ConnectionMode;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.NetworkType;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.DeviceInfo;

public class Connector {
	private int lastValue = 0;
	boolean autoRelay = false;
	/**
	 * Never null: the constructors keep "" when given null, so later isEmpty() calls on it are
	 * sound.
	 */
	String hostName = "";
	boolean directConnect = false;
	boolean secure = false;

	String proxyHost = "";
	String proxyKey = "";
	boolean mobileAllowed = false; 
	/**
	 * A value of 0 means no setWait call on the login commands.
	 */
	int timeoutMs = 0;
	long timeoutParam = 0;

	public int getLastValue() {
		return lastValue;
	}

	public Connector(String host, boolean autoRelay) {
		if (host != null)
			this.hostName = host;
		this.directConnect = false;
		this.autoRelay = autoRelay;
	}

	public Connector(String host, boolean directConnect, boolean autoRelay) {
		if (host != null)
			this.hostName = host;
		this.directConnect = directConnect;
		this.autoRelay = autoRelay;
	}

	/**
	 * Returns MRET_SUCCESS or the first error code decided along the way; most failures after the
	 * cross-connect become MRET_ERR_NOT_LOGIN.
	 */
	public ResultCode connect(FileTransferChannel sess,
			CancelCallback cancelCheck) {
		
		// just make sure we don't open a connection on the mobile network ...
		if (mobileAllowed == false && 
			NetworkType.MOBILE == MediaUtils.getNetworkType()) {
			// Refused before any socket is opened unless setMobileAllowed(true) was called.
			return ResultCode.MRET_ERR_CONNECT_ON_MOBILENETWORK;
		}

		ResultCode retCode = ResultCode.MRET_SUCCESS;
		int nSvrStatus  = 0;
		int nFreeStatus = 0;
		if (sess == null) {
			return ResultCode.MRET_ERR_INVALID_PARM;
		}

		CancellableRequest tmpCmd = null;
		TransferChannel acenterSock = null;
		try {
			// Any earlier connection on the session is closed so the connect starts from a clean
			// channel.
			sess.close();

			acenterSock = new TransferChannel();
			acenterSock.setRemoteAddress(AppPrefs.getInstance()
					.getAcenterHost(), AppPrefs.getInstance().getAcenterPort());
			tmpCmd = new SeedRequest(acenterSock);

			tmpCmd.setCancelChecker(cancelCheck);
			tmpCmd.execute();
			String domainInfo = null;
			// domainInfo stays null unless the seed succeeds, and a null value later skips the
			// login, leading to MRET_ERR_NOT_LOGIN.
			ValueResponse devListResponse = (ValueResponse) tmpCmd.getResult();
			if (ResultCode.MRET_SUCCESS.getCode() == devListResponse
					.getResCode()) {
				domainInfo = TextUtil.nonNullOrDefault(
						devListResponse.getValue(), "", false);
			}

			tmpCmd = new CheckFreeDataCommand(acenterSock, 10000000L,
					AppPrefs.getInstance().getUserId(), AppPrefs.getInstance()
							.getPassword(), AppPrefs.getInstance()
							.getEncryptionKey());


			tmpCmd.setCancelChecker(cancelCheck);

			tmpCmd.execute();

			nSvrStatus = ResultCode.MRET_SUCCESS.getCode();
			// Kept so that a failed connect can later be reported as out of data; any non-success
			// status also turns relay off for the session.
			nFreeStatus = ((BaseResponse) tmpCmd.getResult()).getResCode();
			if (nSvrStatus != nFreeStatus) {
				sess.setNoRelay(true);
			} else {
				sess.setNoRelay(false);
			}

			// pick the route: P2P only when configured, relay only on the
			// mobile network with auto relay, best effort otherwise
			if (AppPrefs.getInstance().getBandwidthMode() == BandwidthMode.P2PONLY) {
				sess.setConnectMode(ConnectionMode.TCPPTPONLY);
			} else if (autoRelay && NetworkType.MOBILE == MediaUtils.getNetworkType()) {
				sess.setConnectMode(ConnectionMode.TCPRELAYONLY);
			} else {
				sess.setConnectMode(ConnectionMode.BESTEFFORT);
			}

			CachedSession cachedSession = null;

			// The cache is keyed by hostName, and a hit skips the key fetch, login and device
			// query.
			cachedSession = DeviceInfoCache.getInstance()
					.getCachedSession(hostName);

			if (cachedSession == null) {
				// no cached session for this host: log in and query the device
				String plainKey = null;
				// With no stored key, the encrypted key is fetched and decrypted with the user's
				// password, then hex-decoded; plainKey stays null if that response is missing or
				// fails.
				if (TextUtils.isEmpty(AppPrefs.getInstance()
						.getEncryptionKey())) {
					tmpCmd = new EncKeyRequest(acenterSock,
							AppPrefs.getInstance().getUserId());
					tmpCmd.setCancelChecker(cancelCheck);
					tmpCmd.execute();

					if (tmpCmd.getResult() instanceof PasswordKeyResponse) {
						PasswordKeyResponse response = (PasswordKeyResponse) tmpCmd
								.getResult();
						if (ResultCode.MRET_SUCCESS.getCode() == response
								.getResCode()) {
							String keyStr = TextUtil.cryptTextWithKey(
									response.getEncryptedKey(),
									AppPrefs.getInstance().getPassword(),
									false);

							plainKey = new String(TextUtil.fromHexString(keyStr));
						}
					}
				} else {
					plainKey = AppPrefs.getInstance().getEncryptionKey();
				}

				if (plainKey != null && domainInfo != null) {
					tmpCmd = new LoginCommand(acenterSock, AppPrefs
							.getInstance().getUserId(),
							AppPrefs.getInstance().getPassword(), plainKey,
							null, domainInfo);

					tmpCmd.setCancelChecker(cancelCheck);
					tmpCmd.execute();

					if (ResultCode.MRET_SUCCESS.getCode() == ((BaseResponse) tmpCmd
							.getResult()).getResCode()) {

						// The key is stored only after a successful login, so later connects skip
						// the key fetch.
						AppPrefs.getInstance().setEncryptionKey(plainKey);
						tmpCmd = new DeviceQueryRequest(acenterSock,
								AppPrefs.getInstance().getUserId(), hostName,
								directConnect);

						tmpCmd.setCancelChecker(cancelCheck);
						tmpCmd.execute();

						if (tmpCmd.getResult() instanceof PasswordKeyResponse) {
							PasswordKeyResponse response = (PasswordKeyResponse) tmpCmd
									.getResult();

							String keyStr = TextUtil.cryptTextWithKey(
									response.getEncryptedKey(), plainKey, false);

							String sessionKey = new String(
									TextUtil.fromHexString(keyStr));
							// The session is cached only when both the session key and the server
							// key are non-empty; otherwise cachedSession stays null.
							if (!TextUtils.isEmpty(sessionKey)
									&& !TextUtils.isEmpty(response
											.getServerKey())) {

								cachedSession = new CachedSession(sessionKey,
										response.getServerKey(),
										response.getTtl());
								DeviceInfoCache.getInstance().putCachedSession(
										hostName, cachedSession);
							}
						}
					}
				}
			}

			if (cachedSession != null) {

				// A direct connect looks the device up with a null host.
				DeviceInfo info = SourceRegistry.getInstance().findItem(
						directConnect ? null : hostName, sess.getUserName());

				// The central socket is passed unless the device is known and lacks push support;
				// an unknown device still gets it.
				tmpCmd = new CrossKeyConnect(sess,
						(info != null && !info.isPushSupport() ? null : acenterSock),
						cachedSession.getHost(), cachedSession.getPort());

				tmpCmd.setCancelChecker(cancelCheck);
				tmpCmd.execute();
				nSvrStatus = ResultCode.MRET_SUCCESS.getCode();
				int nConnStatus = ((BaseResponse) tmpCmd.getResult()).getResCode();
				if (nSvrStatus == nConnStatus) {
					
					// Checked again on the session's own network type, which is known only after
					// connecting; the session is closed before returning.
					if (mobileAllowed == false && 
						NetworkType.MOBILE == sess.getNetworkType()) {
						sess.close();
						return ResultCode.MRET_ERR_CONNECT_ON_MOBILENETWORK;
				    }
					
					// The session key must be set before the login that follows.
					sess.setSessionKey(cachedSession.getSessionKey());
					
					// An empty proxyHost means a login with the user's own credentials; otherwise
					// proxyHost and proxyKey are the credentials.
					if (this.proxyHost.isEmpty()) {
						
						Login loginCmd = null;
						// A direct connect or an empty host gives a super-user login; otherwise
						// the last flag is true unless hostName equals the user id.
						if (directConnect || null == hostName || hostName.isEmpty()) {
							loginCmd =  new Login(sess, AppPrefs
									.getInstance().getUserId(),
									AppPrefs.getInstance().getEncryptionKey(),
									AppPrefs.getInstance().getPassword(),
									null, true, acenterSock);
							loginCmd.setSuperUser(true);
							if (timeoutMs != 0) {
								loginCmd.setWait(timeoutMs, timeoutParam);
							}
						} else {
							loginCmd =  new Login(sess, AppPrefs
								.getInstance().getUserId(),
								AppPrefs.getInstance().getEncryptionKey(),
								AppPrefs.getInstance().getPassword(),
								null, !hostName.equals(AppPrefs
										.getInstance().getUserId()),
								acenterSock);
							if (timeoutMs != 0) {
								loginCmd.setWait(timeoutMs, timeoutParam);
							}
						}
						tmpCmd = loginCmd;
					} else {
						tmpCmd = new Login(sess, proxyHost, proxyKey, null);
					}

					// Applies to both own and proxy logins; the super-user flag set above for
					// direct logins is kept.
					Login loginCmd =  (Login) tmpCmd;
					boolean superLogin = this.proxyHost.isEmpty()
							&& (directConnect || hostName.isEmpty());
					// This call overrides the earlier setSuperUser, e.g. a proxy login with secure
					// false ends with super user off.
					loginCmd.setSuperUser(secure || superLogin);
					if (timeoutMs != 0) {
						loginCmd.setWait(timeoutMs, timeoutParam);
					}
					loginCmd.setVerifyReply( true);
					loginCmd.setCancelChecker(cancelCheck);
					loginCmd.execute();
					
					AppStatusResponse response = (AppStatusResponse) loginCmd.getResult();
					
					if (ResultCode.MRET_SUCCESS.getCode() != response.getResCode()) {
						// MRET_ERR_SERVER_DISABLED is passed through; every other failure becomes
						// MRET_ERR_NOT_LOGIN.
						if (response.getResCode() == ResultCode.MRET_ERR_SERVER_DISABLED.getCode()) {
							retCode = ResultCode.MRET_ERR_SERVER_DISABLED;
						} else {
							retCode = ResultCode.MRET_ERR_NOT_LOGIN;
						}
					}
					else {
						// Read back through getLastValue(); it changes only on a successful login.
						this.lastValue = response.getValue();
					}
				} else {
					// Out of data is reported only when the connect failed and the earlier
					// free-data check also said out of data.
					if (ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == nConnStatus
							&& ResultCode.MRET_ERR_OUTOFDATA.getCode() == nFreeStatus) {
						retCode = ResultCode.MRET_ERR_OUTOFDATA;
					} else {
						retCode = ResultCode.MRET_ERR_NOT_LOGIN;
					}
				}
			} else {
				retCode = ResultCode.MRET_ERR_NOT_LOGIN;
			}

			if (ResultCode.MRET_SUCCESS == retCode ) {
				// If the session is not ready, no report is sent and the success result stands.
				if ( sess.isReady()) {
				if (this.proxyHost.isEmpty()) {
				
					tmpCmd = new OpenConnCommand(acenterSock, sess.getRemoteAddress(), 0,
							AppPrefs.getInstance().getUserId(), 
							AppPrefs.getInstance().getPassword(), AppPrefs.getInstance().getEncryptionKey() );
				}
				else  {
					tmpCmd = new OpenConnCommand(acenterSock, sess.getRemoteAddress(), 0,
							proxyHost, proxyKey );				
				}
				
				tmpCmd.setCancelChecker(cancelCheck);
				tmpCmd.execute();
				BaseResponse response = (BaseResponse) tmpCmd.getResult();
				
				// The server's reply code becomes the final result, so a failed report turns a
				// success into that error.
				retCode = ResultCode.fromCode(response.getResCode());
				}
			}
		} finally {
			// Also runs on the early mobile-network return and on exceptions.
			if (acenterSock != null) {
				acenterSock.release();
			}
		}

		return retCode;
	}

	public void setTimeout(int timeoutMs, long timeoutParam) {
		this.timeoutMs = timeoutMs;
		this.timeoutParam = timeoutParam;
	}

	/**
	 * A null url gives "", meaning no proxy; secure also feeds the super-user choice in connect.
	 */
	public void setProxy(String url, boolean secure, String proxyKey ) {
		this.proxyHost = TextUtil.nonNullOrDefault(url, "", false);
		this.secure = secure;
		this.proxyKey = TextUtil.nonNullOrDefault(proxyKey, "", true);
	}

	public void setMobileAllowed(boolean mobileAllowed) {
		this.mobileAllowed = mobileAllowed;
	}

	public void setAutoRelay(boolean autoRelay) {
		this.autoRelay = autoRelay;
	}
}
