/*
 * Supplies fixed connection values on top of DeviceInfoResponse: an empty UP id, zero dormant time
 * and protocol version code 3. Connectability follows the app preferences' ready state, and the
 * device id, name and type accessors delegate to the inherited fields.
 */
package net.zenvalin.android.response;

import net.zenvalin.android.client.common.AppPrefs;

public class DefaultConnectionSettings extends DeviceInfoResponse {

	@Override
	public String getUpId() {
		return "";
	}

	@Override
	public int getDormantTimeSec() {
		return 0;
	}

	@Override
	public int getProtoVerCode() {
		return 3;
	}

	@Override
	public boolean isMconnectable() {
		// Connectable exactly when AppPrefs reports ready.
		if (AppPrefs.getInstance().isReady()) {
			return true;
		}
		return false;
	}

	/** DEVID of this device. */
	public String getDeviceId() {
		return getDevId();
	}

	public void setDeviceId(String deviceId) {
		setDevId(deviceId);
	}

	/** DEVNAME of this device. */
	public String getDeviceName() {
		return getDevName();
	}

	public void setDeviceName(String deviceName) {
		setDevName(deviceName);
	}

	/** DEVTYPE: the local device type. */
	public void setLocalDeviceName(String deviceType) {
		setDevType(deviceType);
	}

}
