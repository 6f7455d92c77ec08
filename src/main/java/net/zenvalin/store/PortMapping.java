/*
 * Result record that PortMapper fills for one gateway mapping; reset() restores the constructed
 * zeros, empty address and disabled flag.
 */
package net.zenvalin.store;

public class PortMapping {
	public int port;
	public long leaseDuration;
	public String internalAddress;
	public boolean enabled;

	public PortMapping() {
		port = 0;
		leaseDuration = 0;
		internalAddress = "";
		enabled = false;
	}

	public void reset() {
		port = 0;
		leaseDuration = 0;
		internalAddress = "";
		enabled = false;
	}
}
