package net.zenvalin.android.clnt.command;

import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.BaseResponse;

public class CancelSendSessionCommand extends SocketCommand {

	private int sessionId = 0;
	private int fileId = 0;
	private boolean cancelFlag = false;

	public CancelSendSessionCommand(
			FileTransferChannel conn,
			int session,
			int fid,
			boolean noRename
	)
	{
		super( conn );
		this.sessionId = session;
		this.fileId = fid;
		this.cancelFlag = noRename;
	}

	@Override
	public String buildCommand() {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append( "cancelsend" )
				.append( '\n' ).append( String.valueOf( sessionId ) )
				.append( '\t' ).append( String.valueOf( fileId ) )
				.append( '\n' ).append( cancelFlag ? "cancel" : "resume" )
		;
		return sbuf.toString();
	}

	@Override
	protected BaseResponse createResponse() {
		return new ValueResponse();
	}
}
