/*
 * Runnable that defers a connect: when run, it passes the task's receive mode, peer address and
 * peer to the activity's startConnectTask.
 */
package net.zenvalin.android.client.view;

class ActivityTaskRunner implements Runnable {
    final ConnectPeerTask connectPeerTask;

    ActivityTaskRunner(ConnectPeerTask task) {
        connectPeerTask = task;
    }

    @Override
    public void run() {
        connectPeerTask.activity.startConnectTask(connectPeerTask.receiveMode, connectPeerTask.peerAddress, connectPeerTask.peer);
    }
}
