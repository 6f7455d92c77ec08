/*
 * Lets a port-mapping scan poll whether the network link is still up.
 */
package net.zenvalin.store;

public interface Connectivity {
	boolean isConnected();
}
