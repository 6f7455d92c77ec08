package net.zenvalin.android.client.common;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A wrapper to manage wifi related ops.
 */
public class WifiHelper {
	/**
	 * Password used when none is given: by connectToNetwork for SSIDs that decodeSsid accepts, and
	 * by startHotspot.
	 */
	private char[] defaultPassword =  new char[] {'P','L','A','C','E','H','O','L','D','E','R'};

	WifiManager wifiManager = null;
    Context context = null;
    private boolean connecting = false;
    private String connectedSsid = null;

    WifiConfiguration config = new WifiConfiguration();
    boolean receiverRegistered = false;
	/**
	 * Handed to callbacks when no scan can be run; this class never adds to it.
	 */
	static List emptyResults = new ArrayList();
	/**
	 * One receiver serves every scan request, which is why scanNetworks unregisters it before a
	 * new request.
	 */
	private ScanReceiver scanReceiver = new ScanReceiver(this);



	/**
     * Constructor.
     * @param context the context for getting Services.
     */
    public WifiHelper(Context context) {
        wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        this.context = context;
    }

	/**
	 * Convert IP address (integer type) to string (x.x.x.x)
	 *
	 * @param IP IP address as integer type
	 * @return decimal IPv4 address (x.x.x.x)
	 */
	public static String intToIp(int IP) {
		String ipString = "";
		for (int i = 0; i < 4; i++) {
			ipString += ((IP >> i * 8) & 0xff) + ".";
		}
		// Drops the trailing dot left by the loop.
		return ipString.substring(0, ipString.length() - 1);
	}

	/**
	 * Encode an ssid as "sfl_&lt;checksum&gt;_&lt;ssid&gt;".
	 *
	 * @param ssid the ssid to be encoded, the device model is used when null.
	 * @return the encoded ssid.
	 */
	public static String encodeSsid(String ssid) {
		if (ssid == null) ssid = Build.MODEL;
		byte[] bytes = null;
		try {
			// The "sfl" prefix is part of the checksummed bytes; decodeSsid must hash exactly the
			// same way.
			bytes = ("sfl").concat(ssid).getBytes("UTF-8");
		} catch (Exception e) {
			// If encoding fails, the checksum stays 0 and the SSID is still returned.
			e.printStackTrace();
		}
		int code = 0;
		if (bytes != null) {
			for (int i = 0; i < bytes.length; i++) {
				// Adds each index plus the byte at (2*i mod length). For "a" the bytes of "sfla"
				// give 115+109+117+111 = 452, so "sfl_452_a". Bytes are signed, so non-ASCII text
				// lowers the sum and it can go negative.
				code = code + i + bytes[(i << 1) % bytes.length];
			}
		}
		return "sfl".concat("_").concat(String.valueOf(code)).concat("_").concat(ssid);
	}

	/**
	 * Pick network with strongest signal out of a list of #ScanResult.
	 *
	 * @param results a list network that you want to deal with.
	 * @return the strongest one out of the list, if #results is null or empty, return null.
	 */
	public static ScanResult getStrongest(List results) {
		ScanResult s = null;
		if(results != null && results.size() != 0) {
			// Starts with the first entry. compareSignalLevel must report strictly weaker, so on
			// ties the earlier entry is kept.
			s = (ScanResult)results.get(0);
			Iterator iterator = results.iterator();

			while(iterator.hasNext()) {
				ScanResult candidateAp = (ScanResult)iterator.next();
				if(WifiManager.compareSignalLevel(s.level, candidateAp.level) < 0) {
					s = candidateAp;
				}
			}
		}
		return s;
	}

	/**
	 * Sort all scan results (descending) by their signal strength level.
	 * The given list is emptied in the process.
	 *
	 * @param results a list network that you want to sort.
	 * @param filterUnknown drop networks whose ssid can't be decoded.
	 * @return the list of sorted #ScanResult
	 */
	public static List sortByStrength(List results,boolean filterUnknown) {
		// Selection sort: each pass takes the strongest remaining entry out of the input. This is
		// O(n²), and the input must be a mutable list.
		List sorted = new ArrayList(results == null ? 0 : results.size());
		if(results != null) {
			while(!results.isEmpty()) {
				ScanResult s = WifiHelper.getStrongest(results);
				if(s != null) {
					// Undecodable networks are dropped from the input without being added to the
					// result.
					if( filterUnknown && decodeSsid(s.SSID) == null ) {
						results.remove(s);
						continue;
					}
					sorted.add(s);
					results.remove(s);
				}else{
					break;
				}
			}
		}
		return sorted;
	}

