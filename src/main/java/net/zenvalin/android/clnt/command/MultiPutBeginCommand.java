package net.zenvalin.android.clnt.command;

import app.archive.TextUtil;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

public class MultiPutBeginCommand extends CommandTask {

	private TransferChannel connection = null;

	private String fileNames = "";
	private String targetDir = "";
	private String checksum = "";
	private int blockCount = 0;
	private long totalSize = 0;

	public MultiPutBeginCommand( TransferChannel conn, String files, String dir, String checksum, int cnt, long size ) {
		this.connection = conn;

		this.fileNames = TextUtil.nonNullOrDefault( files, "", true );
		this.targetDir = TextUtil.nonNullOrDefault( dir, "", true );
		this.checksum = TextUtil.nonNullOrDefault( checksum, "", true );

		this.blockCount = cnt;
		this.totalSize = size;
	}

	@Override
	public String buildRequest() {
		StringBuffer sb = new StringBuffer();

		sb.append( "devmultiputbegin")
				.append( "\n" ).append(  TextUtil.defaultIfEmpty( fileNames, "\t" ) )
				.append( "\n" ).append( targetDir )
				.append( "\t" ).append( checksum)
				.append( "\n" ).append(String.valueOf( blockCount ) )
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
