package net.zenvalin.android.clnt.command;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.response.DeviceListResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

/** command DeviceListRequest */
public class DeviceListRequest extends CommandTask
{
	/** connection to the account server */
	private TransferChannel channel = null;
	private String user = "";
	/** account server host name */
	private String host = AppPrefs.getInstance().getAcenterHost();
    /** account server port number */
	private int port = AppPrefs.getInstance().getAcenterPort();
	/** true to add the contact option to the request */
	private boolean includeContacts = false;

	/**
	 * Constructor
	 * @param channel - connection to the account server or null
	 * @param user - name of the user to query
	 * @param includeContacts - true to add the contact option to the request
	 */
	public DeviceListRequest( TransferChannel channel, String user, boolean includeContacts )
	{
		// A null user becomes an empty string.
		this.user = TextUtil.nonNullOrDefault( user, "", false );
		this.includeContacts = includeContacts;
		this.channel = channel;
	}

	/**
	 * Layout: "getdevlist\n" + user, plus "\tcontact" only for a non-empty user with
	 * includeContacts set. Example: "u1" with contacts gives "getdevlist\nu1\tcontact".
	 */
	@Override
	public String buildRequest()
	{
		StringBuffer req = new StringBuffer();
		//command and destination
		req.append( "getdevlist\n" ).append( TextUtil.escapeControlChars( user ) );
		//check for inclusion of additional data
		if ( (user != null) &&
			 !user.isEmpty() &&
			 includeContacts )
		{
			req.append( "\tcontact" );
		}
		//return result
		return req.toString();
	}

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
		return new DeviceListResponse();
	}
}
