/*
 * Passes a ShareDirectoryTask's cancel state on to the network requests it starts while adding a
 * friend.
 */
package net.zenvalin.android.clnt.command;

class ShareDirectoryCancelCheck implements CancelCallback {

    final ShareDirectoryTask share;

    ShareDirectoryCancelCheck(ShareDirectoryTask source) {
        share = source;
    }

    @Override
    public boolean isCancelled3() {
        // A sub-request asking this callback stops once the owning share task is cancelled.
        return share.isCancelled2();
    }

    @Override
    public void clearCancel() {}


}
