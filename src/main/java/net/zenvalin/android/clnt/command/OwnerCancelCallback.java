package net.zenvalin.android.clnt.command;

/**
 * Reports the owning command's cancellation and holds no state of its own.
 */
class OwnerCancelCallback implements CancelCallback {
	final DirFileCountCommand owner;
	OwnerCancelCallback (DirFileCountCommand source) { owner = source; }
	@Override
	public boolean isCancelled3() {return owner.isCancelled2(); }
	@Override
	public void clearCancel() { ; } // nothing to clear, cancellation follows the owner
}
