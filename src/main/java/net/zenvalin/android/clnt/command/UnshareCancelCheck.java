/*
 * Adapts an UnshareDirTask to CancelCallback by reporting the owner's isCancelled2. clearCancel
 * does nothing, so the owner's cancel state cannot be reset through this object.
 */
package net.zenvalin.android.clnt.command;

class UnshareCancelCheck implements net.zenvalin.android.clnt.command.CancelCallback {
  final UnshareDirTask owner;

  UnshareCancelCheck(UnshareDirTask owner) {
    this.owner = owner;
  }

  @Override
  public boolean isCancelled3() {
    return owner.isCancelled2();
  }

  @Override
  public void clearCancel(){};
}
