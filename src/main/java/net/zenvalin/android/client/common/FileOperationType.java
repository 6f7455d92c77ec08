/*
 * Four kinds of file operation, defined as bare constants with no data.
 */
package net.zenvalin.android.client.common;

public enum FileOperationType {
	CLIP,
	CP,
	COMPRESS,
	UNCOMPRESS;
}
