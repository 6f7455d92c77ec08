/*
 * Transfer modes; toString sends DIR, MULTI and MULTILIST as options, never SINGLE.
 */
package net.zenvalin.android.client.common;

public enum TransferMode {
	SINGLE, DIR, MULTI, MULTILIST
}
