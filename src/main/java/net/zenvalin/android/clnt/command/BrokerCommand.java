/*
 * Sends a "getbroker" request over a channel supplied by the caller and reads the reply into a
 * ServerAddressResponse. openConnection adds a hold on that channel, and releaseConnection
 * releases it and clears the field, so a later openConnection returns null.
 */
package net.zenvalin.android.clnt.command;

import net.zenvalin.android.response.ServerAddressResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

/** command BrokerCommand */
public class BrokerCommand extends CommandTask
{
	private TransferChannel broker = null;

	/**
	 * Constructor
	 * @param broker
	 */
	public BrokerCommand( TransferChannel broker )
	{		
		//save class type field
		this.broker = broker;
	}

	@Override
	public String buildRequest()
	{
		StringBuffer req = new StringBuffer();
		//add command and destination
		req.append( "getbroker\n" );
		return req.toString();
	}

    @Override
    protected void releaseConnection( TransferChannel connection )
    {
    	// Compared by identity: only the stored channel is cleared, and any other connection is
    	// just released.
    	if ( broker == connection )
    	{
    		broker.release();
    		broker = null;
    	}
    	else
    	{
    		connection.release();
    	}
    }

    @Override
    protected TransferChannel openConnection()
    {
    	if ( broker != null )
    	{
    		broker.acquire();
    	}
    	return broker;
    }

    @Override
    protected BaseResponse createResponse()
    {
    	return new ServerAddressResponse();
    }
}
