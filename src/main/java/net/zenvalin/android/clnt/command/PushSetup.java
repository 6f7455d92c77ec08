/*
 * Builds a "setpush" request that registers a push token for a user and device. The user name and
 * device id are encrypted with the token as the key, and the push type is fixed at "gcm". The
 * connection reuses the supplied session by acquiring it, or creates a new TransferChannel, and
 * the release mirrors this.
 */
package net.zenvalin.android.clnt.command;

import app.archive.TextUtil;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

public class PushSetup extends CommandTask {
	
	private TransferChannel session = null;
	
	//////////////////////////////////////////////////////////////////////////////////////
	private String userName = "";
	private String pushType = "gcm";
	private String deviceId = "";
	private String pushToken = "";


	
	public PushSetup(TransferChannel dbSession, String user, String deviceKey, String token) {
		// Null arguments become empty strings, so buildRequest never receives null.
		userName = TextUtil.nonNullOrDefault(user, "", false);

		deviceId = TextUtil.nonNullOrDefault(deviceKey, "", false);

		pushToken = TextUtil.nonNullOrDefault(token, "", false);

		session = dbSession;
	}
	
	
	@Override
	public String buildRequest() {
		StringBuffer sb = new StringBuffer();
		// The request has four lines: the keyword, the encrypted user name, the push type ("gcm")
		// and the encrypted device id, with pushToken as the key for both encrypted values.
		sb.append("setpush\n").append(TextUtil.cryptTextWithKey(userName, pushToken, true)).append('\n')
		  .append(TextUtil.nonNullOrDefault(pushType, "\t", true)).append('\n')
		  .append(TextUtil.cryptTextWithKey(deviceId, pushToken, true));
		return sb.toString();
	}



	@Override
	protected void releaseConnection(TransferChannel channel) {
		// The session is forgotten after release, so the next open creates a new channel.
		if (session == channel) {
		    session.release();
	    	session = null;
		}
		else {
    		channel.release();
		}
	}
	
	
	@Override
	protected TransferChannel openConnection() {
		if (null == session) {
			session = new TransferChannel();
		}
		else {
			// The extra acquire is matched by the release in releaseConnection.
			session.acquire();
		}
		return session;
	}


	
	@Override
	protected BaseResponse createResponse() {
		return new ValueResponse();
	}
	
	
}
