package net.zenvalin.android.clnt.command;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

public class DeviceAuthCommand extends CommandTask {

	private TransferChannel connection = null;

	private String deviceToken = null;
	private String authKey = "";
	private String serverToken = "";

	private int authStage = 0;

	public DeviceAuthCommand( TransferChannel conn, String token, String key ) {
		this.connection = conn;
		this.deviceToken = TextUtil.nonNullOrDefault( token, "", true );
		this.authKey = TextUtil.nonNullOrDefault( key, "DEVICE_AUTH_KEY_PLACEHOLDER", true );
	}

	@Override
	public String buildRequest() {
		StringBuffer sb = new StringBuffer();

		sb.append( "devauth" )
				.append( "\n" ).append( String.valueOf( authStage ) )
				.append( '\t' );

		if ( authStage <= 0 ) {
			sb.append( deviceToken );
		} else {
			sb.append( TextUtil.cryptTextWithKey( serverToken, authKey, true ) )
					.append( '\n' ).append( "commtype" )
					.append( '\t' ).append( String.valueOf( 0 ) );
		}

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
	protected void run() {
		TransferChannel amistream = null;

		try {
			amistream = openConnection();

			super.run();
			BaseResponse rsp = (BaseResponse)getResponse();

			if ( ResultCode.MRET_SUCCESS.getCode() != rsp.getResCode() ) {
				rsp.setStrValue( "" );
				return;
			}

			authStage++;
			this.serverToken = TextUtil.nonNullOrDefault( rsp.getStrValue(), "", true );

			// second stage reuses the same channel
			connection = amistream;

			super.run();
		} catch( Exception e ) {
			e.printStackTrace();
		} finally {
			if ( amistream != null ) {
				amistream.release();
			}
		}
	}

	@Override
	protected BaseResponse createResponse() {
		return new ValueResponse();
	}
}
