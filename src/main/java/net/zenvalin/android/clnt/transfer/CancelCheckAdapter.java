/*
 * Adapts the listener task's receive callback to the cancel check: the result mirrors the
 * callback's isActive answer, and is false when no callback is set.
 */
package net.zenvalin.android.clnt.transfer;

import net.zenvalin.android.clnt.command.CancelCallback;

class CancelCheckAdapter implements CancelCallback {
    final DevRecvTask owner;

    CancelCheckAdapter(DevRecvTask owner) {
        this.owner = owner;
    }

    @Override
    public boolean isCancelled3() {
        return (owner.uiHost != null) ? owner.uiHost.isActive() : false;
    }

    @Override
    public void clearCancel() {
        //ignore
    }
}
