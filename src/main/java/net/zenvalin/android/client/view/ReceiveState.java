/*
 * Receive phases in order; WifiRetryWatcher stops checking once FINISH is reached.
 */
package net.zenvalin.android.client.view;

enum ReceiveState{
    SCAN,
    CONNECT,
    RECEIVE,
    FINISH
}
