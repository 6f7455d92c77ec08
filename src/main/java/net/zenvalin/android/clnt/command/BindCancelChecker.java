/*
 * Adapts a ClientInfoTask to CancelCallback by reporting its cancelled state; clearCancel does
 * nothing.
 */
package net.zenvalin.android.clnt.command;

class BindCancelChecker implements CancelCallback {
	final ClientInfoTask owner;
	BindCancelChecker(ClientInfoTask task) {
		owner = task;
	}

	@Override
	public boolean isCancelled3() {
		return owner.isCancelled2();
	}

	@Override
	public void clearCancel() {
	}
	
}
