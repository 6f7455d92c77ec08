/*
 * Shows its PopupPanel again 300 ms after schedule(), unless the panel was dismissed in the
 * meantime; pending keeps at most one post queued on handler7.
 */
package net.zenvalin.android.client.view;

class PopupDismisser implements Runnable {
    final PopupPanel owner;
    boolean pending;

    PopupDismisser(PopupPanel panel) {
        owner = panel;
        pending = false;
    }
    public void schedule() {
        if (!pending) {
            pending = true;
            owner.activity.handler7.postDelayed(this,300);
        }
    }
    @Override
    public void run() {
        if (!owner.dismissed) {
            owner.show();
        }
        pending = false;
    }
}
