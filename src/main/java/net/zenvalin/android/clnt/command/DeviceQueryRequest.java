package net.zenvalin.android.clnt.command;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

/** command DeviceQueryRequest */
public class DeviceQueryRequest extends CommandTask
{
	/**
	 * When null, openConnection creates a new channel addressed to host and port.
	 */
	private TransferChannel channel = null;
	private String firstId = "";
	private String secondId = "";
	/** host name of the account server */
	private String host = AppPrefs.getInstance().getAcenterHost();
    /** port number of the account server */
	private int port = AppPrefs.getInstance().getAcenterPort();
	/** send request with upid */
	private boolean useUpid = false;
	
	/**
	 * Constructor
	 * @param channel - connection to the account server or null
	 * @param firstId - first id sent with the request
	 * @param secondId - id sent after the id key
	 */
	public DeviceQueryRequest( TransferChannel channel, String firstId, String secondId )
	{
		// Null ids become empty strings, so buildRequest never appends "null".
		this.firstId = TextUtil.nonNullOrDefault( firstId, "", false );
		this.secondId = TextUtil.nonNullOrDefault( secondId, "", false );
		this.useUpid = false;
		this.channel = channel;
	}

	/**
	 * Constructor
	 * @param channel - connection to the account server or null
	 * @param firstId - first id sent with the request
	 * @param secondId - id sent after the id or upid key
	 * @param upid - send request with upid
	 */
	public DeviceQueryRequest( TransferChannel channel, String firstId, String secondId, boolean upid )
	{
		this.firstId = TextUtil.nonNullOrDefault( firstId, "", false );
		this.secondId = TextUtil.nonNullOrDefault( secondId, "", false );
		this.useUpid = upid;
		this.channel = channel;
	}

	/**
	 * Layout: "getcrossenckey\n" + firstId + "\nid\t" or "\nupid\t" + secondId. Example: firstId
	 * "a", secondId "b", no upid gives "getcrossenckey\na\nid\tb".
	 */
	@Override
	public String buildRequest()
	{
		StringBuffer req = new StringBuffer();
		//add command and destination
		req.append( "getcrossenckey\n" ).append( TextUtil.escapeControlChars( firstId ) ).append( useUpid?"\nupid\t":"\nid\t" )
		.append( TextUtil.escapeControlChars( secondId ) );
		return req.toString();
	}

    /** release the connection */
    @Override
    protected void releaseConnection( TransferChannel conn )
    {
    	// Releasing the held channel clears the field, so the next openConnection builds a new
    	// one.
    	if ( channel == conn )
    	{
    		channel.release();
    		channel = null;
    	}
    	else
    	{
    		conn.release();
    	}
    }

    @Override
    protected TransferChannel openConnection()
    {
    	// Reuse calls acquire() to balance the release() in releaseConnection.
    	if ( channel == null )
    	{
    		channel = new TransferChannel();
    		//save remote address information
    		channel.setRemoteAddress( host, port );
    	}
    	else
    	{
    		channel.acquire();
    	}
    	return channel;
    }

    @Override
    protected BaseResponse createResponse()
    {
    	return new PasswordKeyResponse();
    }
}
