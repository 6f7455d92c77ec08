package net.zenvalin.android.client.common;

import java.util.List;

/**
 * Callback used by {@link  WifiHelper} to return Scan results.
 */
public interface ScanCallback {
    /**
     * when Scan results are ready.
     * @param results List of {@link android.net.wifi.ScanResult} objects.
     */
	public void onScanResults(List results);
}
