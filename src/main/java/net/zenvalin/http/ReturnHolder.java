package net.zenvalin.http;

import app.archive.ResultCode;

/**
 * A ResultHolder with a second slot: returnCode takes the outcome of the call the holder is
 * passed to (as for any ResultHolder), result the overall outcome that call's own work reports.
 * Both stay null until assigned.
 */
public class ReturnHolder extends ResultHolder {

	public ResultCode result;

}
