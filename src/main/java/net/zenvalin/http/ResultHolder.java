/*
 * A mutable box with a single public ResultCode field that any holder can read or set.
 */
package net.zenvalin.http;

import app.archive.ResultCode;

public class ResultHolder {

	public ResultCode returnCode;

}
