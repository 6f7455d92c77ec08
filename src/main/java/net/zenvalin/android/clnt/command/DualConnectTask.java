/*
 * Opens two channels to the same host, port and key, one set to direct mode and one to relay mode,
 * and retries both side by side until both connect or a time limit passes. Each pass gives each
 * unsettled channel a one-second connect attempt and checks for cancellation first. The response
 * records which channels connected, how long each took from its first attempt, and whether the
 * device is on Wi-Fi. Both channels are released in finally on every path.
 */
package net.zenvalin.android.clnt.command;

import app.archive.ResultCode;
import app.net.util.NetUtil;
import net.zenvalin.http.ConnectionMode;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.NetworkType;
import net.zenvalin.http.ResultHolder;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.response.IntValueResponse;

public class DualConnectTask extends CancellableRequest {
	protected FileTransferChannel socket = null;
	protected String host = "";
	protected int port = 0;
	protected String key = "";
	protected boolean useLongTimeout = false;
	
	public DualConnectTask(String remoteHost, int remotePort, String sessionKey, 
							boolean isLongTimeout) {
			host = remoteHost;
			port = remotePort;
			key = sessionKey;
			useLongTimeout = isLongTimeout;
	}

	@Override
	protected void run() {
		IntValueResponse bResp = new IntValueResponse();
		bResp.setResCode(ResultCode.MRET_ERR_NOT_CONNECTED.getCode());
		FileTransferChannel directTunnel = null;
		FileTransferChannel relayTunnel = null;
		ResultHolder retCode = new ResultHolder();
		ResultCode directRet = null;
		ResultCode relayRet = null;
		try {
			do {
				// The do/while(false) lets either creation failure break out with its own result
				// code, while finally still releases whatever was created.
				directTunnel = FileTransferChannel.create(host, port, key, null, retCode);
				if (ResultCode.MRET_SUCCESS != retCode.returnCode) {
					bResp.setResCode(retCode.returnCode.getCode());
					handleResponse(bResp);
					break;
				}
				
				relayTunnel =  FileTransferChannel.create(host, port, key, null, retCode);
				if (ResultCode.MRET_SUCCESS != retCode.returnCode) {
					bResp.setResCode(retCode.returnCode.getCode());
					handleResponse(bResp);
					break;
				}
				// The two channels differ only in connection mode; both prefer UDP and take the
				// same network settings.
				directTunnel.setConnectMode(ConnectionMode.DIRECTCONNECTION);
				directTunnel.setPreferUdp(true);
				directTunnel.setNetworkProvider(MediaUtils.getSettings());
				relayTunnel.setConnectMode(ConnectionMode.RELAYCONNECTION);
				relayTunnel.setPreferUdp(true);
				relayTunnel.setNetworkProvider(MediaUtils.getSettings());
				
				long directTime = 0;
				long relayTime = 0;
				// lastTime is the start of the overall wait, while directTime and relayTime mark
				// each channel's first attempt so the reported times cover any retries.
				long lastTime = NetUtil.currentMillis();
				boolean wifiUsed = (NetworkType.WIFI == MediaUtils.getSettings().getNetworkType());
				do {
					if (isCancelled2()) {
						bResp.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
						handleResponse(bResp);
						return;
					}
					
					// A channel is tried again only while unsettled: never tried (null),
					// would-block or timed out; once it reaches success it is left alone.
					if (null == directRet || (ResultCode.MRET_ERR_WOULDBLOCK == directRet
							|| ResultCode.MRET_ERR_TIMEOUT == directRet)) {
						if (null == directRet) {
							directTime = NetUtil.currentMillis();
						}
						directRet = directTunnel.connect(1000, 0, 0);
						if (ResultCode.MRET_SUCCESS == directRet || directTunnel.isConnected()) {
							directRet = ResultCode.MRET_SUCCESS;
							// The direct connect time goes into sinceTime and the relay time into
							// untilTime, both in milliseconds.
							bResp.setSinceTime(NetUtil.unsignedDiff(directTime, NetUtil.currentMillis()));
						}
					}
					if (null == relayRet || (ResultCode.MRET_ERR_WOULDBLOCK == relayRet  
							|| ResultCode.MRET_ERR_TIMEOUT == relayRet)) {
						if (null == relayRet) {
							relayTime = NetUtil.currentMillis();
						}
						relayRet = relayTunnel.connect(1000, 0, 0);
						if (ResultCode.MRET_SUCCESS == relayRet || relayTunnel.isConnected()) {
							relayRet = ResultCode.MRET_SUCCESS;
							bResp.setUntilTime(NetUtil.unsignedDiff(relayTime, NetUtil.currentMillis()));
						}
					}
					
					// Any result other than success, would-block or timeout counts as a hard
					// failure: the channel is reset and marked as timed out so the next pass
					// retries it.
					if (ResultCode.MRET_SUCCESS != directRet || ResultCode.MRET_SUCCESS != relayRet) {
						// reset a failed tunnel so that it is tried again
						if (null != directRet && ResultCode.MRET_ERR_WOULDBLOCK != directRet
								&& ResultCode.MRET_ERR_TIMEOUT != directRet && ResultCode.MRET_SUCCESS != directRet) {
							directTunnel.reset();
							directRet = ResultCode.MRET_ERR_TIMEOUT;
						}
						if (null != relayRet && ResultCode.MRET_ERR_WOULDBLOCK != relayRet
								&& ResultCode.MRET_ERR_TIMEOUT != relayRet && ResultCode.MRET_SUCCESS != relayRet) {
							relayTunnel.reset();
							relayRet = ResultCode.MRET_ERR_TIMEOUT;
						}
						// For example, without the long timeout the limit is 25000 ms; at 25001 ms
						// with only the direct channel connected, the loop falls through to
						// report.
						int limit = useLongTimeout ? 45 * 1000 : 25 * 1000;
						if (limit >= NetUtil.unsignedDiff(lastTime,NetUtil.currentMillis())) {
							continue;
						}
					} 
					
					// Reached once both connect or the limit expires; the code is success either
					// way, and enabled and locked carry whether the direct and relay channels
					// connected.
					bResp.setResCode(ResultCode.MRET_SUCCESS.getCode());
					bResp.setEnabled(ResultCode.MRET_SUCCESS == directRet);
					bResp.setLocked(ResultCode.MRET_SUCCESS == relayRet);
					bResp.setVisible(wifiUsed);
					handleResponse(bResp);
					return;
				} while (true);
			} while (false);
		} catch (Exception ex) {
			 bResp.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
			 handleResponse(bResp);
		} finally {
			if (null != directTunnel) {
				directTunnel.release();
			}
			if (null != relayTunnel) {
				relayTunnel.release();
			}
		}
	}	
}
