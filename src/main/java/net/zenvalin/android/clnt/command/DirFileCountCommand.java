/*
 * Asks the server for the file count of one directory with a getdirfilecnt request, optionally
 * with a positive or negative name filter set. run opens one connection and repeats the base run
 * while handleResponse leaves proceed false, which happens only after a reconnect succeeds.
 * handleResponse reads the result code and either finishes, treats the error as final, or
 * reconnects through the Connector from setConnector. The reconnect rounds are limited by
 * retryCount, which handleResponse shares with run. setFilter must be called before the run for
 * any filter to be sent.
 */
package net.zenvalin.android.clnt.command;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.Connector;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

import java.util.Set;

public class DirFileCountCommand extends SocketCommand {
	private String path = "";
	private Set excludes = null;
	private boolean negative = true;
	private boolean useCache = false;
	private boolean skipHidden = false;
	private Connector connector = null;
	/**
	 * Counts reconnect rounds since the last success. The post-increment test lets at most two
	 * rounds run: values 0 and 1 pass, 2 fails. After that, failures are passed on.
	 */
	private int retryCount = 0;
	private boolean proceed = true;
	
	/**
	 * Gives the connector a cancel check that follows this command's isCancelled2, so cancelling
	 * the command stops the reconnect attempts.
	 */
	CancelCallback cancelCallback = new OwnerCancelCallback(this);

	public DirFileCountCommand(FileTransferChannel connection, String srcPath) {
		super(connection);
		path = TextUtil.nonNullOrDefault (srcPath, "", true);
	}

	@Override
	protected ResultCode handleResponse(NameFilter resp) {
		ResultCode result = ResultCode.MRET_SUCCESS;
		ValueResponse res = (ValueResponse)resp;
		// Success resets the retry budget and ends the repeat loop in run.
		if (res != null && ResultCode.MRET_SUCCESS.getCode() == res.getResCode()) {
			retryCount = 0;
			proceed = true;
			return super.handleResponse(res);
		}
		// A null or MRET_PENDING response ends the repeats.
		proceed = true;
		if (res != null) {
			if (ResultCode.MRET_PENDING.getCode() == res.getResCode()) {
				// intentional pass through
			}
			else if (res.getResCode() == ResultCode.MRET_ERR_NO_EXIST.getCode()
					|| res.getResCode() == ResultCode.MRET_ERR_PERMISSION.getCode()
					|| res.getResCode() == ResultCode.MRET_ERR_PERMISSION_FOR_SRC.getCode()
					|| res.getResCode() == ResultCode.MRET_ERR_PERMISSION_FOR_DST.getCode()
					|| res.getResCode() == ResultCode.MRET_ERR_PERMISSION_FOR_MOBILE.getCode()
					|| res.getResCode() == ResultCode.MRET_ERR_EXPIRED.getCode()
					|| res.getResCode() == ResultCode.MRET_ERR_INVALID_PATH.getCode()
					|| res.getResCode() == ResultCode.MRET_ERR_INVALID_PARM.getCode()
					|| res.getResCode() == ResultCode.MRET_ERR_INVALID_SRCPATH.getCode())
				// these errors are final, no reconnect is attempted
				proceed = true;
			else {
				// other failures: reconnect through the connector and run the command again
				if (socket != null && connector != null && retryCount++ < 2) {
					proceed = true;
					// Makes up to two connect attempts per round, one second apart. A success
					// leaves proceed false, so MRET_PENDING is returned and run sends the request
					// again. MRET_ERR_CANCELED stops the round at once.
					for (int i = 0; i < 2; i++) {
						ResultCode rc = ResultCode.MRET_SUCCESS;
						rc = connector.connect (socket, cancelCallback);
						if (ResultCode.MRET_SUCCESS == rc) {
							proceed = false;
							break;
						}
						else if (ResultCode.MRET_ERR_CANCELED == rc)
							break;
						try {
							Thread.sleep(1000);
						}
						catch(InterruptedException e) {
							// Restores the interrupt flag for callers and gives up the round,
							// leaving proceed true.
							Thread.currentThread().interrupt();
							break;
						}
					}
				}
				else
					proceed = true;
			}
		}
		return proceed ? super.handleResponse(resp) : ResultCode.MRET_PENDING;
	}

	/**
	 * Builds and returns the request command text for this operation.
	 * @return String containing the entire request command (may be multi-line) to be sent to the server.
	 */
	@Override
	public String buildCommand () {
		StringBuffer buf = new StringBuffer ();
		// The first line is the command name and the second is the path, sent as a tab when empty.
		// With a negative filter, skipHidden and one exclude, the text has four lines: command,
		// path, negative<TAB>skiphidden, then the exclude.
		buf.append ("getdirfilecnt").append ('\n')
		.append (TextUtil.defaultIfEmpty (TextUtil.escapeControlChars(TextUtil.toUnixSeparators(path)), "\t"));

		if (excludes != null) {
			buf.append ('\n').append (negative ? "negative" : "positive");
			if (skipHidden) {
				buf.append ('\t').append ("skiphidden");
			}
			// Every filter must be a String, or the cast throws ClassCastException.
			for (Object obj : excludes) {
				String filter = (String)obj;
				buf.append ('\n').append (TextUtil.escapeControlChars(filter));
			}
		}
		return buf.toString ();
	}

	public void setConnector (Connector destConnector) {
		connector = destConnector;
	}

	public void setFilter(boolean negativeFilter, boolean skipHiddenFiles, Set filterSet, boolean checkCachedStorage) {
		excludes = filterSet;
		negative = negativeFilter;
		if (negative)
			skipHidden = skipHiddenFiles;
		else
			skipHidden = false;	// hidden files are only skipped with a negative filter
		useCache = checkCachedStorage;
	}

	@Override
	protected void run() {
		// run again on the same connection while a reconnect asked for a retry
		FileTransferChannel oldConn = openConnection(null);
		do {
			super.run();
			// Resets socket to the connection opened above before any repeat pass.
			socket = oldConn;
		}
		while (!proceed);
		if (oldConn != null)
			oldConn.release();
	}

	@Override
	protected BaseResponse createResponse () {
		return new ValueResponse ();
	}

}
