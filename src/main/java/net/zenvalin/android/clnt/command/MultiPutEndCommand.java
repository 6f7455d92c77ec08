package net.zenvalin.android.clnt.command;

import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

public class MultiPutEndCommand extends CommandTask {

	private TransferChannel connection = null;

	private int sessionId = 0;
	private int fileId = 0;
	private int blockIndex = 0;
	private int blockCount = 0;

	private int totalSize = 0;

	public MultiPutEndCommand( TransferChannel conn, int session, int fid, int index, int count, int size ) {
		this.connection = conn;

		this.sessionId = session;
		this.fileId = fid;
		this.blockIndex = index;
		this.blockCount = count;
		this.totalSize = size;
	}

	@Override
	public String buildRequest() {
		StringBuffer sb = new StringBuffer();

		sb.append( "devmultiputend")
				.append( "\n" ).append(  String.valueOf( sessionId ) )
				.append( "\n" ).append( String.valueOf( fileId ) )
				.append( "\t" ).append( String.valueOf( blockIndex ) )
				.append( "\n" ).append( String.valueOf( blockCount ) )
				.append( "\t" ).append( String.valueOf( totalSize ) );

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
