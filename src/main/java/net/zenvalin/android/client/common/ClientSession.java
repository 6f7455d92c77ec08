/*
 * Keeps one shared session, created by connect only when authenticate reports success; getInstance
 * gives null before that.
 */
package net.zenvalin.android.client.common;

import app.archive.ResultCode;
import net.zenvalin.store.StringHolder;

public class ClientSession extends LongComparisons {
	static ClientSession instance = null;
	
	private ClientSession(String input, String serverInfo) {
		super(input, serverInfo);
	}
	
	static public ResultCode connect(String data) {
		ResultCode ret = ResultCode.MRET_SUCCESS;
		
		StringHolder holder = new StringHolder();
		ResultCode authRet = ResultCode.MRET_SUCCESS;
		
		// authRet starts as success, so this compares success with the new result while storing it
		// for the return.
		if ( authRet == (authRet = authenticate(data, holder)) ) {
			instance = new ClientSession(data, holder.text);
		}
		
		return authRet;
	}
	
	static public ClientSession getInstance() {
		return instance;
	}
	
	
	
	
}
