package net.zenvalin.store;

import app.archive.ResultCode;

public class ResultHolder {
	/**
	 * One {@link ResultCode} holder
	 */
	public ResultCode result;

	/**
	 * Starts null, so a caller can tell no ResultCode was stored.
	 */
	public ResultHolder() {
		result = null;
	}
}
