/*
 * Reusable runnable that smooth-scrolls the owning adapter's list to a stored position. Set the
 * position before posting it; a negative position makes run do nothing.
 */
package net.zenvalin.android.client.view;

class ScrollToPosition implements Runnable {
    final ReceivedMessageAdapter owner;
    int position;

    ScrollToPosition(final ReceivedMessageAdapter parent) {
        owner = parent;
        position = 0;
    }

    public void setPosition(int p) {
        position = p;
    }

    @Override
    public void run() {
        if (position >= 0) {
            owner.activity.historyList.smoothScrollToPosition(position);
        }
    }

}
