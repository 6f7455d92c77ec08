package net.zenvalin.android.clnt.command;

import app.archive.TextUtil;
import net.zenvalin.android.response.MediaFileResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.BaseResponse;

/**
 * Sends "getinfo" for one path and reads the answer into a MediaFileResponse.
 */
public class FileInfoRequest extends SocketCommand {
	private String path = "";

	//============================================================================	
	public FileInfoRequest (FileTransferChannel connection, String srcPath) {
		super (connection);
		path = TextUtil.nonNullOrDefault (srcPath, "", true);
	}

	//============================================================================	
	/**
	 * Builds and returns the request command text for this operation.
	 * @return String containing the entire request command (may be multi-line) to be sent to the server.
	 */
	@Override
	public String buildCommand () {
		StringBuffer buf = new StringBuffer ();
		buf.append ("getinfo").append ('\n')
		.append (TextUtil.defaultIfEmpty (TextUtil.escapeControlChars(TextUtil.toUnixSeparators(path)), "\t"));
		return buf.toString ();
	}

	@Override
	protected BaseResponse createResponse() {
		return new MediaFileResponse ();
	}

};
