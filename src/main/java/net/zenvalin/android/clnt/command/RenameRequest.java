/*
 * Sends a three-line "rename" command: the keyword, the old name and the new name. Each name is
 * converted to Unix separators and escaped for control characters. Null names become empty
 * strings, replies are parsed as ValueResponse, and reply verification is switched on.
 */
package net.zenvalin.android.clnt.command;

import app.archive.TextUtil;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.http.FileTransferChannel;

public class RenameRequest extends SocketCommand 
{
	private String oldName = "";
	private String newName = "";
	private boolean flagged = false;
	
	public RenameRequest(FileTransferChannel connection, String oldItemName, String newItemName)
	{				
		super(connection);
		
		this.oldName = TextUtil.nonNullOrDefault(oldItemName, "", true);
		this.newName = TextUtil.nonNullOrDefault(newItemName, "", true);
		super.setVerifyReply(true);
	}
	
	@Override
	public String buildCommand() 
	{						
		StringBuffer strBuilder = new StringBuffer();
		strBuilder.append("rename\n");
		strBuilder.append(TextUtil.escapeControlChars(TextUtil.toUnixSeparators(oldName))).append("\n");
		strBuilder.append(TextUtil.escapeControlChars(TextUtil.toUnixSeparators(newName)));
		
		return strBuilder.toString();				
	}

	@Override
	protected BaseResponse createResponse()
	{
		return new ValueResponse();
	}
}