	/**
	 * Decode an ssid encoded by {@link #encodeSsid(String)}.
	 *
	 * @param ssid the ssid to be decoded.
	 * @return the decoded ssid, null if it isn't a valid encoded ssid.
	 */
	public static String decodeSsid(String ssid) {
		String code =null;
		if (ssid != null && ssid.startsWith("sfl")) {
			// Limit 3 keeps underscores inside the original SSID. Only the "sfl" prefix is
			// checked; the rest of the first part is ignored.
			String[] parts = ssid.split("_", 3);
			if (parts.length < 3) {
				return code;
			}
			int errorCode = 0;
			try {
				// A non-numeric checksum means the SSID is not an encoded one.
				errorCode = Integer.parseInt(parts[1]);
			} catch (Exception e) {
				return code;
			}

			byte[] bytes = null;
			try {
				bytes = ("sfl").concat(parts[2]).getBytes("UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			int code2 = 0;
			if (bytes != null) {
				for (int i = 0; i < bytes.length; i++) {
					// Same sum as in encodeSsid; the two must stay identical or no SSID will
					// decode.
					code2 = code2 + i + bytes[(i << 1) % bytes.length];
				}
			}
			if (errorCode == code2) {
				code = parts[2];
			}
		}
		return code;
	}

	/**
     * Retrieve the security type for a #ScanResult.
     *
     * @param result one of the scanned networks.
     * @return the security type, where as:
     *      "OPEN" means no password.
     *      "WEP" means it requires a WEP password.
     *      "EAP" or "WPA" otherwise.
     */
    public String getSecurityType(ScanResult result) {
        String capabilities = result.capabilities;
        String securityCandidates[] =  new String[] {
            "WPA", "EAP", "WEP"
        };
        int n = -1 + securityCandidates.length;

        String s;
        // Checked from the end, so WEP wins over EAP and EAP over WPA. For example,
        // "[WPA2-EAP-CCMP]" yields "EAP". No match leaves "OPEN".
        for(s = "OPEN"; n >= 0; --n) {
            if(capabilities.contains(securityCandidates[n])) {
                s = securityCandidates[n];
                break;
            }
        }

        return s;
    }

    /**
     * Set whether WIFI should be enabled.
     *
     * @param enabled should WIFI be enabled.
     */
    public void setWifiEnabled(boolean enabled) {
		if( wifiManager != null ) wifiManager.setWifiEnabled(enabled);
    }

    /**
     * Check whether hotspot mode is currently enabled or not.
     *
     * @return true, if hotspot is on.
     */
    public boolean isHotspotEnabled() {
		if( wifiManager == null ) return false;

		boolean enabled = false;
		try {
			// isWifiApEnabled is reached by reflection; any failure, such as a missing method or
			// denied access, reads as false.
			final Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
			try {
				// Failure here is ignored and invoke is still tried.
				method.setAccessible(true);
			}catch(Exception e){}
			enabled = (Boolean)method.invoke(wifiManager);
		}catch( Exception e){
			e.printStackTrace();
		}

		return enabled;
	}

	/**
	 * Set whether hotspot mode should be enable or not.
	 *
	 * @param configuration the configuration to be applied to hotspot
	 * @param enabled should the hotspot mode be enabled.
	 * @return true, if operation is accepted.
	 */
	public boolean setHotspotEnabled(WifiConfiguration configuration,boolean enabled) {
		if( wifiManager == null ) return false;

		try {
			if( enabled ) wifiManager.setWifiEnabled(false); //we can't have both enabled.

			// Reflective call; a null result counts as not accepted, and any exception returns
			// false.
			final Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class,boolean.class );
			try {
				method.setAccessible(true);
			}catch(Exception e){}
			Boolean success = (Boolean)method.invoke(wifiManager, configuration, enabled );
			if( success == null ) success = false;
			if( success ){
			}
			return success;
		}catch( Exception e){
			e.printStackTrace();
		}

		return false;
	}

    /**
     * Connect to a SFL AccessPoint.
     *
     * @param ssid SSID of AP.
     * @param password password of AP.
     * @return true, when the operation success, otherwise false.
     */
    public boolean connectToNetwork(String ssid, String password) {
		if( wifiManager == null ) return false;
		// Only SSIDs that decodeSsid accepts fall back to the default password.
		if( password == null && decodeSsid(ssid) != null ) password = new String(defaultPassword);

        connecting = true;
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // Uses the results already cached and starts no scan, so only networks seen by an earlier
        // scan can be joined.
        List scanResults = wifiManager.getScanResults();
        if(scanResults != null && wifiManager.isWifiEnabled()) {
            Iterator iterator = scanResults.iterator();
            while(iterator.hasNext()) {
                ScanResult scanResult = (ScanResult)iterator.next();
				// Matches the raw, unquoted SSID exactly. If an attempt fails, the loop goes on to
				// later results with the same SSID.
				if(scanResult.SSID.equals(ssid)) {
					// Saved entries whose SSID contains this one are removed first, so the new
					// configuration is not shadowed.
					removeConfiguredNetwork(scanResult.SSID);
                    String securityType = getSecurityType(scanResult);
                    if(securityType.equalsIgnoreCase("OPEN")) {
                        // WifiConfiguration expects a text SSID wrapped in double quotes.
                        wifiConfig.SSID = "\"" + ssid + "\"";
                        // Bit 0 of KeyMgmt is NONE.
                        wifiConfig.allowedKeyManagement.set(0);
                        int nOpenNetId = wifiManager.addNetwork(wifiConfig);
                        wifiManager.disconnect();
                        // The && chain stops early: Wi-Fi is only re-enabled after enable and
                        // reconnect both succeed.
                        if(wifiManager.enableNetwork(nOpenNetId, true) && wifiManager.reconnect() && wifiManager.setWifiEnabled(true)) {
                            connecting = false;
							connectedSsid = scanResult.SSID;
							return true;
                        }
                    } else if(securityType.equalsIgnoreCase("WEP")) {
                        wifiConfig.SSID = "\"" + ssid + "\"";
                        wifiConfig.wepKeys[0] = "\"" + password + "\"";
                        wifiConfig.wepTxKeyIndex = 0;
                        // KeyMgmt NONE with group cipher WEP40 and key slot 0.
                        wifiConfig.allowedKeyManagement.set(0);
                        wifiConfig.allowedGroupCiphers.set(0);
                        int nWepNetId = wifiManager.addNetwork(wifiConfig);
                        wifiManager.disconnect();
                        if(wifiManager.enableNetwork(nWepNetId, true) && wifiManager.reconnect() && wifiManager.setWifiEnabled(true)) {
                            connecting = false;
							connectedSsid = scanResult.SSID;
							return true;
                        }
                    } else {
                        wifiConfig.SSID = "\"" + ssid + "\"";
                        wifiConfig.preSharedKey = "\"" + password + "\"";
                        wifiConfig.hiddenSSID = true;
                        // Status 2 is WifiConfiguration.Status.ENABLED.
                        wifiConfig.status = 2;
                        // The bits below are TKIP and CCMP ciphers, WPA_PSK key management, and
                        // the WPA and RSN protocols.
                        wifiConfig.allowedGroupCiphers.set(2);
                        wifiConfig.allowedGroupCiphers.set(3);
                        wifiConfig.allowedKeyManagement.set(1);
                        wifiConfig.allowedPairwiseCiphers.set(1);
                        wifiConfig.allowedPairwiseCiphers.set(2);
                        wifiConfig.allowedProtocols.set(1);
                        wifiConfig.allowedProtocols.set(0);
                        int nOtherNetId = wifiManager.addNetwork(wifiConfig);
                        wifiManager.disconnect();
                        // Only this branch saves the configuration.
                        if(wifiManager.enableNetwork(nOtherNetId, true) && wifiManager.reconnect() && wifiManager.saveConfiguration() && wifiManager.setWifiEnabled(true)) {
                            connecting = false;
							connectedSsid = scanResult.SSID;
							return true;
                        }
					}
				}
            }
        } 

        // Reached when no scan result matched or every attempt failed.
        connecting = false;
        return false;
    }
    /**
	 * Start a hotspot with the specified SSID .
	 *
     * @param ssid the Ap's SSID.
     * @param password password of AP.
	 * @param overrideExisting should we override any existing hotspot.
     * @return true if the operation is accepted.
     */
	public boolean startHotspot(String ssid,String password,boolean overrideExisting) {
		String aplabel = encodeSsid(ssid);
		if( isHotspotEnabled() ){
			if( !overrideExisting ){
				// Without override, a running hotspot with the same encoded SSID is kept and
				// reported as success. config.SSID holds the unquoted encoded label.
				if( config.SSID != null && aplabel.equals(config.SSID)){
					return true;
				}
			}
			// Any other running hotspot is stopped before the new configuration is applied.
			stopHotspot();
		}
		// The shared config is reused, so stopHotspot later disables the hotspot with the same
		// object.
		config.SSID = aplabel;
		config.preSharedKey = (password == null)? new String(defaultPassword): password;
		config.hiddenSSID = false;
		config.status = 2;
		config.allowedGroupCiphers.set(2);
		config.allowedGroupCiphers.set(3);
		config.allowedKeyManagement.set(1);
		config.allowedPairwiseCiphers.set(1);
		config.allowedPairwiseCiphers.set(2);
		config.allowedProtocols.set(1);
		config.allowedProtocols.set(0);
		return setHotspotEnabled(config,true);
	}

    /**
     * Scan wifi networks.
     * @param filterUnknown drop networks whose ssid can't be decoded.
     * @param callback callback for when it finishes the scan work.
     * @return true, when scan operation successfully requested.
     */
	public boolean scanNetworks(boolean filterUnknown, ScanCallback callback) {
		if( wifiManager == null || callback == null ) return false;

		// A receiver from an earlier request is removed so it is never registered twice.
		if(receiverRegistered && context != null ) context.unregisterReceiver(scanReceiver);
		receiverRegistered = true;

		if( wifiManager.isWifiEnabled() ){
			// Wi-Fi is already on: results are delivered right away and no receiver is used. A
			// null list from getScanResults becomes an empty list.
			callback.onScanResults(sortByStrength(getScanResults(),filterUnknown));
			receiverRegistered = false;
		}else {
			// The hotspot is stopped first, since setHotspotEnabled turns Wi-Fi off whenever it
			// enables the hotspot.
			if (isHotspotEnabled()) {
				stopHotspot();
			}
			wifiManager.setWifiEnabled(true);
			if (context != null) {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("android.net.wifi.SCAN_RESULTS");
				scanReceiver.setScanCallback(filterUnknown, callback);
				// The scan-results broadcast is not sticky, so the receiver waits for the next one.
				// It stays registered and flagged until then, or until cancelScan or the next scan
				// removes it.
				context.registerReceiver(scanReceiver, intentFilter);
			} else {
				// Without a context there is no way to wait for results.
				callback.onScanResults(emptyResults);
				receiverRegistered = false;
				return false;
			}
		}
		return true;
    }
    /**
     * Restart WIFI.
     */
    public void restartWifi() {
        if (wifiManager != null) {
            // Off and on are issued back to back, without waiting for the state change.
            wifiManager.setWifiEnabled(false);
            wifiManager.setWifiEnabled(true);
        }
    }
    /**
     * Gets the SSID of the connection.
     */
    public String getConnectedSsid() {
        return connectedSsid;
    }
    /**
     * @param ssid Delete the entries from configuration list which contains specified ssid string.
     */
    public void removeConfiguredNetwork(String ssid) {
        if (ssid == null || ssid.isEmpty() || wifiManager == null) return;
        final List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();
        if (configList != null) {
                for (WifiConfiguration config : configList) {
                    // This is a substring test against the stored, quoted SSID, so "ab" also
                    // removes "\"abc\"".
                    if (config.SSID.contains(ssid) ) {
                        wifiManager.disableNetwork(config.networkId);
                        wifiManager.removeNetwork(config.networkId);
                    }
                }
        }
        // Saved even when nothing was removed.
        wifiManager.saveConfiguration();
    }

	/**
	 * Stop the hotspot
	 *
	 * @return true if successfully done.
	 */
	public boolean stopHotspot() {
		boolean success = false;
		if( isHotspotEnabled() ){
			// Nothing happens unless the hotspot currently reports as enabled.
			success = setHotspotEnabled(config,false);
			// Clearing the SSID stops startHotspot from treating the old hotspot as still running.
			if( success ) config.SSID = null;
		}
		return success;
	}

	/**
	 * Get scan results list.
	 *
	 * @return scan results list. null if unsuccessfully.
	 */
	public List getScanResults() {
		if(wifiManager != null ) {
			try {
				// Results are returned only if a new scan was accepted. They are the results
				// available now, not those of that scan. sortByStrength empties this list.
				if ( wifiManager.isWifiEnabled() && wifiManager.startScan()) {
					return wifiManager.getScanResults();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Get wifiInfo.
	 *
	 * @return WifiInfo , null if unsuccessfully.
	 */
	public WifiInfo getConnectionInfo() {
		return wifiManager == null ? null : wifiManager.getConnectionInfo();
	}

	/**
	 * Check Wifi is enabled or not
	 *
	 * @return true if wifi is enabled.
	 */
	public boolean isWifiEnabled() {
		return wifiManager == null ? false : wifiManager.isWifiEnabled();
	}
	public boolean isWifiConnected() {
		if (context == null) {
			return false;
		}
		try {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connManager != null) {
				NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// Wi-Fi must be both available and connected; any exception counts as not
				// connected.
				if (mWifi != null && mWifi.isAvailable() && mWifi.isConnected()) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}
    /**
     * cancel the current scan request.
     */
    public void cancelScan() {
        if (receiverRegistered) {
            if (context != null) context.unregisterReceiver(scanReceiver);
            receiverRegistered = false;
        }
        // The hotspot is stopped even when no scan was pending.
        stopHotspot();
    }

	/**
	 * Get gateway address
	 *
	 * @return IPv4 gateway address (x.x.x.x)
	 */
	public String getGatewayAddress() {
		// The gateway int uses the byte order that intToIp expects. Returns "" when there is no
		// WifiManager.
		return wifiManager == null ? "" : intToIp(wifiManager.getDhcpInfo().gateway);
	}
}
