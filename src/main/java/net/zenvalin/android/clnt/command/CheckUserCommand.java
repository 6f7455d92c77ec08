package net.zenvalin.android.clnt.command;

import app.archive.TextUtil;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

public class CheckUserCommand extends CommandTask {

	private TransferChannel connection = null;

	private String userName = "";

	public CheckUserCommand( TransferChannel conn, String user ) {
		this.userName = TextUtil.nonNullOrDefault( user, "", false );

		this.connection = conn;
	}

	@Override
	public String buildRequest() {
		StringBuffer sb = new StringBuffer();

		sb.append( "chkuser" )
				.append( "\n" ).append( TextUtil.defaultIfEmpty( TextUtil.escapeControlChars( userName ), "\t" ) );

		return sb.toString();
	}

	@Override
	protected void releaseConnection( TransferChannel conn ) {
		if ( connection == conn ) {
			connection.release();
			connection = null;
		} else {
			conn.release();
		}
	}

	@Override
	protected TransferChannel openConnection() {
		if ( connection == null ) {
			connection = new TransferChannel();
		} else {
			connection.acquire();
		}

		return connection;
	}

	@Override
	protected BaseResponse createResponse() {
		return new ValueResponse();
	}
}
