/*
 * Sends the log-off command for the current session on its own thread, so stopping a session never
 * waits on the network. The ids are read from the owning manager once the thread starts running.
 */
package net.zenvalin.android.conn;

import net.zenvalin.android.clnt.command.LogDevOffCommand;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.http.TransferChannel;

class CloseSessionThread extends Thread {
	
	final ConnectionManager owner;
	
	CloseSessionThread( ConnectionManager manager ) {
		super();
		this.owner = manager;
	}
	
	@Override
	public void run() 
	{
		TransferChannel channel = new TransferChannel();

		String accountId = owner.accountId;
		String sessionId = owner.sessionId;
		String serverKey = owner.serverKey;
		String serverUrl = owner.serverUrl;

		try {
			if (channel.setRemoteAddress( AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort() )) {
				LogDevOffCommand cmd = new LogDevOffCommand(channel, accountId, sessionId, serverUrl, serverKey );
				// The log-off gets a 3000 ms connect limit. The channel is released in the finally
				// even when no remote address could be set.
				cmd.setConnectTimeout(3000);
				cmd.execute();
			}
		} finally {
			channel.release();
		}
	}
}
