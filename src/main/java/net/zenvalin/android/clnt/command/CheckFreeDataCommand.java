package net.zenvalin.android.clnt.command;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.response.BalanceResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

public class CheckFreeDataCommand extends CommandTask {

	private TransferChannel connection = null;

	private long dataSize = 0;

	private String userName = "";
	private String filePath = "";
	private String fileHash = "";

	private String serverHost = AppPrefs.getInstance().getAcenterHost();
	private int serverPort = AppPrefs.getInstance().getAcenterPort();

	public CheckFreeDataCommand( TransferChannel conn, long size, String user, String fpath, String fhash ) {
		this.dataSize = size;
		this.userName = TextUtil.nonNullOrDefault( user, "", false );
		this.filePath = TextUtil.nonNullOrDefault( fpath, "", false );
		this.fileHash = TextUtil.nonNullOrDefault( fhash, "", false );

		this.connection = conn;
	}

	@Override
	public String buildRequest() {
		StringBuffer sb = new StringBuffer();

		sb.append( "chkfreedata" )
				.append( "\n" ).append( String.valueOf( dataSize ) )
				.append( "\n" ).append( TextUtil.escapeControlChars( userName ) )
				.append( "\n" ).append( TextUtil.cryptTextWithKey( filePath, fileHash, true ) );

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
			connection.setRemoteAddress( serverHost, serverPort );
		} else {
			connection.acquire();
		}

		return connection;
	}

	@Override
	protected BaseResponse createResponse() {
		return new BalanceResponse();
	}

}
