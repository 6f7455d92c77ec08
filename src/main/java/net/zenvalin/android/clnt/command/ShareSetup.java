/*
 * Builds a "setshare" command for a directory path, a share label and access flags, and expects a
 * ValueResponse reply.
 */
package net.zenvalin.android.clnt.command;

import app.archive.TextUtil;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.BaseResponse;

public class ShareSetup extends SocketCommand {
	
	private String path = "";
	private String label = "";
	private boolean readable = false;
	private boolean writable = false;
	private boolean mandatory = false;
	
	public ShareSetup(FileTransferChannel conn, String dir, String name, boolean read, boolean write, boolean forced) {
		super(conn);
		path = TextUtil.nonNullOrDefault(dir, "", true);
		label = name;
		readable = read;
		writable = write;
		mandatory = forced;
	}
	
	@Override
	public String buildCommand() {
		StringBuffer sb = new StringBuffer();
		// The path is converted to Unix separators and escaped, and an empty path or label is sent
		// as a tab.
		sb.append("setshare\n").append(TextUtil.defaultIfEmpty(TextUtil.escapeControlChars(TextUtil.toUnixSeparators(path)), "\t"))
		  .append('\n').append(TextUtil.defaultIfEmpty(TextUtil.escapeControlChars(label), "\t")).append('\n');
		// The flags line lists r and w when allowed, always l, then M when forced. For example,
		// read with write and forced gives "rwlM", while read only and not forced gives "rl".
		if (readable) {
			sb.append('r');
		}
		if (writable) {
			sb.append('w');
		}
		sb.append('l');
		if (mandatory) {
			sb.append('M');
		}
		return sb.toString();
	}
	
	
	@Override
	protected BaseResponse createResponse() {
		return new ValueResponse();
	}
	
}
