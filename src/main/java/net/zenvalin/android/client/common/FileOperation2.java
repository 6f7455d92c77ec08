package net.zenvalin.android.client.common;

/**
 * Declaration order fixes each constant's ordinal.
 */
public enum FileOperation2 {
	CLIP,
	CP,
	COMPRESS,
	UNCOMPRESS;
}
