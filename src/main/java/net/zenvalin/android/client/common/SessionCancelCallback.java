/*
 * Cancels commands while the session name captured at construction is reserved in ProxyUrlManager;
 * later changes to the owner's name are not seen.
 */
package net.zenvalin.android.client.common;

import net.zenvalin.android.clnt.command.CancelCallback;

class SessionCancelCallback implements CancelCallback {
	final ConnectionContext owner;
	
	String sessionName = null;
	
	SessionCancelCallback(ConnectionContext owner) {
		this.owner = owner;
		this.sessionName = owner.sessionName;
	}

	@Override
	public boolean isCancelled3() {

		return ProxyUrlManager.getInstance().isReservedName(
					sessionName);
	}

	@Override
	public void clearCancel() {
		
	}
}
