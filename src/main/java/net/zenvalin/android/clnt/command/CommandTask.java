package net.zenvalin.android.clnt.command;

import app.archive.ResultCode;
import app.archive.TextUtil;
import app.net.util.NetUtil;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.store.ContentType;
import net.zenvalin.store.FileHeader;
import net.zenvalin.store.MessageType;

import java.nio.ByteBuffer;

public abstract class CommandTask extends CancellableRequest {

	private int readTimeout = 40*1000;
	private int sendTimeout = 40*1000;
	private int ioTimeout = 30*1000;
	private int connectTimeout = 40*1000;


	@Override
	protected void run() {
		exchange( true, true );
	}

	protected abstract void releaseConnection( TransferChannel conn );

	protected abstract TransferChannel openConnection();

	protected abstract BaseResponse createResponse();

	public abstract String buildRequest();

	public void setReceiveTimeout( int ms ) {
		this.readTimeout = ms;
	}

	protected void setIoTimeout( int ms ) {
		this.ioTimeout = ms;
	}

	public void setConnectTimeout( int ms ) {
		this.connectTimeout = ms;
	}

	protected void setSendTimeout( int ms ) {
		this.sendTimeout = ms;
	}

	protected void exchange( boolean send, boolean receive ) {
		BaseResponse rsp = createResponse();

		if ( !send && !receive ) {
			rsp.setResCode( ResultCode.MRET_SUCCESS.getCode() );
			handleResponse( rsp );
			return;
		}

		TransferChannel conn = null;
		FileHeader hdr;
		int transfered = 0;
		long lastTransfer = 0;
		boolean transferSender = true;
		ResultCode result = ResultCode.MRET_ERR;

		conn = openConnection();

		rsp.setResCode( ResultCode.MRET_ERR_FAIL.getCode() );

		try {
			if ( conn == null ) {
				rsp.setResCode( ResultCode.MRET_ERR_FAIL.getCode() );
				handleResponse( rsp );
				return;
			}

			if ( !conn.isConnected() ) {
				lastTransfer = NetUtil.currentMillis();
				do {
					if ( isCancelled2() ) {
						rsp.setResCode( ResultCode.MRET_ERR_CANCELED.getCode() );
						handleResponse( rsp );
						return;
					}
					result = conn.connect( 2000 );
					if ( result == ResultCode.MRET_SUCCESS ) {
						break;
					} else if ( result != ResultCode.MRET_ERR_TIMEOUT && result != ResultCode.MRET_ERR_WOULDBLOCK ) {
						rsp.setResCode( result.getCode() );
						handleResponse( rsp );
						return;
					}
					if ( connectTimeout < NetUtil.unsignedDiff( lastTransfer, NetUtil.currentMillis() ) ) {
						rsp.setResCode( ResultCode.MRET_ERR_COMMUNICATION.getCode() );
						handleResponse( rsp );
						return;
					}
				} while ( true );
			}

			String msg = TextUtil.nonNullOrDefault( buildRequest(), "", false );
			hdr = new FileHeader();

			if ( send ) {
				hdr.setLabel( String.valueOf( MessageType.COMMAND.getCode() ) );
				hdr.setStatus( net.zenvalin.store.StatusCode.SUCCESS );
				hdr.setText( msg );
				hdr.syncHeader( false );

				int index = 0;
				ByteBuffer buffer = null;
				do {
					if ( index >= 3 ) {
						rsp.setResCode( ResultCode.MRET_SUCCESS.getCode() );
						break;
					}
					if ( buffer == null ) {
						if ( index == 0 ) {
							buffer = ByteBuffer.wrap( hdr.getHeader() );
							index++;
						} else if ( 1 == index ) {
							buffer = ByteBuffer.wrap( hdr.getRawPayload() );
							index++;
						} else {
							index++;
							continue;
						}

						transfered = buffer.position();
						lastTransfer = NetUtil.currentMillis();
					}

					if ( isCancelled2() ) {
						rsp.setResCode( ResultCode.MRET_ERR_CANCELED.getCode() );
						handleResponse( rsp );
						return;
					}

					result = conn.sendBytes( buffer, 3000 );

					if ( result == ResultCode.MRET_SUCCESS ) {
						buffer = null;
					} else if ( result != ResultCode.MRET_ERR_TIMEOUT && result != ResultCode.MRET_ERR_WOULDBLOCK ) {
						rsp.setResCode( result.getCode() );
						handleResponse( rsp );
						return;
					}

					if ( buffer != null ) {
						if ( transfered < buffer.position() ) {
							transfered = buffer.position();
							lastTransfer = NetUtil.currentMillis();
						} else if ( ioTimeout < NetUtil.unsignedDiff( lastTransfer, NetUtil.currentMillis() ) ) {
							rsp.setResCode( ResultCode.MRET_ERR_COMMUNICATION.getCode() );
							handleResponse( rsp );
							return;
						}
					}
				} while ( true );
			}

			hdr.clear();

			if ( receive ) {
				int index = 0;
				ByteBuffer buffer = null;
				do {
					if ( index >= 3 ) {
						hdr.syncHeader( true );
						MessageType msgType = MessageType.INVALIDMSG;
						try {
							msgType = MessageType.fromCode( Integer.parseInt( hdr.getLabel() ) );
						} catch ( Exception e ) {
							msgType = MessageType.INVALIDMSG;
						}

						if ( ContentType.TEXT != hdr.getFormat() || MessageType.JSON != msgType ) {
							rsp.setResCode( ResultCode.MRET_ERR_INVALID_MSG.getCode() );
						} else if ( !rsp.accepts( hdr.getText() ) ) {
							rsp.setResCode( ResultCode.MRET_ERR_INVALID_MSG.getCode() );
						}
						break;
					}

					if ( buffer == null ) {
						if ( index == 0 ) {
							buffer = ByteBuffer.wrap( hdr.getHeader() );
							index++;
						} else if ( 1 == index ) {
							index++;
							int hdrLen = hdr.parseHeaderLength();
							if ( hdrLen < 0 ) {
								rsp.setResCode( ResultCode.MRET_ERR_INVALID_MSG.getCode() );
								handleResponse( rsp );
								return;
							}
							byte[] payloadBytes = new byte[hdrLen];
							hdr.setPayload( payloadBytes );
							buffer = ByteBuffer.wrap( hdr.getRawPayload() );
						} else {
							index++;
							continue;
						}

						transfered = buffer.position();
						lastTransfer = NetUtil.currentMillis();
					}

					if ( isCancelled2() ) {
						rsp.setResCode( ResultCode.MRET_ERR_CANCELED.getCode() );
						handleResponse( rsp );
						return;
					}

					result = conn.receiveBytes( buffer, 3000 );

					if ( result == ResultCode.MRET_SUCCESS ) {
						buffer = null;
					} else if ( result != ResultCode.MRET_ERR_TIMEOUT && result != ResultCode.MRET_ERR_WOULDBLOCK ) {
						rsp.setResCode( result.getCode() );
						handleResponse( rsp );
						return;
					}

					if ( buffer != null ) {
						if ( transfered < buffer.position() ) {
							transfered = buffer.position();
							lastTransfer = NetUtil.currentMillis();
							transferSender = false;
						// readTimeout applies until the first bytes arrive, sendTimeout afterwards
						} else if ( ( transferSender ? readTimeout : sendTimeout ) < NetUtil.unsignedDiff( lastTransfer, NetUtil.currentMillis() ) ) {
							rsp.setResCode( ResultCode.MRET_ERR_COMMUNICATION.getCode() );
							handleResponse( rsp );
							return;
						}
					}
				} while ( true );
			}

			handleResponse( rsp );
		} catch ( Exception e ) {
			// failures end the exchange silently; the connection is released below
		} finally {
			releaseConnection( conn );
		}
	}

}
