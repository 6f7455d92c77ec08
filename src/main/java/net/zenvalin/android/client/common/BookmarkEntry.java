/*
 * Holds one bookmark's id, storage type, two paths and label resource; the constructor keeps each
 * default unless it gets a usable value.
 */
package net.zenvalin.android.client.common;

public class BookmarkEntry {
	public int storageId = 0x40000000;
	public StorageType storageType = StorageType.NORMAL;
	public String storagePath = "";
	public String displayPath = "";
	public int labelResId = 0;

	BookmarkEntry(int id, StorageType type, String xpath, String vpath,
			int label) {
		if (type != null) {
			storageType = type;
		}
		if (xpath != null) {
			storagePath = xpath;
		}
		if (vpath != null) {
			displayPath = vpath;
		}

		if (label != 0) {
			labelResId = label;
		}

		// Ids of 0x3FFFFFFF or less, negatives included, keep the default; e.g. id 5 stays
		// 0x40000000.
		if (0x3FFFFFFF < id) {
			storageId = id;
		}
	}
}
