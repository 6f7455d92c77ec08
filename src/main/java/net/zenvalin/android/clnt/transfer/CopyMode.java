/*
 * Three copy modes: FULL, PARTIAL and NONE.
 */
package net.zenvalin.android.clnt.transfer;

public enum CopyMode {
	FULL, PARTIAL, NONE
}
