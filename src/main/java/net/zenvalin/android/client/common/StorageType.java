package net.zenvalin.android.client.common;

/**
 * Tags the STORAGE_LOCATIONS entries. NORMAL is also BookmarkEntry's default.
 */
public enum StorageType {
	MAINSTORAGE,
	EXTSTORAGE1,
	EXTSTORAGE2,
	EXTSTORAGE3,

	/**
	 * <p>
	 * Default storage type.
	 * </p>
	 */
	NORMAL;
}
