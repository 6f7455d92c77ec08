/*
 * Forwards cancel checks from a nested request to the owning Login.
 */
package net.zenvalin.android.clnt.command;

class OwnerCancelCheck implements CancelCallback {
    final Login owner;

    OwnerCancelCheck(Login owner) {
        this.owner = owner;
    }

    /**
     * Reports the owner's cancel state, so it follows the Login at every check.
     */
    @Override
    public boolean isCancelled3() {
        return this.owner.isCancelled2();
    }

    /**
     * This does nothing, so clearing through the callback never resets the owner's cancel flag.
     */
    @Override
    public void clearCancel() {
    }
}
