/*
 * Holds one pooled session's connection parameters and lazily opens its FileTransferChannel.
 * acquireConnection creates the channel on first use and reuses it until release() drops it. After
 * release the parameters stay, so the object can be reused and reconnects on its next use.
 */
package net.zenvalin.android.client.common;

import app.archive.TextUtil;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.ResultHolder;

public class Session {
	String host = "";
	int port = 0;
	String sessionId = "";
	String userId = "";
	String password = "";
	String key = "";
	int status = -1;
	boolean inUse = false;
	FileTransferChannel connection = null;
	int useCount = 0;
	
	public String getSessionId() {
		return sessionId;
	}
	
	/**
	 * Creates the channel only when none is held, setting a send window of 256 and using the
	 * password field as the session key; errHolder is passed through to the creation.
	 */
	public FileTransferChannel acquireConnection(ResultHolder errHolder) {
		if (connection == null) {
			inUse = false;
    		connection = FileTransferChannel.create(host, port, sessionId, null, errHolder);
    		
    		if (connection != null) {
    			connection.setSendWindow((short) 256);
    			connection.setNetworkProvider(MediaUtils.getSettings());
    			connection.setSessionKey(password);
    		}
    	}
		if (connection != null) {
			// Refreshed on every call, so a reused channel picks up the current network settings.
			connection.setNetworkProvider(MediaUtils.getSettings());
		}
    	return connection;
	}
	
    /**
     * host, sessionId, userId, password and key are stored as "" when null, so pool comparisons on
     * them stay safe.
     */
    public void init (String host, int port, String sessionId, String userId, String password, String key, int status) {
  		this.host = TextUtil.nonNullOrDefault(host, "", true);
   		this.port = port;
   		this.sessionId =  TextUtil.nonNullOrDefault(sessionId, "", false);
   		this.userId = TextUtil.nonNullOrDefault(userId, "", false);
   		this.password = TextUtil.nonNullOrDefault(password, "", false);
   		this.key = TextUtil.nonNullOrDefault(key, "", false);
    	this.status = status;
    }
    
    public void setInUse(boolean inuse, int useCount) {
    	this.inUse = inuse;
    	this.useCount = useCount;
    }

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @return the inUse
	 */
	public boolean isInUse() {
		return inUse;
	}

	/**
	 * @return the useCount
	 */
	public int getUseCount() {
		return useCount;
	}

	public FileTransferChannel getConnection() {
		// Same as acquireConnection with no error holder.
		return acquireConnection(null);
	}

	/**
	 * Drops the channel so the next acquire creates a new one, and clears inUse.
	 */
	public void release() {
		if (connection != null) {
			connection.release();
			connection = null;
		}
		inUse = false;
	}

}
