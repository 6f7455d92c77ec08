package net.zenvalin.android.clnt.command;

import android.content.Context;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.IPTPFileSvrService;
import net.zenvalin.android.response.ValueResponse;

public class CancelSendCommand extends BinderTask {

	private int sessionId = 0;
	private int fileId = 0;
	private boolean cancelFlag = false;

	private int pendingCount = 0;

	public CancelSendCommand(
			Context context,
			int session,
			int fileId,
			boolean noRename
	)
	{
		super( context );
		this.sessionId = session;
		this.fileId = fileId;
		this.cancelFlag = noRename;
	}

	public String buildRequest() {
		StringBuffer sbuf = new StringBuffer();

		sbuf.append( "cancelsend" )
				.append( '\n' ).append( String.valueOf( sessionId ) )
				.append( '\t' ).append( String.valueOf( fileId ) )
				.append( '\n' ).append( cancelFlag ? "cancel" : "resume" )
		;

		return sbuf.toString();
	}

	@Override
	protected void onService(IPTPFileSvrService svr) {
		ValueResponse rsp = new ValueResponse();

		try {
			if ( svr == null ) {
				rsp.setResult( "fail to bind to file server" );
				rsp.setResCode( ResultCode.MRET_ERR_FAIL.getCode() );
			} else if ( !rsp.accepts( svr.getFileUrl( buildRequest() ) ) ) {
				rsp.setResult( "Invalid Result Msg" );
				rsp.setResCode( ResultCode.MRET_ERR_FAIL.getCode() );
			}
		} catch ( Exception e ) {
			rsp.setResult( "Fail" );
			rsp.setResCode( ResultCode.MRET_ERR_FAIL.getCode() );
		} finally {
			handleResponse( rsp );
		}
	}
}
