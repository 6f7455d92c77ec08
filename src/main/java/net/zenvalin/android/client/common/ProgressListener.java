/*
 * Callback for integer progress updates and a completion notice.
 */
package net.zenvalin.android.client.common;

public interface ProgressListener {
    void onFinished();

    void onProgress(int progress);
}
