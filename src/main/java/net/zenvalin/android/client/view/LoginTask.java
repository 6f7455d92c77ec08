/*
 * Performs the login exchange on a background thread. Before each request runs, it is stored in
 * activity.connection under activity.sendLock. The password-key reply yields serverName and a
 * client version. After a successful login, later steps store the result in AppPrefs and its
 * notifier. The outcome, or a failure code, always goes to the activity handler, and the channel
 * is released on every exit.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import app.archive.TextUtil;
import app.net.util.NetUtil;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.ClientInfoTask;
import net.zenvalin.android.clnt.command.SeedRequest;
import net.zenvalin.android.clnt.command.LoginCommand;
import net.zenvalin.android.clnt.command.EncKeyRequest;
import net.zenvalin.android.clnt.command.BrokerCommand;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.ClientSession;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.android.response.ServerAddressResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;
import net.zenvalin.store.IntHolder;

/**
 * Background login: runs password key, device list, login, client info and server address requests
 * in order on one channel, then posts a LoginScreenResultRunnable to the activity handler.
 */
class LoginTask extends Thread{

	/**
	 * Set by the constructor through nonNullOrDefault with an empty-string default.
	 */
	private String userName = "";
	private String password = "";
	private boolean rememberLogin = false;
	final SFLLoginActivity activity;

	LoginTask(final SFLLoginActivity activity, final String userName, final String password, final boolean rememberLogin) {
		super();
		this.activity = activity;
		this.userName = TextUtil.nonNullOrDefault(userName, "",true);
		// When the user name equals the app name, the supplied password is ignored and the default
		// app name is used as the password.
		if (this.userName.equals(AppPrefs.getAppName())) {
			this.password = AppPrefs.getDefaultAppName();
		}else
			this.password = TextUtil.nonNullOrDefault(password, "",true);
		this.rememberLogin = rememberLogin;
	}

