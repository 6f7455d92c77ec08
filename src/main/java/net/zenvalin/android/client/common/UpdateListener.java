/*
 * Single-method callback that receives a byte count and a maximum chunk size.
 */
package net.zenvalin.android.client.common;

public interface UpdateListener {

    public void onUpdate(int bytes, int maxChunkSize);

}
