package net.zenvalin.android.conn;

import net.zenvalin.android.clnt.command.CancelCallback;

class CancelFlagAdapter implements CancelCallback {

	CancelFlagAdapter(final ConnectionManager manager) {
		owner = manager;
	}

	@Override
	public boolean isCancelled3() {
		synchronized (owner.stopLock) {
			return owner.stopped;
		}
	}

	@Override
	public void clearCancel() {
	}

	final ConnectionManager owner;
}
