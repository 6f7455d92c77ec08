package net.zenvalin.http;

/**
 * Supplies the current network type, which NotOnMobileCondition checks.
 */
public interface NetworkStatus {

	public NetworkType getNetworkType();

}
