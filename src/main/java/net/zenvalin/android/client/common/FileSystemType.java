/*
 * Two file system kinds; their declaration order fixes ordinals 0 and 1.
 */
package net.zenvalin.android.client.common;

public enum FileSystemType {
	PTPFS,
	LOCALFS;
}
