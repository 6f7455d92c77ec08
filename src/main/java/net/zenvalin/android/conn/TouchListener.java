/*
 * Callback that NetworkSession.touch() invokes each time it records activity.
 */
package net.zenvalin.android.conn;

public interface TouchListener {
        void onTouch();
}
