package net.zenvalin.http;

/**
 * Current network kind: mobile data, Wi-Fi, or no network.
 */
public enum NetworkType {
	MOBILE, WIFI, NONE;
}
