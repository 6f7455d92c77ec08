package net.zenvalin.android.response;

import java.io.Serializable;

import org.json.JSONObject;
import org.json.JSONTokener;

import app.archive.ResultCode;
import app.archive.TextUtil;

public class PasswordKeyResponse extends net.zenvalin.response.KeyExchangeResponse implements Serializable {

	/**
	 * Returns true for any JSON object. A missing RESCODE reads as failure.
	 */
	@Override
	public boolean accepts(String input) {
		JSONTokener jsonTokener = new JSONTokener(TextUtil.nonNullOrDefault(input, "", false));
		try {
			final Object value = jsonTokener.nextValue();
			if (value != null && value instanceof JSONObject) {
				JSONObject json = (JSONObject) value;
				this.result = json.optString("RESULT", "");
				this.resCode = json.optInt("RESCODE", ResultCode.MRET_ERR_FAIL.getCode());
				this.jobId = json.optInt("JOBID", 0);
				this.encKey = json.optString("ENCKEY", "");
				this.peerEncKey = json.optString("PEERENCKEY", "");
				this.lastPw = json.optString("LASTPW", "");
				// The last password version is kept as a string and never parsed.
				this.lastPwVer = json.optString("LASTPWVER", "");
				// -1 marks a display version that is absent or not numeric.
				this.lastPwDispVer = json.optInt("LASTPWDISPVER", -1);

				return true;
			} else
				return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}


	/** ENCKEY: the key encrypted with the account's (getenckey) or user's (getcrossenckey) key. */
	public String getEncryptedKey() {
		return getEncKey();
	}

	/** PEERENCKEY: the key of the device reached through getcrossenckey. */
	public String getServerKey() {
		return getPeerEncKey();
	}

	/** PEERENCKEY, as the device token cached with the cross key. */
	public String getDeviceToken() {
		return getPeerEncKey();
	}

	/*
	 * A getcrossenckey reply fills a cached device session with three values: the key in ENCKEY,
	 * the device's own key in PEERENCKEY and the key index in LASTPWDISPVER. Callers read them
	 * under the names below.
	 */

	/** ENCKEY, encrypted */
	public String getKey() {
		return getEncKey();
	}

	/** ENCKEY, encrypted */
	public String getEncText() {
		return getEncKey();
	}

	/** ENCKEY, encrypted */
	public String getEncryptedData() {
		return getEncKey();
	}

	/** PEERENCKEY */
	public String getSalt() {
		return getPeerEncKey();
	}

	/** PEERENCKEY */
	public String getMediaName() {
		return getPeerEncKey();
	}

	/** PEERENCKEY */
	public String getEncKeyVersion() {
		return getPeerEncKey();
	}

	/** LASTPWDISPVER: the key index */
	public int getKeyIndex() {
		return getLastPwDispVer();
	}

	/** LASTPWDISPVER: the key index */
	public int getLevel() {
		return getLastPwDispVer();
	}

	/** LASTPWDISPVER: the key index */
	public int getPriority() {
		return getLastPwDispVer();
	}

	/** LASTPWDISPVER: the key index */
	public int getTtl() {
		return getLastPwDispVer();
	}

	/** LASTPWDISPVER: the key index */
	public int getDeviceHash() {
		return getLastPwDispVer();
	}

	/** LASTPWDISPVER: the key index */
	public int getPort() {
		return getLastPwDispVer();
	}

}