	@Override
	public void run() {
		// Start of the auto-login cancel window that is checked near the end of run.
		final long startTime = NetUtil.currentMillis();
		TransferChannel channel = new TransferChannel();
		CancellableRequest con;
		NameFilter response;
		try {
			channel.setRemoteAddress(activity.getApp().getServerHost(), activity.getApp().getServerPort());
			// Send and receive buffers are both 32 * 1024 = 32768 bytes, set before the first
			// request.
			channel.setSendBufferSize(32 * 1024);
			channel.setReceiveBufferSize(32 * 1024);
			con = new EncKeyRequest(channel, userName);
			// The request is published under sendLock before execute, so other code that holds the
			// same lock sees which request is in flight.
			synchronized(activity.sendLock) {
				activity.connection = con;
			}
			con.execute();
			response = con.getResponse();
			// A reply of any other type, or a non-success code just below, ends the login here.
			// That reply is passed on as the result, with an empty serverName and no alternate
			// address.
			if(!(response instanceof PasswordKeyResponse)) {
				activity.handler.post(new LoginScreenResultRunnable(activity, response, userName, password, "", null, 0, -1, ""));
				return;
			}
			final PasswordKeyResponse passKeyResp = (PasswordKeyResponse)response;
			if(ResultCode.MRET_SUCCESS.getCode() != passKeyResp.getResCode()) {
				activity.handler.post(new LoginScreenResultRunnable(activity, response, userName, password, "", null, 0, -1, ""));
				return;
			}
			// The password is processed with the returned key and the hex result is turned into
			// text. That text becomes serverName, which LoginCommand and the version decoding both
			// use.
			final String mainPassKey = TextUtil.cryptTextWithKey(passKeyResp.getEncKey(), password, false);
			final String serverName = new String(TextUtil.fromHexString(mainPassKey));
			// Stays -1 when no encrypted version is returned, when decoding gives null, or when
			// the text is not a number.
			long clientVer = -1;
			if(!passKeyResp.getLastPwVer().isEmpty()){
				final String decVersion = TextUtil.cryptTextWithKey(passKeyResp.getLastPwVer(),serverName,false);
				if(decVersion != null){
					try {
						clientVer = Long.parseLong(decVersion);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			// Saved into the notifier only if the login step succeeds.
			final int notificationPeriod = passKeyResp.getLastPwDispVer();
			con = new SeedRequest(channel);
			synchronized (activity.sendLock) {
				activity.connection = con;
			}
			con.execute();
			// Defaults passed to the result runnable when a later step fails or is skipped: empty
			// alternate address, port 0, status code -1 and an empty message.
			String altAddress = "";
			int statusCode = -1;
			String statusMsg = "";
			int altPort = 0;
			// The cast expects a ValueResponse; any other type throws ClassCastException, which is
			// caught below and reported as MRET_ERR_FAIL.
			final ValueResponse devListResponse = (ValueResponse) con.getResponse();
			if(ResultCode.MRET_SUCCESS.getCode() == devListResponse.getResCode()){
				// The reply's string value, or an empty string, becomes the session key handed to
				// LoginCommand.
				final String sessionKey = TextUtil.nonNullOrDefault(devListResponse.getStrValue(), "",false);
				con = new LoginCommand(channel, userName, password, serverName, null, sessionKey);
				synchronized(activity.sendLock) {
					activity.connection = con;
				}
				con.execute();
				final AppStatusResponse currentStatus = (AppStatusResponse) con.getResponse();
				if (ResultCode.MRET_SUCCESS.getCode() == currentStatus.getResCode()) {
					AppPrefs.getInstance().setUserSalt(currentStatus.getUrgentMsgId());
					AppPrefs.getInstance().setAltAddress(currentStatus.getUrgentMsgUrl());
					AppPrefs.getInstance().setMainServerName(currentStatus.getPostAction());
					AppPrefs.getInstance().setNickName(currentStatus.getDispName());
					// disabled is true when the stored share flag equals the checkbox state, and
					// the flag is then set to the inverse of the box. For example, stored true
					// with the box checked gives disabled true, and false is stored.
					boolean disabled = false;
					if (activity.serverDisabledBox != null) {
						disabled = AppPrefs.getInstance().isFileServerForShare() == activity.serverDisabledBox
								.isChecked();
					}
					if (disabled == true) {
						AppPrefs.getInstance().setFileServerForShare(!activity.serverDisabledBox.isChecked());
					}
					AppPrefs.getInstance().setUserId(userName);
					AppPrefs.getInstance().setPassword(password);
					AppPrefs.getInstance().getNotifier().setUserId(userName);
					AppPrefs.getInstance().getNotifier().setPassword(password);
					AppPrefs.getInstance().getNotifier().setNotificationPeriod(notificationPeriod);
					AppPrefs.getInstance().getNotifier().setClientVersion(clientVer);
					// The profile photo named by the login is fetched into the cache, as the other
					// logins do through saveSetting.
					activity.getApp().downloadToCache(currentStatus.getPicUrl(), currentStatus.getPicDate());
					ResultCode getClientInfoRes = ResultCode.MRET_SUCCESS;
					con = new ClientInfoTask(activity, false);
					synchronized(activity.sendLock) {
						activity.connection = con;
					}
					con.execute();
					final ValueResponse clientInfoResponse = (ValueResponse)con.getResponse();
					getClientInfoRes = ResultCode.fromCode(clientInfoResponse.getResCode());
					// The alternate server address is requested only after client info succeeds;
					// otherwise altAddress stays empty and altPort stays 0.
					if(ResultCode.MRET_SUCCESS == getClientInfoRes) {
						con = new BrokerCommand(channel);
						synchronized(activity.sendLock) {
							activity.connection = con;
						}
						con.execute();
						final ServerAddressResponse altAddrResp = (ServerAddressResponse)con.getResponse();
						altAddress = altAddrResp.getIpAddr();
						altPort = altAddrResp.getPort();
					}
					// The status code and message come from the login reply even when the client
					// info or broker step did not succeed.
					statusCode = currentStatus.getLockCheckTimeSec();
					statusMsg = currentStatus.getLockKey();
				}
			}
			if(activity.autoLoginPending) {
				// give the user up to a second to cancel an automatic login
				while(!activity.backPressed &&  1000 > NetUtil.unsignedDiff(startTime, NetUtil.currentMillis())){
					try {
						Thread.sleep(200);
					} catch (Exception e) {
					}
				}
				// If back was pressed, the result code of the last reply is overwritten with
				// MRET_ERR_CANCELED, so the result runnable sees a cancel instead of the real
				// outcome.
				if(activity.backPressed) {
					((BaseResponse)con.getResponse()).setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
				}
			}
			// con holds the last step that ran, so a failed seed or login request is reported
			// through that request's own result code.
			activity.handler.post(new LoginScreenResultRunnable(activity, con.getResponse(), userName, password, serverName, altAddress, altPort, statusCode, statusMsg));
			// The unchecked count is fetched on this thread after the result is posted, and it is
			// stored only when the fetch succeeds.
			if(rememberLogin) {
				IntHolder counter = new IntHolder();
				if(ResultCode.MRET_SUCCESS == ClientSession.getInstance().fetchUncheckedCount(counter)) {
					AppPrefs.getInstance().setUncheckedCount(counter.count);
				}
			}
			return;
		}catch(Exception e){
			// Any exception in the steps becomes a ValueResponse with MRET_ERR_FAIL and the same
			// empty defaults as an early failure.
			final ValueResponse err = new ValueResponse();
			err.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
			e.printStackTrace();
			activity.handler.post(new LoginScreenResultRunnable(activity, err, userName, password, "", null, 0, -1, ""));
		}finally{
			// Runs on every path, including the early returns after a bad password-key reply.
			channel.release();
		}
	}
}
