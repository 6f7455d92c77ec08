package net.zenvalin.android.client.common;

public interface ProgressListener2 {

    /**
     * Reports progress as a level together with a missing count.
     */
    public void onProgress(int level, int missing);

}
