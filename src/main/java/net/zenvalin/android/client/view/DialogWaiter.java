/*
 * Blocks a calling thread while the activity shows a wait message on the UI thread. showAndWait
 * stores the message text and resource id, posts this object to the UI thread and waits on lock
 * until release() clears pending. run() resolves the resource string and calls showWaitMessage,
 * and releases the waiter at once when that returns false.
 */
package net.zenvalin.android.client.view;

class DialogWaiter implements Runnable {
    final SFLNearDevReceiveActivity activity;

    Object lock;
    String message;
    int messageResId;
    boolean pending;

    DialogWaiter(SFLNearDevReceiveActivity act) {
        activity = act;
        lock = new Object();
        message = "";
        messageResId = 0;
        pending = false;
    }

    public void release() {
        synchronized (lock) {
            pending = false;
            lock.notify();
        }
    }

    public void showAndWait(String msg, int msgResId) {
        synchronized (lock) {
            // A call made while a message is already pending returns immediately without waiting.
            if (pending) return;
            pending = true;
            // Null text or a zero id keeps the value from the previous call.
            if (msg != null) message = msg;
            if (msgResId != 0) messageResId = msgResId;
        }
        activity.runOnUiThread(this);
        try {
            synchronized (lock) {
                while (pending) lock.wait();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        String msg = "";
        try {
            if (messageResId != 0) msg = activity.getResources().getString(messageResId);
        } catch (Exception e) {}

        if (!activity.showWaitMessage(message,msg)) {
            release();
        }
    }
}
