package net.zenvalin.android.clnt.command;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.Connector;
import net.zenvalin.android.response.PathResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

/** command AltNameCommand */
public class AltNameCommand extends SocketCommand
{
	/** name to search an alternative for */
	private String altName = "";
	/** obtains a new connection to retry after a failure */
	private Connector connector = null;
	/** number of times to retry without displaying error */
	private int retryCount = 0;
	/** set true for one more execution attempt */
	private boolean retry = true;
	/** object to perform cancel operations */
    CancelCallback cancelCallback = new AltNameCancelCallback( this );

	/**
	 * Constructor
	 * @param socket - connection to server
	 * @param altName - bare name to search for alternative for
	 */
	public AltNameCommand( FileTransferChannel socket, String altName )
	{
		//save base class
		super( socket );
		//save file parameters
		this.altName = TextUtil.nonNullOrDefault( altName, "", true );
		//verify the reply
		setVerifyReply( true );
	}

	/**
	 * A success resets retryCount and hands the response to the base class. A non-success may
	 * reconnect; when reconnecting succeeds, MRET_PENDING is returned and run() sends the request
	 * again.
	 */
	@Override
	protected ResultCode handleResponse( NameFilter filter )
	{
		//initialize result
		ResultCode result = ResultCode.MRET_SUCCESS;
		PathResponse base = (PathResponse)filter;
		//check result
		if ( (base != null) &&
		     (ResultCode.MRET_SUCCESS.getCode() == base.getResCode()) )
		{
			//no need to retry connection
			retryCount = 0;
			// retry == true ends the do-while in run(); false makes run() repeat the request.
			retry = true;
			//pass back to caller
			result = super.handleResponse( base );
		}
		else
		{
			// A null or MRET_PENDING response skips reconnecting and ends the repeats.
			retry = true;
			if ( (base != null) &&
				 (ResultCode.MRET_PENDING.getCode() != base.getResCode()) )
			{
				int resCode = base.getResCode();
				// These result codes are reported as they stand, never by reconnecting.
				if ( (resCode != ResultCode.MRET_ERR_NO_EXIST.getCode()) &&
					 (resCode != ResultCode.MRET_ERR_PERMISSION.getCode()) &&
					 (resCode != ResultCode.MRET_ERR_PERMISSION_FOR_SRC.getCode()) &&
					 (resCode != ResultCode.MRET_ERR_PERMISSION_FOR_DST.getCode()) &&
					 (resCode != ResultCode.MRET_ERR_PERMISSION_FOR_MOBILE.getCode()) &&
					 (resCode != ResultCode.MRET_ERR_EXPIRED.getCode()) &&
					 (resCode != ResultCode.MRET_ERR_INVALID_PATH.getCode()) &&
					 (resCode != ResultCode.MRET_ERR_INVALID_PARM.getCode()) &&
					 (resCode != ResultCode.MRET_ERR_INVALID_SRCPATH.getCode()) )
				{
					//attempt to retry on other failures
					if ( (socket != null) &&
					     (connector != null) &&
						 (retryCount++ < 2) )
					{
						//display error immediately if not attempting retry
						retry = true;
						//obtain a new connection in two tries
						for( int retryCount = 0; retryCount < 2; ++retryCount )
						{
							//request connection
							ResultCode connectCode = ResultCode.MRET_SUCCESS;
							// The loop variable shadows the field: up to two connects per round,
							// one second apart. The field allows two rounds until a success resets
							// it, so at most four connects happen before the error is reported.
							connectCode = connector.connect( socket, cancelCallback );
							//check result
							if ( connectCode == ResultCode.MRET_SUCCESS )
							{
								// Reconnected: run() repeats the request on the same channel and
								// the caller gets MRET_PENDING.
								retry = false;
								break;
							}
							else if ( connectCode == ResultCode.MRET_ERR_CANCELED )
							{
								//permit failure
								break;
							}
							// One second between connect attempts; an interrupted sleep keeps
							// the interrupt and ends the attempts. A cancelled connect breaks out
							// with retry still true, so the error is reported.
							try{Thread.sleep( 1000 );}catch( InterruptedException e ){Thread.currentThread().interrupt(); break;}
						}
					}
					else
					{
						retry = true;
					}
				}
				else
				{
					//do not retry
					retry = true;
				}
			}
			//extra work needed to recover from this error
			if ( retry )
			{
				// The error goes through the base response handling.
				result = super.handleResponse( filter );
			}
			else
			{
				//request is still pending, just need time to recover
				result = ResultCode.MRET_PENDING;
			}
		}
		return result;
	}

	/**
	 * The command and its argument are separated by a newline. The name is converted to Unix
	 * separators and its control characters escaped.
	 */
	@Override
	public String buildCommand()
	{
		StringBuffer req = new StringBuffer();
		//add command and destination
		req.append( "getaltname\n" ).append( TextUtil.escapeControlChars( TextUtil.toUnixSeparators( altName ) ) );
		return req.toString();
	}

	/**
	 * Set up the class to attempt retry of connection with server timeout
	 * @param connector - object to obtain a new socket under a different process thread
	 */
	public void setConnector( Connector connector )
	{
		//save local information
		this.connector = connector;
	}

	/**
	 * Opens one channel and reuses it for every repeat. this.socket is reset to it before the loop
	 * checks retry, and it is released once at the end.
	 */
	@Override
	protected void run()
	{
		//connect to server
		FileTransferChannel socket = openConnection( null );
		do
		{
			//perform instructions
			super.run();
			//prepare to reuse connection
			this.socket = socket;
			//do not exit unless done
		}
		while( !retry );
		//free up socket
		if ( socket != null )
		{
			socket.release();
		}
	}

	@Override
	protected BaseResponse createResponse()
	{
		return new PathResponse();
	}
}
